package rs.lib.animation;

/**
 * A Tween that binds a named property of its target, e.g. "localTimeMs" is written with setLocalTimeMs(long).
 */
public class PropertyTween extends Tween {
	public PropertyTween(Object target, String propertyName) {
		super(target, propertyName);
	}

	/**
	 * Like the constructor, this sets no values, so start() does nothing until values are given.
	 */
	public static PropertyTween create(Object target, String propertyName) {
		return new PropertyTween(target, propertyName);
	}
}
