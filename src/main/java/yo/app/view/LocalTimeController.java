/*
 * Moves the moment model's shown local time either at once or through a 350 ms PropertyTween on
 * the moment's localTimeMs. setLocalTime puts the moment back into live mode for any target
 * earlier than the location's current time. When a tween ends, the listener switches to live if
 * the end lies in the past or a snap was requested, then fires changeEvents. snapToNow sets
 * skipNextSync so the move back to now finishes in live mode rather than pinned to a timestamp.
 */
package yo.app.view;

import rs.lib.animation.PropertyTween;
import rs.lib.animation.Tween;
import rs.lib.animation.TweenListenerAdapter;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.util.DeviceUtil;

import yo.app.AppController;

/**
 * Controls what local time to apply to model right away or smoothly using animation.
 */
public class LocalTimeController {
	private AppController app;
	private PropertyTween localTimeBinding;
	public Signal changeEvents = new Signal();
	private boolean skipNextSync = false;
	private boolean disposed;
	private Tween.Listener momentListener = new TweenListenerAdapter() {
		
		@Override
		public void onEnd(Tween value) {
			// Does nothing once the controller has been disposed.
			if (LocalTimeController.this.disposed) return;
			Moment moment = LocalTimeController.this.app.getModel().getMomentModel().moment;
			float timeZone = moment.getTimeZone();
			long now = DateUtils.nowInZone(timeZone).getTime();
			if (skipNextSync || moment.getLocalTimeMs() < now) moment.setLive();
			skipNextSync = false;
			changeEvents.dispatch((Event)null);
		}
		
	};
	
	public LocalTimeController(AppController app) {
		this.app = app;
		localTimeBinding = PropertyTween.create(app.getModel().getMomentModel().moment, "localTimeMs");

		localTimeBinding.setInterpolator(DeviceUtil.getDefaultInterpolator(app.getContext()));
		localTimeBinding.addListener(momentListener);
	}
	
	public void dispose() {
		disposed = true;
		localTimeBinding.cancel();
		localTimeBinding.removeListener(momentListener);
	}
	
	public void applyMoment(Moment destinationMoment) {
		if (destinationMoment.isLive()) {
			app.getModel().getMomentModel().moment.setLive();
		}
		else {
			setLocalTime(destinationMoment.getLocalTimeMs());
		}
	}
	
	/**
	 * Cancels any running tween first so it cannot overwrite the value set here.
	 */
	public void setLocalTime(long time) {
		localTimeBinding.cancel();
		Moment moment = app.getModel().getMomentModel().moment;
		long now = DateUtils.nowInZone(moment.getTimeZone()).getTime();
		if (time < now) {
			moment.setLive();
		}
		else {
			moment.setLocalTimeMs(time);
		}
	}
	
	public void snapToNow() {
		Moment moment = app.getModel().getMomentModel().moment;
		if (moment.isLive()) return;
		
		changeEvents.dispatch((Event)null);

		skipNextSync = true;
		animateToTime(DateUtils.nowInZone(moment.getTimeZone()).getTime());
	}
	
	public void animateToTime(long time) {
		if (localTimeBinding.isRunning()) localTimeBinding.cancel();
		Moment moment = app.getModel().getMomentModel().moment;
		// Counts whole hours between target and shown time, truncated toward zero. 59 minutes
		// gives 0, so the time is set at once; 90 minutes gives 1, so it is animated.
		long diffHours = (time - moment.getLocalTimeMs()) / (3600 * 1000);
		if (Math.abs(diffHours) < 1) {
			if (!skipNextSync) {
				setLocalTime(time);
			}
			else {
				// A snap within the hour goes live right away and clears the flag, because no
				// tween end will run to do it.
				moment.setLive();;
				skipNextSync = false;
			}
		}
		else {
			// jump to at most 12 hours before the target, then animate the rest
			if (Math.abs(diffHours) > 12) {
				// For a 30-hour jump forward, the time is first set to the target minus 12 hours.
				// If that point is already past, setLocalTime goes live instead.
				setLocalTime(time - (diffHours < 0 ? -12 : 12) * (3600 * 1000));
			}
			// The duration is a fixed 350 ms whatever the distance.
			localTimeBinding.setLongValues(new long[]{time});
			localTimeBinding.setDuration(350);
			localTimeBinding.start();
		}
	}

	public boolean isSkipNext() {
		return skipNextSync;
	}

	/**
	 * Whether the shown time is being animated towards a target.
	 */
	public boolean isRunning() {
		return localTimeBinding.isRunning();
	}

	/**
	 * Stops the animation where it is.
	 */
	public void stop() {
		localTimeBinding.cancel();
	}

	/**
	 * Steps back from a browsed time to now.
	 */
	public void goBack() {
		snapToNow();
	}
}
