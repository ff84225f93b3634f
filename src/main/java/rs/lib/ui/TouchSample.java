/*
 * One touch reading: its time and position, and the change in position and time from the reading
 * before.
 */
package rs.lib.ui;

import rs.lib.render.Point2;

public class TouchSample {
	public Point2 position;
	public long time;
	public float deltaPosition = 0;
	public float deltaTime = 0;

	public TouchSample(long time, Point2 position) {
		this.time = time;
		this.position = position;
	}
}
