/*
 * Base for two-wheelers carrying an optional driver and passenger as child objects placed at seat
 * points that subclasses must set. While RUN, each tick eases speed toward the preferred speed and
 * moves. The bike owns its riders: replacing or disposing one disposes the old one.
 */
package yo.lib.town.motorbike;

import rs.lib.render.MotionEventWrapper;
import rs.lib.render.Point2;
import rs.lib.util.RandomUtil;

import yo.lib.town.Vehicle;
import yo.lib.town.car.CarColor;
import yo.lib.town.man.Man;
import yo.lib.town.street.StreetLife;

public class Motorbike extends Vehicle {

	private int myTapCount = 0;
	
	private Man myDriver;
	protected Point2 myDriverSitPoint;
	private Man myPassenger;
	protected Point2 myPassengerSitPoint;
	
	public Motorbike(StreetLife streetLife, String symbolName) {
		super(streetLife, symbolName, 0.35f);
	}

	@Override
	public void doDispose() {
		if (myDriver != null) {
			myDriver.dispose();
			myDriver = null;
		}
		if (myPassenger != null) {
			myPassenger.dispose();
			myPassenger = null;
		}
		super.doDispose();
	}

	@Override
	public void randomise()	{
		super.randomise();
		// A colour is picked only when none was set (-1).
		if (myColor == -1) myColor = RandomUtil.randomElement(CarColor.BUG);
	}
	
	@Override
	public void tick(float dt) {
		super.tick(dt);
		switch (myState) {
		case RUN:
			tickSpeed(dt, myPreferredSpeed, myPreferredAcceleration);
			tickMotion(dt);
			break;
		}
	}

	/**
	 * Needs myDriverSitPoint from the subclass; passing the current driver again does nothing.
	 */
	public void selectDriver(Man rider) {
		if (myDriver != rider) {
			if (myDriver != null) myDriver.dispose();
			myDriver = rider;
			myDriver.setX(myDriverSitPoint.x);
			myDriver.setY(myDriverSitPoint.y);
			addChild(myDriver);
		}
	}
	
	public void selectPassenger(Man passenger) {
		if (myPassenger != passenger) {
			if (myPassenger != null) myPassenger.dispose();
			myPassenger = passenger;
			myPassenger.setX(myPassengerSitPoint.x);
			myPassenger.setY(myPassengerSitPoint.y);
			addChild(myPassenger);
		}
	}

	@Override
	protected void onTap(MotionEventWrapper e) {
		super.onTap(e);
		// Taps cycle halve, halve, quadruple from the current speed: 0.1 gives 0.05, then 0.025 if
		// reached, then 0.1.
		float speed = xSpeed;
		if (myTapCount % 3 == 0) speed /= 2;
		if (myTapCount % 3 == 1) speed /= 2;
		if (myTapCount % 3 == 2) speed *= 4;
		myPreferredSpeed = speed;
		myTapCount++;
	}

}
