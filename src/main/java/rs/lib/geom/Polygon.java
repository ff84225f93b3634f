/*
 * Wraps a flat array of x,y coordinate pairs, builds an integer rectangle around them once on
 * first request, and hands point tests to the even-odd crossing test in PointInPolygon.
 */
package rs.lib.geom;

import rs.lib.render.IntRect;

public class Polygon {

	public double[] points;
	private IntRect bounds = null;

	public Polygon(double[] points) {
		this.points = points;
	}

	public IntRect getBounds() {
		// The rectangle is computed only on the first call; a trailing unpaired value is ignored,
		// and an array with no pairs leaves bounds null.
		if (bounds == null) {
			int count = (int) (points.length / 2.0f);
			for (int i = 0; i < count; i++) {
				double x = points[i * 2];
				double y = points[i * 2 + 1];
				if (bounds == null) {
					bounds = new IntRect((float) x, (float) y, 0, 0);
				} else {
					// Moving the left edge widens by the shift so the right edge stays put, e.g.
					// x=10, width=5 then point x=4 gives x=4, width=11.
					if (x < bounds.x) {
						bounds.width += (bounds.x - x);
						bounds.x = (float) x;
					}
					if (y < bounds.y) {
						bounds.height += (bounds.y - y);
						bounds.y = (float) y;
					}
					if (x > bounds.x + bounds.width) {
						bounds.width = (float) (x - bounds.x);
					}
					if (y > bounds.y + bounds.height) {
						bounds.height = (float) (y - bounds.y);
					}

				}

			}
		}

		return bounds;
	}

	public boolean contains(double x, double y) {
		return PointInPolygon.contains(x, y, points);
	}
}
