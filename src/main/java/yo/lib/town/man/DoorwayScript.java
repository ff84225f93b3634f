/*
 * Moves a man through a house door in one of two directions, chosen by his facing when the script
 * starts. Direction 3 walks up to the door and goes in; direction 4 appears inside and walks out.
 * Both walks run as ManVerticalWalkScript sub-scripts whose finish signal advances the state,
 * while doTick times the entering and idle-exit pauses. The doorway is marked busy while the
 * script runs, and the man is moved between the street life's display list and the door's.
 */
package yo.lib.town.man;

import dragonBones.Armature;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.Point2;
import rs.lib.ui3.DisplayUtil;

import yo.lib.town.house.Door;
import yo.lib.town.street.DoorwayLocation;

public class DoorwayScript extends ManScript {

	public static final int WALK = 2;
	public static final int ENTERING = 3;
	public static final int ENTERED = 4;
	public static final int IDLE_EXIT = 5;
	public static final int EXITED = 6;
	/**
	 * Target Z for the exit walk, which the caller sets before start; z1 is computed in doStart
	 * for the walk in.
	 */
	public float z2 = Float.NaN;
	public float z1 = Float.NaN;
	private int myState = 0;
	private float myEnteringTimer = 0;
	private float myExitingTimer = 0;
	private DoorwayLocation myDoorway;
	private Door myDoor;
	private ManVerticalWalkScript myWalkScript;
	private Armature myArmature;
	private Point2 myTempPoint = new Point2();

	public DoorwayScript(Man man, DoorwayLocation doorway) {
		super(man);
		myDoorway = doorway;
		myDoor = myDoorway.door;
	}

	@Override
	protected void doStart() {

		if (myDoorway.isBusy() && myMan.getDirection() == 3) Log2.error("DoorwayScript.doStart(), the door is busy");

		// Without an attached door, the script throws when Log2.debug is set; otherwise it logs
		// and returns with the state still 0, so its ticks do nothing.
		if (!myDoor.isAttached()) {
			String msg = "door is not attached, man.disposed=" + myMan.isDisposed() + ", house.attached=" + myDoor.getHouse().isAttached();
			if (Log2.debug) throw new RuntimeException(msg);
			Log2.severe(msg);
			return;
		}

		myDoorway.setBusy(true);
		myMan.setBigThreat(true);
		myDoor.setOpened(true);
		myMan.getBody().setAnimationName("walk");
		if (myMan.getDirection() == 3) {
			myMan.setOutside(true);
			// The door's entry screen Y is converted to Z; the walk keeps the man's X and stops at
			// that Z.
			z1 = myMan.getProjector().screenYToZ(myDoor.enterScreenPoint.y);
			ManVerticalWalkScript walkScript = new ManVerticalWalkScript(myMan);
			myWalkScript = walkScript;
			walkScript.checkTargetOnTick = true;
			walkScript.setTargetX(myMan.getX());
			walkScript.setTargetZ(myMan.getProjector().screenYToZ(myDoor.enterScreenPoint.y));
			myState = WALK;
			walkScript.onFinishSignal.add(onWalkFinish);
			runSubScript(walkScript);
		}

		if (myMan.getDirection() == 4) {
			myArmature = myMan.getBody().selectArmature("Front");

			myExitingTimer = 0;
			myState = IDLE_EXIT;
			myMan.setOutside(false);
			myMan.getBody().stopAnimation();
			myMan.getBody().setPlay(false);
		}

		myMan.updateZSpeed();
	}

	@Override
	protected void doFinish() {

		if (!myDoorway.isBusy()) Log2.error("DoorwayScript.doStart(), the door is NOT busy");

		// A cancelled script leaves the doorway busy and the door as it is.
		if (!myIsCancelled) {
			myDoorway.setBusy(false);
			myMan.setBigThreat(false);
			// The door is closed here only if the man has already been disposed.
			if (myDoor.isOpened() && myMan.isDisposed()) myDoor.setOpened(false);

			if (myState == ENTERED) myMan.exited();
		}
	}

	@Override
	protected void doTick(float dt) {

		if (myDoor.isDisposed()) {
			Log2.error("DoorwayScript.doTick(), the door is already disposed");
			return;
		}

		if (myState == ENTERING) {
			myEnteringTimer += dt;
			// The man stays ENTERING for just over 2000 ms of ticks after the walk in, then is
			// taken out of the door's display and the script finishes.
			if (myEnteringTimer > 2000) {
				myState = ENTERED;
				myDoor.removeActor(myMan);
				finish();
			}

		}

		if (myState == IDLE_EXIT) {
			myExitingTimer += dt;
			// The man waits just over 100 ms inside before stepping out.
			if (myExitingTimer > 100) {
				myState = WALK;
				myMan.setOutside(true);

				// Maps the man's position from his display parent into the street content
				// container, so he keeps his on-screen spot after reparenting; Y is then reset to
				// 0 and Z is derived from the screen Y.
				Point2 point = myTempPoint;
				point.x = myMan.getX();
				point.y = myMan.getY();
				point = DisplayUtil.localToGlobal(myMan.parent, point);
				point = DisplayUtil.globalToLocal(myMan.getStreetLife().getContentContainer(), point);
				myDoor.removeActor(myMan);

				myMan.getStreetLife().addActor(myMan);
				myMan.setScreenX(point.x);
				myMan.setY(0);
				myMan.setZ(myMan.getProjector().screenYToZ(point.y));
				myMan.setDirection(4);
				ManVerticalWalkScript walkScript = new ManVerticalWalkScript(myMan);
				myWalkScript = walkScript;
				walkScript.checkTargetOnTick = true;
				walkScript.setTargetX(myMan.getX());
				walkScript.setTargetZ(z2);
				walkScript.onFinishSignal.add(onWalkFinish);
				runSubScript(walkScript);
			}
		}

	}

	@Override
	protected void doPlay(boolean b) {
		// The body animates only while walking or entering, never while idle inside.
		if (!myMan.isDisposed()) myMan.getBody().setPlay(b && (myState == WALK || myState == ENTERING));
	}

	public int getState() {
		return myState;
	}

	public Door getDoor() {
		return myDoor;
	}


	private EventListener onWalkFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Removed first, so the listener fires once for each walk.
			myWalkScript.onFinishSignal.remove(onWalkFinish);

			if (myWalkScript.isCancelled()) return;

			if (myMan.getDirection() == 3) {
				// Z is set 2 past the door's Z, and myTempPoint is mapped from the actor's space
				// into the door clip so the man can be drawn inside the door.
				myMan.setZ(z1 + 2);
				myState = ENTERING;
				myMan.setOutside(false);
				myEnteringTimer = 0;

				Point2 p = myTempPoint;
				p = DisplayUtil.localToGlobal(getActor(), p);
				p = DisplayUtil.globalToLocal(myDoor.getCurrentMc(), p);
				getActor().setDobX(p.x);
				getActor().setDobY(p.y);

				if (myMan.getStreetLife().isChild(myMan)) myMan.getStreetLife().removeActor(myMan);
				myDoor.addActor(myMan);
				myDoor.setOpened(false);
			} else {
				myMan.setZ(z2);
				myState = EXITED;
				myMan.getBody().stopAnimation();
				myMan.setOutside(true);
				myDoor.setOpened(false);
				finish();
			}
		}
	};

}
