/*
 * Thread controller backed by an Android Handler. Posting, delayed posting and removal go straight
 * to the handler, and the thread it reports is the main looper's thread. getTaskQueue gives no
 * signal, and nothing in this class sets the disposed flag.
 */
package rs.lib.thread;

import android.os.Handler;
import android.os.Looper;

import rs.lib.event.Signal;

public class HandlerThreadController implements ThreadController {
	private Handler handler;
	private Deferrer deferrer;
	private boolean disposed = false;

	public HandlerThreadController(Handler handler) {
		this.handler = handler;
		// Registered before the deferrer exists, under the main thread's id, replacing any
		// controller already registered for that thread.
		ThreadManager.register(this);
		deferrer = new Deferrer(this);
	}

	@Override
	public void runNow(Runnable runnable) {
		Thread t = this.getThread2();
		if (t==Thread.currentThread()) {
			runnable.run();
		} else {
			this.post(runnable);
		}
	}

	@Override
	public void post(Runnable runnable) {
		handler.post(runnable);
	}

	@Override
	public void removeCallbacks2(Runnable runnable) {
		handler.removeCallbacks(runnable);
	}

	@Override
	public void postDelayed(Runnable runnable, long delayMs) {
		handler.postDelayed(runnable, delayMs);
	}

	@Override
	public Signal getTaskQueue() {
		return null;
	}

	@Override
	public Deferrer getDeferrer() {
		return deferrer;
	}

	@Override
	public boolean isDisposed() {
		return disposed;
	}

	@Override
	public Thread getThread2() {
		return Looper.getMainLooper().getThread();
	}
}
