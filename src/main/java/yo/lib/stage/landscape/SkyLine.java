/*
 * Tests whether a point lies past a polyline, taken as consecutive segments in array order.
 */
package yo.lib.stage.landscape;

import rs.lib.render.Point2;

public class SkyLine {
	private Point2[] myPoints = null;

	public SkyLine(Point2[] points) {
		myPoints = points;
	}

	public boolean isCovered(Point2 i_point) {
		int n = myPoints.length;
		Point2 prev = null;
		for (int i = 0; i < n; i++) {
			Point2 current = myPoints[i];
			// Interpolates the line at the point's x, e.g. segment (0,10)-(10,20) at x 5 gives 15,
			// so y 16 counts as covered.
			if (prev != null && i_point.x >= prev.x && i_point.x <= current.x) {
				float y = prev.y + (i_point.x - prev.x) * (current.y - prev.y) / (current.x - prev.x);
				if (i_point.y > y) {
					return true;
				}
			}
			prev = current;
		}
		return false;
	}
}
