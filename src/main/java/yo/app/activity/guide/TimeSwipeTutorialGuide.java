/*
 * Runs the time-swipe tutorial from the overlay controller and ends when the stored settings say
 * the tutorial is complete. It starts either at once (startImmediately) or after a 5 second timer
 * that runs only while the activity is in the foreground. When the tutorial task reports
 * completion, the flag is written and applied on the main thread, and the Options change listener
 * calls stop() once isTutorialComplete reads true.
 */
package yo.app.activity.guide;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.CoreUtil;
import rs.lib.util.Timer;

import yo.app.AppController;
import yo.host.Host;
import yo.host.model.options.AppSettings;
import yo.host.model.options.Options;

public class TimeSwipeTutorialGuide extends GuideController {
	/**
	 * Set by GuideController2 after the location search so the tutorial skips the wait.
	 */
	public boolean startImmediately = false;
	private boolean tutorialStarted;
	private Timer timer;
	// remembers where the first dispose happened
	private Exception disposeException;

	public TimeSwipeTutorialGuide(GuideController2 controller) {
		super(controller);
		timer = new Timer(5000, 1);
		timer.tickDispatcher.add(timerFinishListener);
	}

	@Override
	protected void doDispose() {
		// A second dispose throws with the stack trace captured at the first one; timer is already
		// null by then.
		if (disposeException != null) {
			throw new RuntimeException("second dispose\nlastDisposeException...\n" + CoreUtil.stackTraceToString(disposeException));
		}
		timer.stop();
		timer.tickDispatcher.remove(timerFinishListener);
		timer = null;
		disposeException = new Exception();
	}

	@Override
	protected void doStart() {
		Bundle b = new Bundle();
		FirebaseAnalytics firebaseAnalytics = Host.getInstance().analytics;
		firebaseAnalytics.logEvent("tutorial_begin", b);
		Options.getInstance().onChange.add(onChangeListener);
		if (startImmediately) {
			runTutorial();
		}
		else if (!getActivityHolder().isPaused()) {
			timer.start();
		}
	}
	
	@Override
	protected void doFinish() {
		Bundle b = new Bundle();
		FirebaseAnalytics firebaseAnalytics = Host.getInstance().analytics;
		firebaseAnalytics.logEvent("tutorial_complete", b);
		Options.getInstance().onChange.remove(onChangeListener);
		timer.stop();
	}
	
	private EventListener onChangeListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			if (AppSettings.isTutorialComplete()) {
				stop();
			}		
		}
	};
	
	@Override
	protected void doPause() {
		timer.stop();
	}

	@Override
	protected void doResume() {
		// After the tutorial has started, resuming must not run it a second time through the
		// timer.
		if (tutorialStarted) {
			return;
		}
		timer.reset();
		timer.start();
	}

	private final EventListener timerFinishListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			runTutorial();
		}
	};

	private void runTutorial() {
		tutorialStarted = true;
		AppController appController = activity.getHostActivity().getAppController();
		// tutorialTask must exist on the app controller before the tutorial is run.
		if (appController.tutorialTask == null) {
			throw new RuntimeException("myApp.tutorialAtlasTask is null");
		}
		getAppScreen().glThreadController.post(new Runnable() {
			
			@Override
			public void run() {
				if (isActivityBusy()) {
				    return;
				}
				TutorialTask task = getAppScreen().getOverlayController().getTutorialTask();
				task.events.add(timeSwipeListener);
				task.start();
			}
		});
	}

	private EventListener timeSwipeListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			TutorialTask task = getAppScreen().getOverlayController().getTutorialTask();
			Log2.log("onTimeSwipeTutorialFinish(), complete=" + task.isComplete());
			// An incomplete finish writes nothing, so the guide keeps running.
			if (task.isComplete()) {
				AppContext.getInstance().mainThreadController.post(new Runnable() {
					@Override
					public void run() {
						AppSettings.setTutorialComplete(true);
						Options options = Options.getMainThreadInstance();
						options.apply();
					}
				});
			}
		}
	};

}
