package yo.lib.radar.tile.request;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs the tasks given to it one after another, in order, on the executor it wraps.
 */
public class SerialExecutor implements Executor {
    private final ArrayDeque<Runnable> myTasks = new ArrayDeque<>();
    private final Executor myExecutor;
    private Runnable myActive;

    public SerialExecutor(Executor executor) {
        myExecutor = executor;
    }

    @Override
    public synchronized void execute(final Runnable task) {
        myTasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        if (myActive == null) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        myActive = myTasks.poll();
        if (myActive != null) {
            myExecutor.execute(myActive);
        }
    }
}
