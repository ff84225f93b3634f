package rs.lib.util;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadManager;

public class Timer {

    public String tag;
    private int tickCount;
    private static int instanceCount = 0;
    private ThreadController threadController;
    private Runnable tickTask = new Runnable() {
        @Override
        public void run() {

            // Ticks always run on the thread that created the timer, and calls from other threads
            // are reposted there.
            if (threadController.getThread2() == Thread.currentThread()) {
                tick();
            } else {
                threadController.post(tickTask);
            }

        }

        private void tick() {

            if (running) {
                tickCount++;

                // stop runs before dispatch, so the last tick is still delivered while running is
                // already false and no further tick is scheduled.
                if (repeatLimit != 0 && tickCount >= repeatLimit) {
                    stop();
                }

                tickDispatcher.dispatch((Event) null);

                // result of tickDispatcher.dispatch might lead to 'running' property change
                if (running) {
                    threadController.postDelayed(this, delay);
                }
            }

        }

    };
    public int serialNumber = 0;
    public Signal tickDispatcher = new Signal();
    public Signal onTick = tickDispatcher;

    private int repeatLimit = 0;
    private long delay;
    private boolean running = false;
    private long startTime = 0;

    /**
     * Creates instance of Timer initialized with delay that should
     * occur between each tick.
     * Timer will run infinitely. To reset or start you call {@link rs.lib.util.Timer#start()}
     *
     * @param delay Number of milliseconds between each consecutive tick.
     */
    public Timer(long delay) {
        this(delay, 0);
    }

    /**
     * Creates instance of Timer initialized with delay that should
     * occur between each tick and then repeated for n number of times.
     *
     * @param delay Number of milliseconds between each consecutive tick.
     * @param repeatLimit Number of ticks after which the timer stops, 0 for no limit.
     */
    public Timer(long delay, int repeatLimit) {
        serialNumber = instanceCount;
        instanceCount++;

        // The timer is bound to the creating thread, which must have a ThreadController.
        threadController = ThreadManager.getCurrent();

        if (threadController == null) {
            throw new RuntimeException("threadController is null, current thread=" + Thread.currentThread());
        }

        // A long can never exceed Long.MAX_VALUE, so this branch never runs.
        if (delay > Long.MAX_VALUE) {
            Log2.severe("Timer(), delay is too big, value=" + delay + ", shrinked");
            delay = Long.MAX_VALUE;
        }
        running = false;
        this.delay = delay;
        this.repeatLimit = repeatLimit;
    }

    /**
     * Start timer.
     */
    public void start() {
        if (!running) {
            if (repeatLimit != 0) {
                // The count resets only for limited timers; stop also clears it.
                tickCount = 0;
            }
            running = true;
            startTime = System.currentTimeMillis();
            threadController.postDelayed(tickTask, delay);
        }
    }

    /**
     * Stops timer.
     */
    public void stop() {
        if (running) {
            running = false;
            // Removes the pending tick so that no tick fires after stop.
            threadController.removeCallbacks2(tickTask);
            tickCount = 0;
        }
    }

    /**
     * Resets timer by stopping it.
     */
    public void reset() {
        stop();
    }

    public void setRunning(boolean running_) {
        if (running != running_) {
            if (running_) {
                start();
            } else {
                stop();
            }
        }
    }

    public void setDelay(long delay_) {
        if (delay != delay_) {
            if (delay_ > Long.MAX_VALUE) {
                Log2.severe("Timer.setDelay(), delay is too big, value=" + delay_ + ", shrinked");
                delay_ = Long.MAX_VALUE;
            }
            if (running) {
                // Restarting with the new delay reschedules the tick and resets startTime.
                stop();
                delay = delay_;
                start();
            } else {
                delay = delay_;
            }
        }
    }

    public long getDelay() {
        return delay;
    }

    public void setRepeatLimit(int value) {
        repeatLimit = value;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Takes the current time as the point that getElapsedTime() measures from.
     */
    public void update() {
        startTime = System.currentTimeMillis();
    }

    public long getElapsedTime() {
        // Measured from the last start or update, and still counts after stop.
        return System.currentTimeMillis() - startTime;
    }

}
