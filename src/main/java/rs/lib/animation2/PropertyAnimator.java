/*
 * start() builds a KeyframeSet from whichever value array was set last; each setter clears the
 * other two arrays. It then records the start time and applies the first frame at once. Each frame
 * turns the elapsed time into a fraction, passes it through the interpolator and the keyframes,
 * and writes the result through a reflected setter. It reschedules itself until the fraction
 * reaches 1. end() jumps to the final value, and cancel() leaves the value where it stands.
 */
package rs.lib.animation2;

import android.os.Handler;
import android.os.Looper;
import android.view.animation.Interpolator;

import java.lang.reflect.Method;

import rs.lib.Log2;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadManager;

/**
 * Animates a named property of a target object: each frame sets the value through the target's setter, e.g. "y" is
 * written with setY(float). With a single value, the animation runs from the value that the getter returns at start.
 * Frames run on the thread that calls start(), through its ThreadController (or its Looper), every FRAME_MS.
 */
public class PropertyAnimator extends Animator2 {
	public static final long FRAME_MS = 16;

	protected Object target;
	protected String propertyName;
	private float[] floatValues;
	private long[] longValues;
	private Object[] objectValues;
	private Evaluator evaluator;
	private Interpolator interpolator;
	/**
	 * In milliseconds; zero or a negative value finishes on the first frame, which start runs
	 * synchronously.
	 */
	private long duration = 300;

	private KeyframeSet keyframes;
	private boolean running = false;
	private long startTime;
	private ThreadController controller;
	private Handler handler;
	/**
	 * Looked up on the first write and then reused. setTarget clears it because another target
	 * class may declare a different method.
	 */
	private Method setter;

	public PropertyAnimator(Object target, String propertyName) {
		this.target = target;
		this.propertyName = propertyName;
	}

	public static PropertyAnimator ofFloat(Object target, String propertyName, float... values) {
		PropertyAnimator a = new PropertyAnimator(target, propertyName);
		a.setFloatValues(values);
		return a;
	}

	public void setTarget(Object target) {
		this.target = target;
		setter = null;
	}

	public Object getTarget() {
		return target;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getDuration() {
		return duration;
	}

	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	public void setEvaluator(Evaluator evaluator) {
		this.evaluator = evaluator;
	}

	public void setValues(float... values) {
		setFloatValues(values);
	}

	public void setValues(Object[] values) {
		objectValues = values;
		floatValues = null;
		longValues = null;
	}

	public void setFloatValues(float... values) {
		floatValues = values;
		longValues = null;
		objectValues = null;
	}

	public void setLongValues(long... values) {
		longValues = values;
		floatValues = null;
		objectValues = null;
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public void onStart() {
		start();
	}

	@Override
	public void onEnd() {
		end();
	}

	public void start() {
		// Restarting a running animation first gives listeners its onCancel and onEnd, and only
		// then the new onStart.
		if (running) cancel();
		keyframes = createKeyframes();
		// With no values set, start does nothing and no listener is called.
		if (keyframes == null) return;
		startTime = System.currentTimeMillis();
		running = true;
		dispatchStart();
		frame();
	}

	/**
	 * Jumps to the end value and finishes.
	 */
	public void end() {
		if (!running) return;
		apply(1);
		finish();
	}

	/**
	 * Stops where the value stands now.
	 */
	public void cancel() {
		if (!running) return;
		unschedule();
		running = false;
		dispatchCancel();
		// Listeners receive onCancel and then onEnd, so code that waits only for onEnd still runs
		// after a cancel.
		dispatchEnd();
	}

	public void stop() {
		cancel();
	}

	private KeyframeSet createKeyframes() {
		KeyframeSet set;
		if (floatValues != null && floatValues.length != 0) {
			float[] v = floatValues;
			// A single value becomes the end, and the getter supplies the start. setFloatValues(5)
			// with getY() returning 2 runs from 2 to 5. A failing getter makes start throw.
			if (v.length == 1) v = new float[] {((Number) readValue()).floatValue(), v[0]};
			set = KeyframeSet.ofFloat(v);
		} else if (longValues != null && longValues.length != 0) {
			long[] v = longValues;
			if (v.length == 1) v = new long[] {((Number) readValue()).longValue(), v[0]};
			set = KeyframeSet.ofLong(v);
		} else if (objectValues != null && objectValues.length != 0) {
			Object[] v = objectValues;
			if (v.length == 1) v = new Object[] {readValue(), v[0]};
			set = KeyframeSet.ofObject(v);
		} else {
			return null;
		}
		// The set keeps its own evaluator unless one was given.
		if (evaluator != null) set.setEvaluator(evaluator);
		return set;
	}

	private final Runnable frameRunnable = new Runnable() {
		@Override
		public void run() {
			// A runnable already posted before cancel or end does nothing when it fires.
			if (running) frame();
		}
	};

	private void frame() {
		// With duration 300 and 150 ms elapsed the fraction is 0.5; a late frame is capped at 1,
		// so the end value is written exactly.
		float fraction = duration <= 0 ? 1 : Math.min(1, (System.currentTimeMillis() - startTime) / (float) duration);
		apply(fraction);
		// apply cancels the animation when the write fails, so the running flag is checked before
		// scheduling again.
		if (!running) return;
		if (fraction >= 1) {
			finish();
			return;
		}
		schedule();
	}

	private void finish() {
		unschedule();
		running = false;
		dispatchEnd();
	}

	private void apply(float fraction) {
		float t = interpolator != null ? interpolator.getInterpolation(fraction) : fraction;
		writeValue(keyframes.getValue(t));
	}

	private void schedule() {
		// The scheduler is chosen on the first schedule and kept for the rest of the animation's
		// life. Without a current ThreadController, the calling thread must have a Looper.
		if (controller == null && handler == null) {
			controller = ThreadManager.getCurrent();
			if (controller == null) handler = new Handler(Looper.myLooper());
		}
		if (controller != null) controller.postDelayed(frameRunnable, FRAME_MS);
		else handler.postDelayed(frameRunnable, FRAME_MS);
	}

	private void unschedule() {
		if (controller != null) controller.removeCallbacks2(frameRunnable);
		else if (handler != null) handler.removeCallbacks(frameRunnable);
	}

	private static String accessorName(String prefix, String name) {
		// "y" becomes "setY" or "getY"; an empty name fails on charAt(0).
		return prefix + Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	private Object readValue() {
		try {
			Method getter = target.getClass().getMethod(accessorName("get", propertyName));
			return getter.invoke(target);
		} catch (Exception e) {
			throw new RuntimeException("PropertyAnimator, can't read property \"" + propertyName + "\" of " + target, e);
		}
	}

	private void writeValue(Object value) {
		try {
			if (setter == null) setter = findSetter();
			Class<?> type = setter.getParameterTypes()[0];
			// Keyframe numbers are converted to the setter's parameter type. A float value of 2.7
			// written to a setter taking int becomes 2, truncated.
			if (value instanceof Number) {
				Number n = (Number) value;
				if (type == float.class || type == Float.class) value = n.floatValue();
				else if (type == double.class || type == Double.class) value = n.doubleValue();
				else if (type == int.class || type == Integer.class) value = n.intValue();
				else if (type == long.class || type == Long.class) value = n.longValue();
			}
			setter.invoke(target, value);
		} catch (Exception e) {
			// A write failure is reported through Log2.error and then cancels the animation, so
			// the frame loop stops.
			Log2.error("PropertyAnimator, can't write property \"" + propertyName + "\"", e);
			cancel();
		}
	}

	private Method findSetter() throws NoSuchMethodException {
		String name = accessorName("set", propertyName);
		for (Method m : target.getClass().getMethods()) {
			// Takes the first public one-parameter method with that name, whatever its parameter
			// type, in the order getMethods returns them.
			if (m.getName().equals(name) && m.getParameterTypes().length == 1) return m;
		}
		throw new NoSuchMethodException(name);
	}

	protected void dispatchStart() {
		// The listener list comes from Animator2 and is null until a listener is added. Iterating
		// a copy lets a listener add or remove listeners during the call.
		if (listeners == null) return;
		for (Animator2.Listener l : new java.util.ArrayList<Animator2.Listener>(listeners)) l.onAnimationStart(this);
	}

	protected void dispatchEnd() {
		if (listeners == null) return;
		for (Animator2.Listener l : new java.util.ArrayList<Animator2.Listener>(listeners)) l.onAnimationEnd(this);
	}

	protected void dispatchCancel() {
		if (listeners == null) return;
		for (Animator2.Listener l : new java.util.ArrayList<Animator2.Listener>(listeners)) l.onAnimationCancel(this);
	}
}
