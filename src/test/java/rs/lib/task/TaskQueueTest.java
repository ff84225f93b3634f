/*
 * Tests task sequencing. A CompositeTask runs SUCCESSIVE children one after another, and a
 * BackgroundTask runs doRun on another thread. The composite stops and takes the child's error
 * when a child fails, and a DeferredAction runs once however many times it is scheduled. The steps
 * list records starts and finishes in order. Work posted to the main thread runs only when the
 * Robolectric main looper is idled, which runUntil does in small steps.
 */
package rs.lib.task;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import rs.lib.AppContext;
import rs.lib.RsError;
import rs.lib.thread.DeferredAction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TaskQueueTest {
    /**
     * JUnit builds a new instance for each test, so the list starts empty every time.
     */
    private final List<String> steps = new ArrayList<>();

    @Before
    public void setUp() {
        AppContext.initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * Each round advances the main looper by 10 ms, then sleeps 5 ms of real time so the worker
     * thread can progress. After ten seconds it returns without failing, and the assertions report
     * the outcome.
     */
    private static void runUntil(Task2 task) {
        long end = System.currentTimeMillis() + 10000;
        while (!task.isFinished() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The task records its start and posts its finish to the main thread controller. It therefore
     * stays running until the looper is idled, and only then does done() let the composite start
     * the next child.
     */
    private CallbackTask step(final String name) {
        return new CallbackTask(new CallbackTask.Callback2() {
            @Override
            public void onStart(final CallbackTask t) {
                steps.add(name + " start");
                AppContext.getInstance().mainThreadController.post(new Runnable() {
                    @Override
                    public void run() {
                        steps.add(name + " done");
                        t.done();
                    }
                });
            }
        });
    }

    @Test
    public void successiveTasksRunOneAfterAnotherAndBackgroundWorkComesBackToTheMainThread() {
        final Thread main = Thread.currentThread();
        // A one-element array lets the anonymous task store the thread it ran on.
        final Thread[] worker = new Thread[1];
        BackgroundTask<Integer> sum = new BackgroundTask<Integer>() {
            @Override
            protected void doRun() {
                worker[0] = Thread.currentThread();
                // 20 + 22 = 42, which the test checks as the result.
                setResult(20 + 22);
            }
        };
        CompositeTask all = new CompositeTask();
        all.add(step("a"), false, Task2.SUCCESSIVE);
        all.add(step("b"), false, Task2.SUCCESSIVE);
        all.add(sum, false, Task2.SUCCESSIVE);
        all.start();
        runUntil(all);

        assertTrue(all.isSuccess());
        // "b start" comes only after "a done", so the second child waited for the first to finish.
        assertEquals("[a start, a done, b start, b done]", steps.toString());
        assertEquals(42, (int) sum.getResult());
        // doRun ran on a thread other than the test's.
        assertNotSame(main, worker[0]);
    }

    @Test
    public void aChildErrorFailsTheQueue() {
        CompositeTask all = new CompositeTask();
        all.add(new CallbackTask(new CallbackTask.Callback2() {
            @Override
            public void onStart(CallbackTask t) {
                // The child fails as soon as it starts, before any main-thread post exists.
                t.errorFinish(new RsError("loadError", "Update error"));
            }
        }), false, Task2.SUCCESSIVE);
        all.add(step("never"), false, Task2.SUCCESSIVE);
        all.start();
        runUntil(all);

        assertFalse(all.isSuccess());
        // The composite's error is the child's RsError, identified by its first constructor
        // argument.
        assertEquals("loadError", all.getError().getId());
        // The second child never started, so the list stays empty.
        assertTrue(steps.isEmpty());
    }

    @Test
    public void deferredActionsRunOnceAfterManySchedules() {
        final int[] runs = new int[1];
        DeferredAction action = new DeferredAction(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        }, "test");
        action.schedule();
        action.schedule();
        action.schedule();
        // schedule() does not run the action immediately; nothing runs until the looper does.
        assertEquals(0, runs[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // Three schedules made before the looper ran collapse into one run.
        assertEquals(1, runs[0]);
    }
}
