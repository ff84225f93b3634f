package yo.host.skins;

import rs.lib.event.Signal;
import rs.lib.task.Task2;

/**
 * What shows over a stage while it changes: it runs the change tasks and tells when it needs the
 * stage to sleep or to animate.
 */
public abstract class Overlay {
    public Signal onSleepChange = new Signal();
    /**
     * Both signals are dispatched with null; listeners read the new state, for example from
     * isAnimating().
     */
    public Signal onAnimationChange = new Signal();

    public abstract void start();

    public abstract void dispose();

    /**
     * True while the stage has to keep drawing for the overlay.
     */
    public abstract boolean isAnimating();

    /**
     * Runs the task under the overlay; with showImmediately the overlay shows at once, else it
     * fades in first.
     */
    public abstract void runTask(Task2 task, boolean showImmediately);
}
