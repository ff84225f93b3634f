package rs.lib;

/**
 * A curve through points sorted by x, linear between them.
 */
public class PiecewiseCurve extends FloatInterpolator {
	/**
	 * The points are not sorted here; they must already run by ascending x.
	 */
	public PiecewiseCurve(CurvePoint[] points) {
		super(points);
	}
}
