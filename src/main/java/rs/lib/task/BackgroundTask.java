/*
 * Task that runs doRun on a new thread and then finishes on its own thread controller: onExecute
 * calls doRun, then posts done(), so completion is signalled on the controller's thread.
 * Subclasses store their output with setResult from doRun.
 */
package rs.lib.task;

import android.support.annotation.CallSuper;
import android.support.annotation.WorkerThread;

public abstract class BackgroundTask<T> extends Task2 {

	private T myResult;

	public Runnable onExecute  = new Runnable() {
		@Override
		public void run() {
			doRun();
			myThreadController.post(new Runnable() {
				@Override
				public void run() {
					done();
				}
			});
		}
	};

	@CallSuper
	@Override
	protected void doStart () {
		new Thread(onExecute, this + " thread").start();
	}

	@WorkerThread
	abstract protected void doRun ();

	public T getResult () {
		return myResult;
	}

	public void setResult (T value) {
		myResult = value;
	}

}
