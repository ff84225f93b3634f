/*
 * Drives a man riding a Bike: on each tick it moves him by his xSpeed and turns the bike's crank
 * clip by Bike.shatunRotationSpeed. At start there is an 80% chance, given a positive speed, of a
 * timer that flips between pedalling and coasting at random intervals. The body animation plays
 * only while the script plays and the man pedals. When setTargetX has been given a value, the ride
 * stops on that x and finishes, and an uncancelled finish tells the man he has exited.
 */
package yo.lib.town.bike;

import rs.lib.render.DisplayObject;
import rs.lib.util.RandomUtil;

import yo.lib.town.man.Man;
import yo.lib.town.man.ManBody;
import yo.lib.town.man.ManScript;

public class BikeRideScript extends ManScript {
	
	private DisplayObject myShatun;
	/**
	 * NaN means no target, so the ride never finishes by position.
	 */
	private float myTargetX = Float.NaN;
	private float myShatunRotationSpeed = 1f;
	/**
	 * -1 disables the pedal/coast timer; otherwise it counts down in deltaTime units.
	 */
	private float myCycleTimer = -1;
	private boolean myIsCycling = true;
	private Bike myBike;

	public BikeRideScript(Man man, Bike bike) {
		super(man);
		myBike = bike;
	}

	@Override
	protected void doStart() {
		myShatun = myBike.getMc().getChildByName("shatun");
		((ManBody)myMan.getBody()).startAnimation();
		updateBodyPlay();
		// The speed test compares against 0, so it is simply a check for positive speed.
		if (Math.random() < 0.8 && myMan.getSpeed() > 0 * myMan.vectorScale * myMan.getScale()) scheduleCycleTimer();
	}
	
	@Override
	protected void doFinish() {
		if (!myIsCancelled) myMan.exited();
	}
	
	@Override
	protected void doTick(float deltaTime) {
		myCreature.setX(myCreature.getX() + myCreature.xSpeed * deltaTime);
		
		if (myIsCycling) myShatun.setRotation(myShatun.getRotation() + myBike.shatunRotationSpeed * deltaTime);
		if (myCycleTimer != -1) {
			myCycleTimer -= deltaTime;
			if (myCycleTimer < 0) {
				ManBody body = (ManBody)myMan.getBody();
				myIsCycling = !myIsCycling;
				updateBodyPlay();
				scheduleCycleTimer();
			}
		}
		// For direction 1 the script finishes once x reaches the target from above, and otherwise
		// once it reaches it from below. x is snapped onto the target.
		if (!Float.isNaN(myTargetX)) {
			if (myCreature.getDirection() == 1) {
				if (myCreature.getX() >= myTargetX) return;
			} else if (myCreature.getX() <= myTargetX) return;
			
			myCreature.setX(myTargetX);
			finish();
		}
	}

	private void scheduleCycleTimer() {
		// Both states draw the next interval as 1000 times RandomUtil.randomInRange(2, 8).
		if (myIsCycling) myCycleTimer = 1000 * RandomUtil.randomInRange(2, 8);
		else myCycleTimer = 1000 * RandomUtil.randomInRange(2, 8);
	}

	@Override
	protected void doPlay(boolean value) {
		if (!myCreature.isDisposed()) updateBodyPlay();
	}
	
	private void updateBodyPlay() {
		// Freezing the body while coasting keeps the legs still as the man rolls on.
		myCreature.getBody().setPlay(myIsPlay && myIsCycling);
	}

	public void setTargetX(float x) {
		myTargetX = x;
	}
}
