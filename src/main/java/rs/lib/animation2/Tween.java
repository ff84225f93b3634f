/*
 * Factory methods for tweens on a named property of a target. Both create and to can return a bare
 * tween, while the other overloads also set keyframe values, either through a given evaluator or
 * as floats.
 */
package rs.lib.animation2;

/**
 * A PropertyAnimator made by name, for the in-stage controls.
 */
public class Tween extends PropertyAnimator {
	public Tween(Object target, String propertyName) {
		super(target, propertyName);
	}

	public static Tween create(Object target, String propertyName) {
		return new Tween(target, propertyName);
	}

	public static Tween create(Object target, String propertyName, Evaluator evaluator, Object... values) {
		Tween tween = new Tween(target, propertyName);
		tween.setEvaluator(evaluator);
		tween.setValues(values);
		return tween;
	}

	/**
	 * Same as the two-argument create: the tween comes back with no values set.
	 */
	public static Tween to(Object target, String propertyName) {
		return new Tween(target, propertyName);
	}

	public static Tween ofFloat(Object target, String propertyName, float... values) {
		Tween tween = new Tween(target, propertyName);
		tween.setFloatValues(values);
		return tween;
	}
}
