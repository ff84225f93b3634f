package rs.lib;

/**
 * A point of a PiecewiseCurve.
 */
public class CurvePoint extends InterpolatorPoint {
	/**
	 * y is boxed as a Float, so a curve always interpolates as floats.
	 */
	public CurvePoint(float x, float y) {
		super(x, y);
	}
}
