package rs.lib.geom;

import rs.lib.render.Point2;

/**
 * A two dimensional line segment defined by a start and an end point.
 * 
 */
public class Line {
	public Point2 start, end;

	/**
	 * Initializes a new line with the given points.
	 * 
	 * @param startX  the x coordinate of the start point
	 * @param startY  the y coordinate of the start point
	 * @param endX    the x coordinate of the end point
	 * @param endY    the y coordinate of the end point
	 */
	public Line(float startX, float startY, float endX, float endY) {

		// NaN coordinates become 0, so the line starts out with finite points; the setters do not
		// do this.
		if (Float.isNaN(startX)) {
			startX = 0;
		}
		if (Float.isNaN(startY)) {
			startY = 0;
		}
		if (Float.isNaN(endX)) {
			endX = 0;
		}
		if (Float.isNaN(endY)) {
			endY = 0;
		}

		start = new Point2(startX, startY);
		end = new Point2(endX, endY);
	}

	/**
	 * Sets the start point of the line.
	 * 
	 * @param  x  the x coordinate value
	 * @param  y  the y coordinate value
	 */
	public void setStart(float x, float y) {
		start.x = x;
		start.y = y;
	}

	/**
	 * Sets the end point of the line.
	 * 
	 * @param  x  the x coordinate value
	 * @param  y  the y coordinate value
	 */
	public void setEnd(float x, float y) {
		end.x = x;
		end.y = y;
	}

	/**
	 * Gets the difference between the end and the start point on the x axis.
	 * 
	 * @return the delta x value
	 */
	public float getDeltaX() {
		return end.x - start.x;
	}

	/**
	 * Gets the difference between the end point and the start point on the y axis.
	 * 
	 * @return the delta y value
	 */
	public float getDeltaY() {
		return end.y - start.y;
	}

	/**
	 * Gets the length of the line.
	 * 
	 * @return the line length
	 */
	public float getLength() {
		float x = getDeltaX();
		float y = getDeltaY();
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Gets the angle the line forms from the start point to the end point.
	 * 
	 * @return 	the angle value, in degrees, between -180 and 180
	 */
	public float getAngle() {
		float x = getDeltaX();
		float y = getDeltaY();
		// For a zero-length line l is 0, both arguments become NaN, and the angle is NaN.
		float l = getLength();
		return (float) (Math.atan2(y / l, x / l) * 180 / Math.PI);
	}

	/**
	 * Returns a string representation of the line.
	 * 
	 * @return 	the line represented as a string
	 */
	@Override
	public String toString() {
		return "start=" + start + ", end=" + end;
	}
}
