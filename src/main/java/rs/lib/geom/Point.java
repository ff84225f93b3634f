package rs.lib.geom;

import rs.lib.render.Point2;

/**
 * A mutable 2D point, as Point2.
 */
public class Point extends Point2 {
	/**
	 * Starts at the origin, as Point2 leaves both coordinates at zero.
	 */
	public Point() {
	}

	public Point(float x, float y) {
		super(x, y);
	}
}
