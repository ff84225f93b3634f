/*
 * Adds a second listener list, of Tween.Listener, to the property animation. Each dispatch
 * override calls the superclass first, so Animator2 listeners hear an event before tween listeners
 * do. Every loop runs over a copy, so a listener may add or remove listeners while being notified.
 */
package rs.lib.animation;

import java.util.ArrayList;

import rs.lib.animation2.PropertyAnimator;

/**
 * A property animation (see PropertyAnimator) that reports to Tween.Listener.
 */
public class Tween extends PropertyAnimator {
	public interface Listener {
		void onStart(Tween value);

		void onEnd(Tween value);

		void onCancel(Tween value);
	}

	private ArrayList<Listener> tweenListeners = new ArrayList<Listener>();

	public Tween(Object target, String propertyName) {
		super(target, propertyName);
	}

	/**
	 * Builds a Tween, not a plain PropertyAnimator, so the returned object accepts Tween.Listener.
	 */
	public static Tween ofFloat(Object target, String propertyName, float... values) {
		Tween tween = new Tween(target, propertyName);
		tween.setFloatValues(values);
		return tween;
	}

	public void addListener(Listener listener) {
		tweenListeners.add(listener);
	}

	public void removeListener(Listener listener) {
		tweenListeners.remove(listener);
	}

	@Override
	protected void dispatchStart() {
		super.dispatchStart();
		for (Listener l : new ArrayList<Listener>(tweenListeners)) l.onStart(this);
	}

	@Override
	protected void dispatchEnd() {
		super.dispatchEnd();
		for (Listener l : new ArrayList<Listener>(tweenListeners)) l.onEnd(this);
	}

	@Override
	protected void dispatchCancel() {
		super.dispatchCancel();
		for (Listener l : new ArrayList<Listener>(tweenListeners)) l.onCancel(this);
	}
}
