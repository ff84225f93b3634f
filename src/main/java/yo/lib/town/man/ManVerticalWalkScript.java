/*
 * Walks a man along z toward a target z at his zSpeed, moving x linearly from his start x to a
 * target x at the same time. Starting the script picks the Back or Front armature and listens for
 * its loopComplete event. Arrival is checked either on every tick or at the end of each animation
 * loop, depending on checkTargetOnTick. setTargetZ must be called before the walk runs.
 */
package yo.lib.town.man;

import dragonBones.Armature;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

public class ManVerticalWalkScript extends ManScript {
	private Armature myArmature;

	public ManVerticalWalkScript(Man man) {
		super(man);
	}

	public boolean checkTargetOnTick = false;
	private EventListener onLoopComplete = new EventListener() {

		@Override
		public void onEvent(Event event) {
			// controlPoint runs at every loop end, even after the script has finished; the running
			// check keeps onStep from acting on a stopped walk.
			myMan.controlPoint();
			if(!myIsRunning) return;
			onStep();
			if (!myIsRunning)
				return;
		}
	};
	private float myStartZ = Float.NaN;
	private float myTargetZ = Float.NaN;
	private float myStartX = Float.NaN;
	private float myTargetX = Float.NaN;


	@Override
	protected void doStart() {
		// Direction 3 selects the "Back" skin; every other direction, including 4, selects
		// "Front".
		boolean isBack = myMan.getDirection() == 3;
		String skinName = isBack ? "Back" : "Front";
		myMan.setPreviousMan(null);
		myMan.getBody().setAnimationName("walk");
		myArmature = myMan.getBody().selectArmature(skinName);
		myStartX = myMan.getX();
		// If no target x was set, the target equals the start x, so x stays constant and the walk
		// is purely along z.
		if (Float.isNaN(myTargetX)) {
			myTargetX = myStartX;
		}
		myStartZ = myMan.getZ();
		myMan.getBody().startAnimation();
		myMan.getBody().setPlay(myIsPlay);
		myArmature.addEventListener("loopComplete", onLoopComplete);
	}

	@Override
	protected void doFinish() {
		if (!myIsCancelled) {
			myArmature.removeEventListener("loopComplete", onLoopComplete);
		}
	}

	private void onStep() {
		if (!checkTargetOnTick) {
			checkTargetZ();
		}
	}

	private void checkTargetZ() {
		if (Float.isNaN(myTargetZ)) {
			Log2.log("myTargetZ is Float.NaN");
			return;
		}
		// Direction 4 counts as walking toward smaller z, and any other direction toward larger z.
		// Snapping z to the target absorbs the overshoot: for example, with target 10 and z at 9.7
		// in direction 4, z becomes 10 and the walk finishes.
		if (myMan.getDirection() == 4) {
			if (myMan.getZ() < myTargetZ) {
				myMan.setZ(myTargetZ);
				finish();
				return;
			}
		} else {
			if (myMan.getZ() > myTargetZ) {
				myMan.setZ(myTargetZ);
				finish();
				return;
			}
		}
	}

	@Override
	protected void doTick(float dt) {
		myMan.setZ(myMan.getZ() + myMan.zSpeed * dt);
		// k is the fraction of the z distance covered so far. For example, with start z 0, target
		// z 20, start x 5 and target x 15, reaching z 10 gives k = 0.5 and x = 10.
		float k = (myMan.getZ() - myStartZ) / (myTargetZ - myStartZ);
		myMan.setX(myStartX + k * (myTargetX - myStartX));
		if (checkTargetOnTick) {
			checkTargetZ();
		}
	}

	@Override
	protected void doPlay(boolean value) {
		myMan.getBody().setPlay(value);
	}

	public void setTargetZ(float value) {
		myTargetZ = value;
	}

	public void setTargetX(float value) {
		myTargetX = value;
	}

}
