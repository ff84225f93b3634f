/*
 * Batches deferred runnables for one controller's thread. add queues an entry and posts
 * flushRunnable to the controller, unless a flush is already posted or running. A flush keeps
 * swapping the queue for a fresh list and running the old one, so work added during a run is
 * handled in a later pass of the same flush. cancel marks a matching entry in the batch being run
 * as skipped and removes one from the waiting queue.
 */
package rs.lib.thread;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Log2;

public class Deferrer {

	private Runnable flushRunnable = new Runnable() {

		@Override
		public void run() {
			// Cleared first so that an add after this flush can post again; a null queue means
			// release() has run.
			scheduled = false;
			if (queue == null) return;
			flushQueue();
		}
	};

	private List<DeferrerEntry> queue = new ArrayList<DeferrerEntry>();
	private List<DeferrerEntry> processing = new ArrayList<DeferrerEntry>();
	private ThreadController controller;
	/**
	 * True while flushQueue runs; add then skips posting because the loop picks up the new entry.
	 */
	private boolean applying = false;
	private boolean scheduled = false;

	public Deferrer(ThreadController controller) {
		this.controller = controller;
	}

	public void release() {
		queue.clear();
		queue = null;
		processing.clear();
		processing = null;
		controller = null;
	}

	/**
	 * Called off the owner thread, add only logs; the entry is still queued.
	 */
	public void add(Runnable runnable, String name) {
		if (!this.controller.isDisposed() &&
				controller.getThread2() != Thread.currentThread()) {
			Log2.error("Deferrer.add() wrong thread=" + Thread.currentThread() + ", my=" + controller.getThread2());
		}

		DeferrerEntry e = new DeferrerEntry(runnable, name);
		queue.add(e);

		if (!scheduled && !applying) {
			scheduled = true;
			controller.post(flushRunnable);
		}
	}

	public void cancel(Runnable runnable) {
		if ( !this.controller.isDisposed() &&
				controller.getThread2() != Thread.currentThread()) {
			Log2.error("Deferrer.cancel() wrong thread=" + Thread.currentThread() + ", my=" + controller.getThread2());
		}

		// Only the first matching entry in each list is affected.
		for (DeferrerEntry e : processing) {
			if (runnable == e.getTask()) {
				e.setCancelled(true);
				break;
			}
		}
		List<DeferrerEntry> L = queue;
		int index = -1;
		for (int i = 0; i < L.size(); i++)	{
			
			DeferrerEntry e = L.get(i);
			if (runnable == e.getTask()) {
				index = i;
				break;
			}
		}
		
		if (index != -1) L.remove(index);
	}

	public void defer(Runnable runnable) {
		add(runnable, null);
	}

	/**
	 * Runs the queued tasks now.
	 */
	public void flush() {
		flushQueue();
	}

	public void invalidate() {
		schedule();
	}

	/**
	 * Posts a run of the deferred tasks, as schedule().
	 */
	public void wake() {
		schedule();
	}

	/**
	 * Posts without checking or setting scheduled, so a second flush may be posted while one is
	 * pending; flushing an empty queue runs nothing.
	 */
	public void schedule() {
		controller.post(flushRunnable);
	}

	private void flushQueue() {
		int n = 0;
		applying = true;
		
		// Loops because tasks may add more work. The break comes after 121 passes, one more pass
		// runs below if work remains, and more than 5 passes is logged.
		while (queue.size() != 0) {
			n++;

			processQueue();
			if (n > 120) break;
		}
		applying = false;

		if (queue.size() != 0) {
			Log2.error("Deferrer.apply(), myQueue is not empty in the end, myQueue.length=" + queue.size());
			
			processQueue();
			
			Log2.log("after fix, myQueue.length=" + queue.size());
		}

		if (n > 120) {
			Log2.error("Deferrer.apply(), too many steps, program is unstable, n=" + n);
		} else if (n > 5) {
			Log2.error("Deferrer.apply(), many steps, be careful, n=" + n);
		}
	}

	/**
	 * The old queue becomes processing so cancel can flag entries this pass has not reached; new
	 * adds go to the fresh queue.
	 */
	private void processQueue() {
		List<DeferrerEntry> L = queue;
		queue = new ArrayList<DeferrerEntry>();
		processing = L;
		for (DeferrerEntry e : L) {
			if (e.isCancelled()) continue;
			
			System.currentTimeMillis();
			Runnable task= e.getTask();
			task.run();
		}
		processing = new ArrayList<DeferrerEntry>();

	}

	/**
	 * Posts straight to the controller, bypassing the deferred queue.
	 */
	public void post(Runnable runnable) {
		controller.post(runnable);
	}
}
