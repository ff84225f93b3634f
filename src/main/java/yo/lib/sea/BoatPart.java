/*
 * Actor for a boat sprite whose horizontal speed is 20 times a speed factor, flipped horizontally
 * when that speed is negative.
 */
package yo.lib.sea;

import rs.lib.action.Actor;
import rs.lib.render.DisplayObject;

public class BoatPart extends Actor {
	private float speedFactor = 1;

	public BoatPart(DisplayObject dob) {
		super(dob);
		name = "boat";
	}

	public void setSpeedFactor(float f) {
		if (speedFactor != f) {
			speedFactor = f;
			updateSpeed();
		}
	}

	private void updateSpeed() {
		xSpeed = speedFactor * 20;
		setFlipX(xSpeed < 0);
	}

}
