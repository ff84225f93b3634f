/*
 * Runs a target task under a time limit: it starts the target and a timer together and finishes on
 * whichever comes first, the target's own finish or the timer tick. A timer tick ends this task
 * with done(), that is as success, and the target is not cancelled. doFinish only stops the timer
 * and detaches from the target, so the target's later events are ignored.
 */
package rs.lib.task;

import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

public class TimeoutTask extends Task2 {
	private Timer timer;
	private final Task2 target;

	private EventListener progressListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			progress(target.getUnits(), target.getTotalUnits());
		}
	};

	private EventListener finishListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// A cancelled target does not finish this task, which then ends when the timer ticks.
			if (target.isCancelled()) return;
			RsError error = target.getError();
			if (error != null) {
				errorFinish(error);
			}
			else {
				done();
			}
		}
	};

	private EventListener doneListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			done();
		}
	};

	public TimeoutTask (long timeout, Task2 target) {
		super();
		timer = new Timer(timeout, 1);
		timer.tickDispatcher.add(doneListener);
		this.target = target;
	}
	
	@Override
	protected void doStart () {
		target.onFinishSignal.add(finishListener);
		target.onProgressSignal.add(progressListener);
		target.start();
		timer.start();
	}

	@Override
	protected void doFinish (TaskEvent e) {
		timer.stop();
		timer.tickDispatcher.remove(doneListener);
		target.onFinishSignal.remove(finishListener);
		target.onProgressSignal.remove(progressListener);
	}
	
}
