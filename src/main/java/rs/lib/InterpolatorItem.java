package rs.lib;

/**
 * A keyframe of an Interpolator, as InterpolatorPoint.
 */
public class InterpolatorItem extends InterpolatorPoint {
	/**
	 * The Interpolator reads only x and value, so this acts exactly like InterpolatorPoint.
	 */
	public InterpolatorItem(float x, Object value) {
		super(x, value);
	}
}
