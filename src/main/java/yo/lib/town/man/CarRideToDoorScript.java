/*
 * Stages a man arriving by car and walking in through a doorway (HOME), or walking out of a
 * doorway and leaving by car (AWAY), as a Script driven by doTick. A car is taken from the
 * street's car factory and sent to the doorway as its point of interest. Its onPoiStop event and
 * the finish signal of a DoorwayScript sub-script move the state through IDLE, BOARDING, CABIN and
 * CAR_WAIT_TO_START. In AWAY mode both events must arrive, in either order, before boarding
 * starts. The script finishes when the car's takeoff delay runs out after the man has gone, and it
 * is cancelled if the street life detaches.
 */
package yo.lib.town.man;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;

import yo.lib.town.car.Car;
import yo.lib.town.street.DoorwayLocation;
import yo.lib.town.street.StreetLife;
import yo.lib.town.street.StreetLocation;

public class CarRideToDoorScript extends Script {
	public static final int HOME = 1; // the man leaves the car and enters the door
	public static final int AWAY = 2; // the man exits the door and rides away

	public static final int IDLE = 1;
	public static final int BOARDING = 2;
	public static final int CABIN = 3;
	public static final int CAR_WAIT_TO_START = 4;

	/**
	 * Selects the HOME or AWAY branch in doStart, startDoorwayScript and both event listeners.
	 */
	private int myWhere = HOME;
	/**
	 * One of IDLE, BOARDING, CABIN or CAR_WAIT_TO_START; stays 0 until doStart sets IDLE.
	 */
	private int myState = 0;

	/**
	 * AWAY only: the two flags are set by onDoorwayFinish and onCarPoiStop, and boarding starts
	 * when the second of them becomes true.
	 */
	private boolean myIsManReadyForBoarding = false;
	private boolean myIsCarReadyForBoarding = false;

	private float myManExitDelayMs; // for away
	private float myCarSpawnDelayMs; // for away
	/**
	 * Countdown in ms before tryDoorway retries a busy doorway; it only counts down while IDLE.
	 */
	private float myNextDoorwayTryDelayMs;
	/**
	 * Ms left in CAR_WAIT_TO_START before the car restarts and the script finishes.
	 */
	private float myCarTakeoffDelay;

	/**
	 * Boarding endpoints: point 1 is the doorway side and point 2 the car side; doTick blends Y
	 * and scale between them by the man's Z.
	 */
	private float myBoardingZ1;
	private float myBoardingY1;
	private float myBoardingScale1;
	private float myBoardingZ2;
	private float myBoardingScale2;
	private float myBoardingY2;
	
	private Man myMan;
	private DoorwayLocation myDoorway;
	private StreetLife myStreetLife;
	private DoorwayScript myDoorwayScript;
	private Car myCar;

	public CarRideToDoorScript(Man man, DoorwayLocation doorway, int where) {
		myMan = man;
		myDoorway = doorway;
		myWhere = where;
		myStreetLife = man.getStreetLife();
	}

	@Override
	protected void doStart() {
		myStreetLife.onDetach.add(onStreetLifeDetach);

		float scale = myMan.getLandscape().getVectorScale();
		myState = IDLE;

		myBoardingY1 = 0;
		// Car-side values: at the car the man is drawn 20 vector units up and at 70% of his size.
		myBoardingY2 = 20f * scale;
		myBoardingScale2 = 0.7f * myMan.getScale();

		if (myWhere == HOME) {
			// HOME sends the car at once; AWAY starts two random countdowns of under 1000 ms each,
			// which the IDLE ticks consume.
			spawnCar();
		} else {
			myManExitDelayMs = (float) (1.0 * Math.random() * 1000.0);
			myCarSpawnDelayMs = (float) (1.0 * Math.random() * 1000.0);
		}

	}

	@Override
	protected void doFinish() {
		myStreetLife.onDetach.remove(onStreetLifeDetach);

		// Only the listener and the reference are dropped; the car itself is not disposed here.
		if (myCar != null) {
			myCar.onPoiStop.remove(onCarPoiStop);
			myCar = null;
		}

		// The man is still held only if the script ends before onDoorwayFinish (HOME) or
		// handleCabinEnter (AWAY) released him, so he is detached and disposed here.
		if (myMan != null) {
			if (myMan.getStreetLife().isChild(myMan)) myMan.getStreetLife().removeActor(myMan);
			myMan.dispose();
			myMan = null;
		}
	}

	private void tryDoorway() {
		// A busy doorway is retried after 5000 ms through the IDLE countdown in doTick.
		if (!myDoorway.isBusy()) startDoorwayScript();
		else myNextDoorwayTryDelayMs = 1000f * 5f;
	}

	private void startDoorwayScript() {
		DoorwayScript doorwayScript = new DoorwayScript(myMan, myDoorway);
		myDoorwayScript = doorwayScript;

		// HOME walks in (direction 3) from where the man stands; AWAY selects the doorway
		// location, faces direction 4 and ends the exit walk at the road's z1 minus 1.
		if (myWhere == HOME) {
			myMan.setDirection(3);
			doorwayScript.z2 = myMan.getZ();
			doorwayScript.onFinishSignal.add(onDoorwayFinish);
			runSubScript(doorwayScript);
		} else {
			myMan.selectStreetLocation(myDoorway);
			myMan.setDirection(4);
			doorwayScript.z2 = myDoorway.road.z1 - 1f;
			doorwayScript.onFinishSignal.add(onDoorwayFinish);
			runSubScript(doorwayScript);
		}
	}

	private void validateBoarding() {
		boolean isValid = myIsManReadyForBoarding && myIsCarReadyForBoarding;
		if (isValid) startAwayBoarding();
	}

	private void startHomeBoarding() {
		myState = BOARDING;

		// Scale1 is read before setScale below, so the walk toward the doorway ends at the man's
		// normal size.
		myBoardingScale1 = myMan.getScale();
		myBoardingZ1 = myDoorway.road.z1 - 1f;
		myBoardingZ2 = myCar.getZ() + 0.1f;

		// The man starts at the car (Z2, Y2, Scale2) facing direction 3 with the back armature
		// walking, and doTick moves him until Z reaches Z1.
		myMan.updateZSpeed();
		myMan.setX(myDoorway.x);
		myMan.setZ(myBoardingZ2);
		myMan.setY(myBoardingY2);
		myMan.setScale(myBoardingScale2);
		myMan.setDirection(3);

		myMan.getBody().selectArmature("Back");
		myMan.getBody().setAnimationName("walk");
		myMan.getBody().startAnimation();
		myMan.getBody().setPlay(true);

		if (!myMan.getStreetLife().isChild(myMan)) myMan.getStreetLife().addActor(myMan);
	}

	private void startAwayBoarding() {
		myState = BOARDING;

		// The walk starts where the exit walk ended (Z1) and ends just past the car's Z, with Y
		// and scale moving toward the car-side values set in doStart.
		myBoardingZ1 = myMan.getZ();
		myBoardingZ2 = myCar.getZ() + 0.1f;

		myMan.getBody().setAnimationName("walk");
		myMan.getBody().startAnimation();
		myMan.getBody().setPlay(true);

		myMan.setBigThreat(true);

		myBoardingScale1 = myMan.getScale();
	}

	private void spawnCar() {
		Car car = myMan.getStreetLife().getCarsController().getFactory().randomise();
		myCar = car;

		StreetLocation loc = new StreetLocation();
		// The car starts on the first lane of the doorway's car street with anchor 1, and it fires
		// onPoiStop when it stops at the doorway.
		loc.lane = myDoorway.carStreet.lanes[0];
		loc.anchor = 1;

		car.setStreetLocation(loc);
		car.setPoi(myDoorway);
		car.onPoiStop.add(onCarPoiStop);
		car.start();
	}

	@Override
	protected void doTick(float dt) {

		if (myState == IDLE) {

			// Each countdown fires its action once, on the tick that takes it to zero or below.
			if (myManExitDelayMs > 0) {
				myManExitDelayMs -= dt;
				if (myManExitDelayMs <= 0) {
					tryDoorway();
				}
			}

			if (myCarSpawnDelayMs > 0) {
				myCarSpawnDelayMs -= dt;
				if (myCarSpawnDelayMs <= 0) spawnCar();
			}

			if (myNextDoorwayTryDelayMs > 0) {
				myNextDoorwayTryDelayMs -= dt;
				if (myNextDoorwayTryDelayMs <= 0) {
					tryDoorway();
				}
			}

		} else {
			if (myState == BOARDING) {
				// The new Z is computed from the speed, but r below uses the Z from before this
				// step.
				float zSpeed = myMan.zSpeed;
				float z = myMan.getZ() + zSpeed * dt;

				if (myMan.getDirection() == 3) {
					// Direction 3 has reached the doorway side: the state goes back to IDLE and
					// the door is tried, which may start the 5000 ms retry.
					if (z >= myBoardingZ1) {
						z = myBoardingZ1;
						myState = IDLE;
						tryDoorway();
					}

				} else if (myMan.getDirection() == 4) {
					// Direction 4 reaching the car's Z ends boarding, and the return skips the
					// interpolation below.
					if (z <= myBoardingZ2) {
						z = myBoardingZ2;
						myState = CABIN; // man gets in car
						myMan.getBody().stopAnimation();
						handleCabinEnter();
						return;
					}
				}

				// Linear blend by Z: with Z1 = 10, Z2 = 30 and the man at Z 20, r = 0.5, so Y is
				// half of Y2 and the scale lies midway between Scale1 and Scale2.
				float r = (myMan.getZ() - myBoardingZ1) / (myBoardingZ2 - myBoardingZ1);
				float y = myBoardingY1 + (myBoardingY2 - myBoardingY1) * r;
				myMan.setY(y);
				float sx = myBoardingScale1 + r * (myBoardingScale2 - myBoardingScale1);
				myMan.setScale(sx);

				myMan.setZ(z);
			}

			if (myState == CAR_WAIT_TO_START) {
				myCarTakeoffDelay -= dt;
				if (myCarTakeoffDelay <= 0) {
					myState = IDLE;
					// The car may have been disposed in the meantime; finish runs either way.
					if (!myCar.isDisposed()) {
						myCar.start();
					}
					finish();
				}
			}
		}
	}

	private void handleCabinEnter() {
		// Precondition: the man must be a child of the street life; he is then removed, disposed
		// and released.
		if (!myMan.getStreetLife().isChild(myMan)) throw (new RuntimeException("Man doesn't belong to StreetLife"));

		myMan.getStreetLife().removeActor(myMan);
		myMan.dispose();
		myMan = null;

		myState = CAR_WAIT_TO_START;
		myCarTakeoffDelay = randomiseCarTakeoffDelay();
	}

	private float randomiseCarTakeoffDelay() {
		// 500 ms plus up to 2000 ms: a random value of 0.25 gives 500 + 500 = 1000 ms.
		return (float) ((0.5 + 2.0 * Math.random()) * 1000.0);
	}

	private EventListener onStreetLifeDetach = new EventListener() {
		@Override
		public void onEvent(Event event) {
			cancel();
		}
	};

	private EventListener onDoorwayFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			DoorwayScript script = myDoorwayScript;
			myDoorwayScript = null;

			// A cancelled doorway script leaves the state untouched.
			if (script.isCancelled()) return;

			if (myWhere == HOME) {
				myState = CAR_WAIT_TO_START;
				myCarTakeoffDelay = randomiseCarTakeoffDelay();
				// Clearing myMan keeps doFinish from removing or disposing the man.
				myMan = null;
			} else {
				myIsManReadyForBoarding = true;
				validateBoarding();
			}

		}
	};

	private EventListener onCarPoiStop = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// HOME boards at once; AWAY also waits for the man to be ready.
			if (myWhere == HOME) startHomeBoarding();
			else {
				myIsCarReadyForBoarding = true;
				validateBoarding();
			}
		}
	};
}
