/*
 * Keeps one sun and moon state for the host model's location and effective moment, and recomputes
 * it only when needed. While enabled, listeners on location and moment changes mark the state
 * stale and flag an astro delta on the host. An optional one-minute timer does the same and also
 * makes the host apply. apply() then recomputes once through a calculator that setEnabled(true)
 * creates, so enabling must come before the first apply(). sunMoonState is the calculator's result
 * object, read back after each computation.
 */
package yo.lib.model.location.moment;

import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.riseset.RiseSetInfo;
import rs.lib.riseset.SunMoonCalculator;
import rs.lib.thread.ThreadManager;
import rs.lib.util.StringUtil;
import rs.lib.util.Timer;

import yo.lib.model.location.LocationInfo;

public class MomentAstro {
	/**
	 * Live-tracking tick period in milliseconds, which is one minute.
	 */
	private static long PLANETS_UPDATE_DELAY = 60000;
	private SunMoonCalculator mySunMoonStateComputer;
	public RiseSetInfo sunMoonState;
	private MomentModel myHost;

	private EventListener onLocationChange = new EventListener () {
		public void onEvent(Event e) {
			invalidate();
		}


	};

	private EventListener onMomentChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			invalidate();
		}
	};

	/**
	 * Each live tick marks the state stale, makes the host apply its pending changes at once, and
	 * flushes the current thread's deferred work.
	 */
	private EventListener onLiveTick = new EventListener() {

		@Override
		public void onEvent(Event e) {
			invalidate();
			myHost.apply();
			ThreadManager.getCurrentDeferrer().flush();
		}
	};

	// debug only - to set test sun elevation
	public float debugSunElevation = Float.NaN;

	private boolean myIsValid = false;

	private boolean myIsEnabled = false;

	private boolean myIsLiveTracking;
	private Timer myLiveTimer;



	public MomentAstro(MomentModel host) {
		myHost = host;
	}

	public void dispose (){
		setEnabled(false);
		mySunMoonStateComputer = null;
		sunMoonState = null;
	}

	public void setEnabled( boolean b ) {
		if (myIsEnabled == b) return;
		myIsEnabled = b;
		validateLiveTimer();
		if (!b) {
			myHost.location.onChange.remove(onLocationChange);
			myHost.moment.changeSignal.remove(onMomentChange);
			return;
		}
		if (mySunMoonStateComputer == null) {
			mySunMoonStateComputer = new SunMoonCalculator();
		}
		// sunMoonState is set only here and in dispose, so after each recompute it shows new
		// values only through this same result object.
		sunMoonState = mySunMoonStateComputer.result;
		invalidate();
		myHost.location.onChange.add(onLocationChange);
		myHost.moment.changeSignal.add(onMomentChange);
	}

	public void setLiveTracking(boolean b) {
		if  (myIsLiveTracking == b) return;
		myIsLiveTracking = b;
		validateLiveTimer();
	}

	private void validateLiveTimer() {
		// The timer exists exactly when both enabled and live tracking are on; both setters call
		// this to create or tear it down to match.
		boolean should = myIsEnabled  && myIsLiveTracking;
		boolean is = myLiveTimer != null;

		if(should == is) return;

		if (!should) {
			myLiveTimer.tickDispatcher.remove(onLiveTick);
			myLiveTimer.stop();
			myLiveTimer = null;
			return;
		}

		myLiveTimer = new Timer(PLANETS_UPDATE_DELAY);
		myLiveTimer.tickDispatcher.add(onLiveTick);
	}

	public void invalidate() {
		myIsValid = false;
		myHost.requestDelta().astro = true;
	}

	public void apply() {
		if (myIsValid) return;
		validate();
		myIsValid = true;
	}

	private void validate() {
		LocationInfo locationInfo = myHost.location.getInfo();

		if (locationInfo == null) return;

		Date effectiveDate = myHost.moment.getEffectiveGmt();

		mySunMoonStateComputer.setDate(effectiveDate);
		mySunMoonStateComputer.getRiseSetInfo(locationInfo.getEarthPosition());

		if(!Float.isNaN(debugSunElevation)) {
			sunMoonState.sun.elevation = debugSunElevation;
		}

		// After each recompute the timer is stopped and restarted only when the moment is live, so
		// the next tick comes a full period later.
		if(myLiveTimer != null) {
			myLiveTimer.stop();
			if(myHost.moment.isLive() || myHost.location == null) {
				myLiveTimer.start();
			}
		}

	}

	public boolean isNight () {
		apply();
		// A negative sun elevation counts as night; apply() runs first so that the elevation is
		// current.
		return sunMoonState.sun.elevation < 0;
	}

	public String toString() {
		StringBuilder b = new StringBuilder();
		if(sunMoonState == null) return null;
		b.append("sun \n").append(StringUtil.indent(sunMoonState.sun.toString()));
		b.append("\nmoon \n").append(StringUtil.indent(
				sunMoonState.moon +
				"\nphase " + sunMoonState.visibleFraction +
				"\ngrows " + sunMoonState.isGrowing
		));

		return b.toString();
	}
}
