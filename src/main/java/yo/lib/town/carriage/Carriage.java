/*
 * A horse-drawn carriage vehicle for the street scene that uses the cute colour and honk sets,
 * starts its two wheels at random angles, moves only while in the RUN state, and answers taps with
 * one of several numbered sound clips.
 */
package yo.lib.town.carriage;

import rs.lib.render.MotionEventWrapper;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

import yo.lib.town.Vehicle;
import yo.lib.town.car.CarColor;
import yo.lib.town.car.CarSound;
import yo.lib.town.street.StreetLife;

public class Carriage extends Vehicle {
	private int myTapCount = 0;
	
	public Carriage(StreetLife sl) {
		super(sl, "CarriageSymbol", 0.35f);
		setIdentityWidth(85);
		setWheelRadius(11.975f);
		setColor(RandomUtil.randomElement(CarColor.CUTE));
		honkSoundNames = CarSound.CUTE;
	}
	
	@Override
	public void doDispose() {
		super.doDispose();
	}

	@Override
	protected void doInitVehicle() {
		super.doInitVehicle();
		// Math.random() * 360 * PI / 180 is a random angle in radians in [0, 2π), so the two
		// wheels start out of step with each other.
		myWheel1.setRotation((float)(Math.random() * 360 * Math.PI / 180));
		myWheel2.setRotation((float)(Math.random() * 360 * Math.PI / 180));
	}

	@Override
	public void tick(float dt) {
		super.tick(dt);
		switch (myState) {
			case RUN:
				// Motion is advanced only in RUN; any other state leaves the carriage where it is.
				tickMotion(dt);
				break;
		}
	}

	@Override
	public void randomise() {
		super.randomise();
	}
	
	@Override
	protected void onTap(MotionEventWrapper event) {
		super.onTap(event);
		myTapCount++;
	}

	@Override
	protected void doTapSound() {
		// The clip name is "baby-" followed by a number from RandomUtil.randomInt(1, 10),
		// formatted by StringUtil.twoDigits.
		startSound("baby" + "-" + StringUtil.twoDigits(RandomUtil.randomInt(1, 10)));
	}

	
}
