package rs.lib.color;

/**
 * The color transforms of ColorTransform under the name that the GL sheets call.
 */
public class ColorTransformUtil extends ColorTransform {
	/**
	 * Returns the identity transform, which leaves colours unchanged.
	 */
	public static float[] create() {
		return createIdentity();
	}
}
