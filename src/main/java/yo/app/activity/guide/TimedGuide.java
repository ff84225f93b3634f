/*
 * Holds a guide's launch until the activity has been in the foreground for a full 5 seconds, then
 * calls launch() once when the timer fires. Until launch, the countdown restarts on every resume
 * and every view touch, so a touch at 3 seconds moves the launch to 8 seconds. skipTimer bypasses
 * the wait.
 */
package yo.app.activity.guide;

import android.support.annotation.NonNull;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

/**
 * Guide that is launched after a 5 second timer.
 * The timer ticks only when the activity foreground.
 */
public abstract class TimedGuide extends GuideController {
	private Timer timer;
	public boolean skipTimer;
	private boolean launched;
	/**
	 * Trace of lifecycle calls, added only to the exception that doViewTouch throws in debug mode.
	 */
	private String log = "";

	public TimedGuide(GuideController2 controller) {
		super(controller);
	}

	@Override
	protected void doDispose() {
	}

	@Override
	protected void doStart() {
		// When started while paused, no timer is made; doResume creates it later.
		log += "doStart(), paused=" + getActivityHolder().isPaused() + "\n";
		if (skipTimer) {
			launched = true;
			launch();
		}
		else if (!getActivityHolder().isPaused()) {
			timer = createTimer();
			timer.tickDispatcher.add(timerListener);
			timer.start();
		}
	}

	@Override
	protected void doPause() {
		log += "doPause(), myTimer=" + timer + "\n";
		if (timer != null) {
			timer.stop();
		}
	}

	@Override
	protected void doResume() {
		log += "doResume(), launched=" + launched + ", myTimer=" + timer + "\n";
		// Once launched, resuming never restarts the countdown.
		if (!launched) {
			if (timer == null) {
				timer = createTimer();
				timer.tickDispatcher.add(timerListener);
				timer.start();
			}
			else {
				timer.reset();
				timer.start();
			}
		}
	}

	@NonNull
	private Timer createTimer() {
		return new Timer(5000, 1);
	}

	@Override
	protected void doFinish() {
		log += "doFinish(), myTimer=myTimer\n";
		if (timer != null) {
			timer.stop();
			timer.tickDispatcher.remove(timerListener);
			timer = null;
		}
	}
	@Override
	protected void doViewTouch() {
		log += "doViewTouch(), myTimer=" + timer + ", myIsLaunched=" + launched + ", paused=" + getMainActivity().isPaused() + "\n";
		if (launched || getActivityHolder().isPaused()) {
			return;
		}
		if (timer == null) {
			if (Log2.debugMode) {
				throw new RuntimeException("myTimer is null. this=" + this + ", myIsDisposing=" + disposed + ", myIsCancelled=" + cancelled + ", myIsRunning=" + started + "\nlog..." + log);
			}
		}
		else {
			timer.reset();
			timer.start();
		}

	}
	private final EventListener timerListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			launched = true;
			launch();
		}
	};

	protected abstract void launch();

}
