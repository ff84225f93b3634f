package rs.lib.thread;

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
	
}
