package rs.lib;

/**
 * A keyframe of an Interpolator: the value that stands at the position x.
 */
public class InterpolatorPoint {
	public float x;
	/**
	 * The Interpolator constructor may replace this value with a Float.
	 */
	public Object value;

	public InterpolatorPoint(float x, Object value) {
		this.x = x;
		this.value = value;
	}

	@Override
	public String toString() {
		return "x=" + x + ", value=" + value;
	}
}
