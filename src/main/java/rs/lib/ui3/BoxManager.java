/*
 * Batches validation of ValidatedContainer boxes. scheduleValidate collects boxes in a set and
 * schedules one deferred task. That task later takes each pending box, climbs to its topmost
 * ValidatedContainer ancestor and validates the whole subtree, parents before children. Both the
 * task and scheduleValidate throw when run off the stage's thread controller thread, and the task
 * also refuses the loader's thread.
 */
package rs.lib.ui3;

import java.util.HashSet;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Stage;
import rs.lib.thread.DeferredAction;

public class BoxManager {
	private final Stage stage;
	private DeferredAction task;
	private HashSet<ValidatedContainer> pendingBoxes;
	private Runnable validateTask = new Runnable() {

		@Override
		public void run() {
			if (Thread.currentThread() != stage.getThreadController().getThread2()) throw new RuntimeException("Unexpected thread");
			if (Thread.currentThread() == AppContext.getInstance().loader.getThread2()) throw new RuntimeException("Main thread");
			if (pendingBoxes == null) return;
			// Detaching the set first means any scheduleValidate call made while boxes validate
			// creates a fresh set and schedules the task again, instead of changing this set while
			// it is drained.
			HashSet<ValidatedContainer> set = pendingBoxes;
			pendingBoxes = null;
			// upper bound on passes, guards against boxes that keep invalidating each other
			int c = 200;
			int startCount = set.size();
			int count = c;
			do {
				if (set.isEmpty()) return;
				ValidatedContainer box = set.iterator().next();
				set.remove(box);
				// Validating from the root handles a box and its pending ancestors in one pass,
				// and validateSubtree removes every box it reaches from the set.
				ValidatedContainer root = findRootBox(box);
				validateSubtree(set, root);
				count--;
				int dc =  c - count;
				if (dc > startCount + 30) {
					Log2.warning("RsBoxManager.validateAllControls(), too many iterations, count=" + dc + ", startCount=" + startCount);
				}
				if (count == 0) {
					Log2.error("RsBoxManager.validateAllBoxes(), infinite loop, after " + c + " attempts, terminated");
					return;
				}
			}
			while (true);
		}
		
	};

	public BoxManager (Stage stage) {
		this.stage = stage;
	}
	
	public void cancel() {
		if (task != null) {
			task.release();
			task = null;
		}
	}
	
	/**
	 * Walks up while each parent is a ValidatedContainer and stops at the first that is not. For
	 * box B inside ValidatedContainer A inside a plain container, the result is A.
	 */
	private ValidatedContainer findRootBox(ValidatedContainer box) {
		DisplayObjectContainer myParent = box;
		ValidatedContainer root = box;
		while (myParent != null) {
			myParent = myParent.parent;
			if (myParent instanceof ValidatedContainer) {
				root = (ValidatedContainer)myParent;
			}
			else {
				break;
			}
		}
		return root;
	}

	private void validateSubtree(HashSet<ValidatedContainer> set, ValidatedContainer box) {
		set.remove(box);
		float t = System.currentTimeMillis();
		// A disposed or content-hidden box is skipped along with its whole subtree. Its pending
		// descendants stay in the set, and each later pass removes at least the box it takes.
		if (box.isDisposed()) return;
		if (!box.myIsContentVisible) return;
		box.validate();
		int n = box.children.size();
		for(int i = 0; i < n; i++) {
			DisplayObject child = box.getChildAt(i);
			if (child instanceof ValidatedContainer) {
				validateSubtree(set, (ValidatedContainer)child);
			}
		}
	}
	
	public void scheduleValidate(ValidatedContainer control) {
		if (Thread.currentThread() != stage.getThreadController().getThread2()) throw new RuntimeException("Unexpected thread");
		// The task and set are created lazily. cancel drops the task but keeps the pending boxes,
		// so the next call makes a new task. The set ignores repeat calls for the same box.
		if (task == null) {
			task = new DeferredAction(validateTask, "RsBoxManager.validateAllBoxes()");
		}
		if (pendingBoxes == null) {
			pendingBoxes = new HashSet<ValidatedContainer>();
		}
		pendingBoxes.add(control);
		task.schedule();
	}
	
}
