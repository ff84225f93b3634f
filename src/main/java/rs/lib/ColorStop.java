package rs.lib;

/**
 * A keyframe of a ColorInterpolator: the RGB color that stands at the position x.
 */
public class ColorStop extends InterpolatorPoint {
	/**
	 * The color is boxed as an Integer value.
	 */
	public ColorStop(float x, int color) {
		super(x, color);
	}
}
