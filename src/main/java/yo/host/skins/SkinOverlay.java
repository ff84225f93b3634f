/*
 * Wraps a WaitScreenController as an Overlay: start and dispose start and stop it, runTask hands
 * tasks to it, and isAnimating is its running state. A single listener on both its start and
 * finish signals turns every change of running state into onAnimationChange. Listeners then read
 * isAnimating for the new state.
 */
package yo.host.skins;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task2;

/**
 * The overlay of the wait screen: while it shows a task, the stage keeps animating.
 */
public class SkinOverlay extends Overlay {
    private final WaitScreenController waitController;

    /**
     * Shared by both signals, so one remove() call per signal in dispose detaches it completely.
     */
    private EventListener runningListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            onAnimationChange.dispatch(null);
        }
    };

    public SkinOverlay(WaitScreenController waitController) {
        this.waitController = waitController;
    }

    @Override
    public void start() {
        // Attached before start() so that any start signal sent during start() already reaches
        // onAnimationChange.
        waitController.startSignal.add(runningListener);
        waitController.finishSignal.add(runningListener);
        waitController.start();
    }

    @Override
    public void dispose() {
        // Detached before stop(), so a finish signal sent while stopping does not reach
        // onAnimationChange.
        waitController.startSignal.remove(runningListener);
        waitController.finishSignal.remove(runningListener);
        waitController.stop();
    }

    @Override
    public boolean isAnimating() {
        return waitController.isRunning();
    }

    @Override
    public void runTask(Task2 task, boolean showImmediately) {
        // showImmediately is passed through unchanged; the wait controller decides how the task is
        // shown.
        waitController.showTask(task, showImmediately);
    }
}
