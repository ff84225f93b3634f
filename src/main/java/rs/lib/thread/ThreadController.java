package rs.lib.thread;

import android.opengl.GLSurfaceView;

import rs.lib.event.Signal;

/**
 * Work scheduling bound to one thread. post always queues; runNow runs inline when the caller is
 * already on that thread.
 */
public interface ThreadController {

	/**
	 * Run the given runnable immediately if we are already on the same thread or post to the event queue 
	 * @param runnable
	 */
	void runNow (Runnable runnable);
	void postDelayed(Runnable runnable, long delayMs);
	void removeCallbacks2(Runnable runnable);
	Thread getThread2();
	void post(Runnable runnable);
	Deferrer getDeferrer();
	Signal getTaskQueue();
	boolean isDisposed();

	default Thread getThread() {
		return getThread2();
	}

	/**
	 * The view that renders on this thread, or null when the thread renders nothing.
	 */
	default GLSurfaceView getRenderer() {
		return null;
	}

	/**
	 * The deferrer, which runs the work deferred on this thread.
	 */
	default Deferrer getScheduler() {
		return getDeferrer();
	}

	default boolean isAllowedThread() {
		return getThread2() == Thread.currentThread();
	}

	default boolean isDisposing() {
		return isDisposed();
	}

	/**
	 * Runs the runnable on this thread now when called from it, else posts it.
	 */
	default void invoke(Runnable runnable) {
		runNow(runnable);
	}

	// The names under which callers post a runnable to this thread's queue.

	default void queueEvent(Runnable runnable) {
		post(runnable);
	}

	default void queueRunnable(Runnable runnable) {
		post(runnable);
	}

	default void invokeLater(Runnable runnable) {
		post(runnable);
	}

	default void runLater(Runnable runnable) {
		post(runnable);
	}

	default void execute(Runnable runnable) {
		post(runnable);
	}
}
