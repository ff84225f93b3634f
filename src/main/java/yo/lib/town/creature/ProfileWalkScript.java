/*
 * Walks a creature in profile along x. Each tick moves it by xSpeed times dt and eases its speed
 * toward targetSpeed. An optional target x ends the walk; it is checked once per walk animation
 * loop, or on every tick when checkTargetOnTick is set.
 */
package yo.lib.town.creature;

import dragonBones.Armature;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

public class ProfileWalkScript extends CreatureScript {
	public boolean checkTargetOnTick = false;
	private float myTargetX = Float.NaN;
	private Armature myArmature;
	
	public ProfileWalkScript(Creature object) {
		super(object);
	}

	protected void doStart() {
		myCreature.getBody().setAnimationName(ArmatureBody.WALK_ANIMATION);
		myArmature = myCreature.getBody().selectArmature(ArmatureBody.PROFILE);
		if (!Float.isNaN(myTargetX)) {
			// Direction 2 is chosen for a target to the right (larger x), and 1 otherwise.
			myCreature.setDirection(myTargetX > myCreature.getX() ? 2 : 1);
		}
		
		myCreature.updateXSpeed();
		myCreature.getBody().startAnimation();
		myCreature.getBody().setPlay(isPlay());
		myArmature.addEventListener("loopComplete", onLoopComplete);
	}
	
	@Override
	protected void doFinish() {
		myArmature.removeEventListener("loopComplete", onLoopComplete);
		// A cancelled walk leaves the body playing, while a completed one stops it.
		if (!isCancelled()) {
			myCreature.getBody().setPlay(false);
		}
	}
	
	private void onStep() {
		if (!checkTargetOnTick) {
			checkTargetX();
		}
	}
	
	private void checkTargetX () {
		if (!Float.isNaN(myTargetX)) {
			if (myCreature.getDirection() == 1) {
				if (myCreature.getX() < myTargetX) {
					// Any overshoot is snapped back to the target before finishing.
					myCreature.setX(myTargetX);
					finish();
				}
			}
			else {
				if (myCreature.getX() > myTargetX) {
					myCreature.setX(myTargetX);
					finish();
				}
			}
		}
	}
	
	protected void doTick(float dt) {
		myCreature.setX(myCreature.getX() + myCreature.xSpeed * dt);
		
		if (!Float.isNaN(myCreature.targetSpeed)) {
			float dv = myCreature.getSpeed() < myCreature.targetSpeed ? myCreature.acceleration : -myCreature.acceleration;
			dv *= dt;
			
			// This is the gap left after the step. While it has the same sign as dv the step is
			// taken; otherwise the speed snaps to the target and targetSpeed is cleared. For
			// example, speed 1, target 2, acceleration 0.5 and dt 1 give 1.5, then 2 with the
			// target cleared.
			float s = (myCreature.targetSpeed - (myCreature.getSpeed() + dv));
			if (s * dv > 0) {
				myCreature.setSpeed(myCreature.getSpeed() + dv);
			}
			else {
				myCreature.setSpeed(myCreature.targetSpeed);
				myCreature.targetSpeed = Float.NaN;
			}
			myCreature.updateXSpeed();
		}
		
		if (checkTargetOnTick) checkTargetX();
	}
	
	protected void doPlay(boolean value) {
		if (myCreature.isDisposed()) return;
		myCreature.getBody().setPlay(value);
	}
	
	private EventListener onLoopComplete = new EventListener() {
		
		public void onEvent(Event e) {
			myCreature.controlPoint();
			// controlPoint runs on every loop, but the target check runs only while the script is
			// still running.
			if (!myIsRunning) return;
			onStep();
			if (!myIsRunning) return;
		}
	};

	public void setTargetX(float value) {
		myTargetX = value;
	}

}
