/*
 * Rotates one clock hand display object to match a date, either by snapping or by animating. The
 * rotation is the unit value (hour of day, minute or second) times that unit's degrees from
 * DEGREES_IN_TYPE, converted to radians. A moment change always snaps the hand through
 * instantMotion. liveSecond, called by Clock, snaps the hour hand; other hands get a 200 ms sweep
 * and then a damped wobble, driven by the ticker's tickSignal. A live update that arrives while a
 * motion is running cancels it and snaps.
 */
package yo.lib.town.clock;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import rs.lib.RsSystem;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;
import rs.lib.time.DateUtils;
import rs.lib.util.CoreUtil;

public class ClockHandle {
	public static final String TYPE_HOUR = "hours";
	public static final String TYPE_MINUTE = "minutes";
	public static final String TYPE_SECOND = "seconds";
	/**
	 * Durations are in milliseconds, the wobble amplitude is in degrees, and ITERATIONS is the
	 * number of sine half-periods in the wobble.
	 */
	private static final int MOTION_PERIOD = 200;
	private static final int MOTION_EASING_TIME = 400;
	private static final int MOTION_EASING_AMP = 2;
	private static final int MOTION_EASING_ITERATIONS = 4;
	private Clock myHost;
	private String myType;
	private DisplayObject myDob;
	/**
	 * NaN until the first value is shown, which forces the first update through the change checks.
	 */
	private float myLastValue = Float.NaN;
	private boolean myIsMotionRunning = false;
	private long myMotionStart;
	private static final Map<String, Integer> DEGREES_IN_TYPE;
	
	static {
		Map<String, Integer> degrees = new HashMap<String, Integer>();
		// Degrees per unit: 360 spread over 60 minutes or seconds, or over 12 hours.
		degrees.put(ClockHandle.TYPE_MINUTE, 6);
		degrees.put(ClockHandle.TYPE_HOUR, 30);

		degrees.put(ClockHandle.TYPE_SECOND, 6);
		DEGREES_IN_TYPE = degrees;
	}
	
	public ClockHandle(Clock host, String type, DisplayObject d) {
		myHost = host;
		myType = type;
		myDob = d;
		myHost.getMoment().changeSignal.add(onMomentChange);
		instantMotion(myHost.getMoment().getEffectiveLocal());
	}
	
	public void dispose () {
		myHost.getMoment().changeSignal.remove(onMomentChange);
		if (myIsMotionRunning) {
			myIsMotionRunning = false;
			myHost.getTicker().tickSignal.remove(tick);
		}
		myDob = null;
	}
	
	public void liveSecond (Date date) {
		if (myIsMotionRunning) {
			myIsMotionRunning = false;
			myHost.getTicker().tickSignal.remove(tick);
			instantMotion(date);
		}
		else {
			if (myType == TYPE_HOUR) {
				instantMotion(date);
			}
			else {
				float v = getRealValue(date);
				// A sweep starts only when the value changes; tick reads its target from
				// myLastValue.
				if (Float.isNaN(myLastValue) || v != myLastValue) {
					myLastValue = v;
					startMotion();
				}
			}
		}
		
	}
	
	private void startMotion() {
		if (myIsMotionRunning) {
			RsSystem.log("ClockHandle.startMotion(), alread running");
			return;
		}
		myIsMotionRunning = true;
		myMotionStart = System.currentTimeMillis();
		myHost.getTicker().tickSignal.add(tick);
	}
	
	private EventListener tick = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			// Worked example for minute 15, a target of 90 degrees. At t = 100 the sweep gives 84
			// + 6 * 0.5 = 87 degrees. At t = 350 the wobble time is 150, so the hand sits at 90 +
			// sin(1.5 pi) * 0.625 * 2 = 88.75. The motion stops once the wobble time reaches 400,
			// resting at 90.
			long t = System.currentTimeMillis() - myMotionStart;
			if (t > MOTION_PERIOD) {
				// damped wobble around the reached position
				t -= MOTION_PERIOD;
				float r = (float)(DEGREES_IN_TYPE.get(myType) * myLastValue + Math.sin(t / (float)MOTION_EASING_TIME * Math.PI * MOTION_EASING_ITERATIONS) * (1 - t / (float)MOTION_EASING_TIME) * MOTION_EASING_AMP);
				myDob.setRotation((float)(r * Math.PI / 180));
				if (t >= MOTION_EASING_TIME) {
					myIsMotionRunning = false;
					myHost.getTicker().tickSignal.remove(tick);
				}
			}
			else {
				// The sweep starts one unit behind the target, so it always moves forward by
				// exactly one unit.
				float r0 = (myLastValue - 1) * DEGREES_IN_TYPE.get(myType);
				float r = r0 + DEGREES_IN_TYPE.get(myType) * (t / (float)MOTION_PERIOD);
				myDob.setRotation((float)(r * Math.PI / 180));
			}
		}
	};
	
	private EventListener onMomentChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			Date date = myHost.getMoment().getEffectiveLocal();
			instantMotion(date);
		}
	};
	
	private void instantMotion (Date date) {
		float value = getRealValue(date);
		if (Float.isNaN(myLastValue) || value != myLastValue) {
			myLastValue = value;
			float r = DEGREES_IN_TYPE.get(myType) * myLastValue;
			
			if (myType == TYPE_HOUR) {
			}
			myDob.setRotation((float)(r * Math.PI / 180));
		}
	}
	
	private float getRealValue (Date date) {
		if (CoreUtil.equalsNullSafe(myType, TYPE_HOUR)) {
			// The hour value is returned as is, while minute and second are cast to int first; an
			// unknown type yields 0.
			return DateUtils.hourOfDay(date);
		}
		if (CoreUtil.equalsNullSafe(myType, TYPE_MINUTE)) {
			return (int)DateUtils.minuteOfHour(date);
		}
		if (CoreUtil.equalsNullSafe(myType, TYPE_SECOND)) {
			return (int)DateUtils.secondOfMinute(date);
		}
		return 0;
	}
}
