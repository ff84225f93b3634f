/*
 * Gets one bitmap for a caller, taking a reference in BitmapManager at start that the caller later
 * gives back through release or cancel. A cached bitmap finishes the task at once. Otherwise, on
 * the app thread controller, the task joins a running BitmapLoadTask for the same key, picks up a
 * bitmap that appeared meanwhile, or starts a new load. The load's finish event becomes done or
 * errorFinish on this task's own thread.
 */
package rs.lib.bitmap;

import rs.lib.AppContext;
import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;

/***
 * Load bitmap task
 */
public class BitmapRequestTask extends Task2 {

	private String path;
	private BitmapLoadTask task;
	private BitmapData bitmap;
	private boolean useAssets;

	public BitmapRequestTask(String path, boolean useAssets) {
		this.path = path;
		this.useAssets = useAssets;
	}

	protected void doStart() {
		bitmap = BitmapManager.getInstance().requestBitmap2(path, useAssets);
		if (bitmap != null) {
			done();
			return;
		}
		AppContext.getInstance().threadController.queueEvent(new Runnable() {
			public void run() {
				BitmapLoadTask existingTask = BitmapManager.getInstance().getTask(path, useAssets);
				// Waiting on the existing task avoids decoding the same key twice.
				if (existingTask != null) {
					existingTask.onFinishSignal.add(listener);
				}
				else {
					// Checked again because a load may have finished between requestBitmap2 and
					// this queued run.
					bitmap = BitmapManager.getInstance().peekBitmap(path, useAssets);
					if (bitmap != null) {
						myThreadController.queueEvent(new Runnable() {
							public void run() {
								done();
							}
						});
					}
					else {
						BitmapLoadTask task = new BitmapLoadTask(path, useAssets);
						task.onFinishSignal.add(listener);
						BitmapRequestTask.this.task = task;
						task.start();
					}
				}
			}
		});
	}
	
	/**
	 * Gives back the count taken in doStart; the listener is removed later on the app thread,
	 * where it was added.
	 */
	protected void doCancel() {
		BitmapManager.getInstance().releaseBitmap2(path, useAssets);
		AppContext.getInstance().threadController.post(new Runnable() {
			public void run() {
				if (task != null) {
					task.onFinishSignal.remove(listener);
				}
			}
		});
	}

	private EventListener listener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			// Removes itself first so it handles only one event, and reads the bitmap and error
			// now because the load task clears its bitmap right after done().
			BitmapLoadTask task = (BitmapLoadTask)((TaskEvent)e).getTask();
			task.onFinishSignal.remove(this);
			if (task.isCancelled()) {
				return;
			}
			final BitmapData loadedBitmap = task.getBitmap();
			final RsError error = task.getError();
			if (myThreadController.isDisposed()) {
				return;
			}
			
			myThreadController.post(new Runnable() {
				public void run() {
					BitmapRequestTask.this.task = null;
					bitmap = loadedBitmap; // must be set before done()
					if (error != null) {
						errorFinish(error);
					}
					else if (loadedBitmap == null) {
					    throw new RuntimeException("bitmap missing, myPath=" + path);
					}
					else {
						if (!myIsCancelled) done();
					}
				}
			});
			
		}
	};
	
	public BitmapData getBitmap() {
		return bitmap;
	}
	
	public void release() {
		BitmapManager.getInstance().releaseBitmap2(path, useAssets);
		bitmap = null;
	}
	
	public String toString() {
		return super.toString() + ", myPath=" + path;
	}

}
