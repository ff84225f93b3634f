package yo.app.activity.guide;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.time.Moment;

import yo.app.AppController;

/**
 * The time swipe tutorial on the stage: it runs until the user moves the shown time away from
 * live, which completes it, or until it is cancelled. events fires once when it ends. Runs on
 * the GL thread.
 */
public class TutorialTask {
	public Signal events = new Signal();
	private AppController app;
	private Moment moment;
	private boolean running = false;
	private boolean complete = false;

	private EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// Any change that takes the moment away from live completes the tutorial.
			if (!moment.isLive()) finish(true);
		}
	};

	public TutorialTask(AppController app) {
		this.app = app;
	}

	public void start() {
		// A second start while running does nothing, so the listener is added only once.
		if (running) return;
		running = true;
		complete = false;
		moment = app.getModel().getMomentModel().moment;
		moment.changeSignal.add(momentListener);
	}

	public void cancel() {
		// Cancelling a stopped task does nothing, so events never fires twice.
		if (running) finish(false);
	}

	public boolean isComplete() {
		return complete;
	}

	public boolean isRunning() {
		return running;
	}

	private void finish(boolean complete) {
		// The listener is removed and running is cleared before events fires, so a listener may
		// start the task again.
		running = false;
		moment.changeSignal.remove(momentListener);
		this.complete = complete;
		events.dispatch(null);
	}
}
