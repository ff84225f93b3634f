/*
 * Builds a float tween on a named property of the target, with create setting the given keyframe
 * values before returning it.
 */
package rs.lib.animation2;

/**
 * A PropertyAnimator of float values, made by name.
 */
public class PropertyTween extends PropertyAnimator {
	public PropertyTween(Object target, String propertyName) {
		super(target, propertyName);
	}

	public static PropertyTween create(Object target, String propertyName, float... values) {
		PropertyTween tween = new PropertyTween(target, propertyName);
		tween.setFloatValues(values);
		return tween;
	}
}
