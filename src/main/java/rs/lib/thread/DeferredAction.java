/*
 * Merges repeated requests for one action into a single run through the Deferrer of the thread
 * that created it, or of the main thread controller when that thread has none. schedule queues the
 * wrapper at most once until it runs. The wrapper marks the action done before running it and
 * rethrows a runtime error with both the failure and the creation stack traces.
 */
package rs.lib.thread;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.util.CoreUtil;

public class DeferredAction{
	
	private Runnable wrapper = new Runnable() {
		
		@Override
		public void run () {
			done = true;
			try {
				action.run();

			}
			catch (RuntimeException e) {
				throw new RuntimeException("error=" + e + ", name=" + name + ", e...\n" + CoreUtil.stackTraceToString(e) + 
												", DeferredAction created on this stack...n" + CoreUtil.stackTraceToString(creationTrace) );
			}
		}
	};

	private String name;
	private Exception creationTrace;
	private Deferrer deferrer;
	private Runnable action;
	private ThreadController controller;
	/**
	 * True when no run is pending; a queued request sets it false and the wrapper sets it true
	 * before running.
	 */
	private boolean done = true;

	public DeferredAction(Runnable action, String name) {
		this.action = action;
		this.name = name;
		// Captured so a failure can report where the action was created.
		creationTrace = new Exception();
		controller = ThreadManager.getCurrent();
		if (controller == null) {
			controller = AppContext.getInstance().mainThreadController;
		}
		
		deferrer = controller.getDeferrer();
	}
	
	public void release() {
		deferrer = null;
		controller = null;
		action = null;
	}
	
	public void schedule() {
		Runnable r = new Runnable() {
			
			@Override
			public void run () {
				if (controller == null) return;
				// A request made while one is pending is dropped, so several schedule calls before
				// the deferrer runs lead to one run.
				if (!done) return;
				
				done = false;
				
				if (controller.isDisposed()) {
					
					return;
				}
				
				if (deferrer == null) {
					Log2.warn("myDeferrer is null");
					return;
				}
				
				deferrer.add(wrapper, name);
			}
		};
		
		// On the controller's thread the request is queued at once; elsewhere it is posted there,
		// because Deferrer.add expects its own thread.
		if ( Thread.currentThread() == controller.getThread2()) {
			r.run();
		} else {
			controller.post(r);
		}
	}
	
	/**
	 * Cancels a pending run by marking it done and withdrawing the wrapper from the deferrer; does
	 * nothing when no run is pending.
	 */
	public void enqueue () {
		if (!done) {
			done = true;
			deferrer.cancel(wrapper);
		}
	}
	
	/**
	 * Runs a pending action immediately on the calling thread, after withdrawing it so the queue
	 * does not run it a second time.
	 */
	public void flush () {
		if (!done) {
			enqueue();
			wrapper.run();
		}
	}
	
}
