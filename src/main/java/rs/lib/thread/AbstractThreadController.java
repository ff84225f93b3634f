/*
 * Base for thread controllers that run delayed work themselves. postDelayed keeps runnables in a
 * list sorted by due time, and runDueTasks, which must be called on the owner thread, runs every
 * due entry and then dispatches the frame signal. setThread binds the owner thread once and
 * registers the controller with ThreadManager. dispose releases the deferrer, clears the lists and
 * unregisters the controller. Subclasses supply post().
 */
package rs.lib.thread;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.Signal;

public abstract class AbstractThreadController implements ThreadController {

	/**
	 * Parallel lists: runnables[i] is due at runTimes[i], and the entries are kept in ascending
	 * time order.
	 */
	protected ArrayList<Runnable> runnables;
	protected ArrayList<Long> runTimes;
	/**
	 * The same Signal is returned by both getFrameEvent and getTaskQueue.
	 */
	private Signal pendingQueue;
	private Thread ownerThread;
	private boolean disposed = false;
	protected Deferrer deferrer;

	public AbstractThreadController() {
		super();
		pendingQueue = new Signal();
		deferrer = new Deferrer(this);
		runnables = new ArrayList<Runnable>();
		runTimes = new ArrayList<Long>();
	}

	public void dispose() {
		deferrer.release();

		runTimes.clear();
		runTimes = null;

		runnables.clear();
		runnables = null;

		ownerThread = null;

		ThreadManager.unregister(this);
	}

	@Override
	public void runNow(Runnable runnable) {
		Thread t = this.getThread2();
		if (t == Thread.currentThread()) {
			runnable.run();
		} else {
			this.post(runnable);
		}
	}

	@Override
	public void postDelayed(Runnable runnable, long delayMs) {
		// The owner-thread check is skipped once the controller is disposed.
		if (Thread.currentThread() != ownerThread && !disposed) {
			throw new RuntimeException("Bad thread, thread=" + Thread.currentThread());
		}

		long runAt = System.currentTimeMillis() + delayMs;
		int insertAtIndex = -1;
		int L = runTimes.size();
		// Finds the first entry that is due strictly later, so entries with equal times run in
		// posting order. Example: with times [100, 200] and runAt 200, no entry is later, the
		// index stays -1 and the entry goes in at index 2.
		for (int i = 0; i < L; i++) {
			if (runAt<runTimes.get(i)) {
				insertAtIndex = i;
				break;
			}
		}

		if (insertAtIndex==-1) insertAtIndex = L;

		runnables.add(insertAtIndex, runnable);
		runTimes.add(insertAtIndex, runAt);
	}

	@Override
	public void removeCallbacks2(Runnable runnable) {
		if (Thread.currentThread() != ownerThread && !disposed) {
			throw new RuntimeException("Bad thread, thread=" + Thread.currentThread());
		}

		// safety counter, let's do that up to 1000 times only
		int j = 0;
		// Removes every occurrence of the runnable from both lists and returns as soon as none is
		// left; the log line is reached only after 1000 removals.
		for (j = 0; j < 1000; j++) {

			int index = runnables.indexOf(runnable);
			if (index == -1)
				return;

			runnables.remove(index);
			runTimes.remove(index);
		}

		if (j == 1000) {
			Log2.error("removeCallbacks(), semms like an infinite loop");
		}
	}

	public void runDueTasks() {
		if (Thread.currentThread() != ownerThread) {
			throw new RuntimeException("Bad thread, thread=" + Thread.currentThread());
		}

		// Runs from the head while the earliest entry is due. Each entry is removed before run(),
		// so a runnable that posts or removes callbacks sees lists without itself.
		while (runTimes.size()!=0) {

			if (runTimes.get(0)>System.currentTimeMillis()) break;

			runTimes.remove(0);
			Runnable r = runnables.remove(0);
			r.run();
		}

		// Dispatched even when nothing was due.
		pendingQueue.dispatch((Event) null);
	}

	@Override
	public Thread getThread2() {
		return ownerThread;
	}

	/**
	 * Throws if a thread is already bound. The thread must be set before register, because
	 * register reads getThread2.
	 */
	public void setThread(Thread t) {
		if (ownerThread != null)
			throw new RuntimeException("GLSurfaceViewThreadController.setThread(), thread is already set");

		ownerThread = t;

		ThreadManager.register(this);
	}

	@Override
	public Deferrer getDeferrer() {
		return deferrer;
	}

	/**
	 * Dispatched after the due tasks of each frame have run.
	 */
	public Signal getFrameEvent() {
		return pendingQueue;
	}

	public void setDisposing(boolean value) {
		setDisposed(value);
	}

	@Override
	public Signal getTaskQueue() {
		return pendingQueue;
	}

	public synchronized void setDisposed(boolean value) {
		disposed = true;
	}

	@Override
	public synchronized boolean isDisposed() {
		return disposed;
	}
}
