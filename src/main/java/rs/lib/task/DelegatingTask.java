/*
 * Runs another task on that task's own thread controller and mirrors its outcome onto this task's
 * controller. doStart switches to the target controller and builds the target if only a builder
 * was given. It then either reports an already finished target at once, or subscribes the two
 * listeners and starts the target. The listeners switch back to this task's controller and ignore
 * events once this task has stopped running. A cancelled target leads to cancel() here, an error
 * to errorFinish() and success to done(), and doFinish unsubscribes on the target controller.
 */
package rs.lib.task;

import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.thread.ThreadController;

public class DelegatingTask extends Task2 {
	private Task2 target;
	private TaskBuilder targetBuilder;
	private ThreadController threadController;

	/**
	 * Called from the target's side; the event is passed on via runNow on this task's controller,
	 * or dropped if that controller is disposed.
	 */
	private EventListener progressListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			final TaskEvent taskEvent = (TaskEvent)event;
			if (myThreadController.isDisposed()) return;
			myThreadController.runNow(new Runnable() {
				@Override
				public void run() {
					if (!myIsRunning) return;
					progress(taskEvent.totalUnits, taskEvent.units);
				}
			});
		}
	};

	private EventListener finishListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (myThreadController.isDisposed()) return;
			myThreadController.runNow(new Runnable() {
				@Override
				public void run() {
					if (!myIsRunning) return;
					if (target.isCancelled()) {
						cancel();
					} else {
						RsError error = target.getError();
						if (error != null) {
							errorFinish(error);
						} else {
							done();
						}
					}
				}
			});
		}
	};

	/**
	 * With this constructor the target is built in doStart on the target controller, so it stays
	 * null until then.
	 */
	public DelegatingTask(ThreadController threadController, TaskBuilder targetBuilder) {
		this.threadController = threadController;
		this.targetBuilder = targetBuilder;
		if (threadController == null) {
			Log2.error("myTargetThreadController is null");
		}
	}

	public DelegatingTask(Task2 task) {
		if (task == null) {
			throw new RuntimeException("target is null");
		}
		target = task;
		threadController = target.getThreadController();
		if (threadController == null) {
			Log2.error("myTargetThreadController is null");
		}
	}

	@Override
	protected void doStart() {
		threadController.runNow(new Runnable() {
			// this method executes in myTarget thread controller context
			@Override
			public void run() {
				if (targetBuilder != null) {
					if (target != null) {
						throw new RuntimeException("myTarget is not null");
					}
					target = targetBuilder.build();
				}
				// A finished target sends no more finish events, so its outcome is posted directly
				// instead of subscribing.
				if (target.isFinished()) {
					if (myThreadController.isDisposed()) return;
					myThreadController.post(new Runnable() {
						@Override
						public void run() {
							if (!myIsRunning) return;
							if (target.isCancelled()) {
								cancel();
							} else {
								RsError error = target.getError();
								if (error != null) {
									errorFinish(error);
								} else {
									DelegatingTask.this.done();
								}
							}
						}
					});
				} else {
					// otherwise subscribe
					target.onProgressSignal.add(progressListener);
					target.onFinishSignal.add(finishListener);
					// Starts the target only if it is not already running; the listeners are added
					// first, so its finish reaches them.
					if (!target.isRunning()) target.start();
				}
			}
		});
	}

	@Override
	protected void doCancel() {
		threadController.runNow(new Runnable() {
			@Override
			public void run() {
				if (target != null && target.isRunning()) target.cancel();
			}
		});
	}

	@Override
	protected void doFinish(TaskEvent event) {
		if (threadController == null) {
			throw new RuntimeException("myTargetThreadController is null, myTarget=" + target);
		}
		// Removal is posted to the target controller, where the listeners were added. Because
		// threadController is cleared afterwards, a second doFinish throws.
		threadController.post(new Runnable() {
			@Override
			public void run() {
				target.onProgressSignal.remove(progressListener);
				target.onFinishSignal.remove(finishListener);
			}
		});
		threadController = null;
	}

	public Task2 getTarget() {
		return target;
	}
}
