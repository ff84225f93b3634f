/*
 * Drives a cat across the street between the left and right bounds. It walks through a
 * ProfileWalkScript sub-script, drifts its speed at random intervals, now and then slows down and
 * sits in one of two poses, and gets up to walk again. Timers count down by dt and use -1 to mean
 * disarmed. The script finishes when a control point event finds the cat past the bound in its
 * direction of travel. A tap jumps the cat to its top speed.
 */
package yo.lib.town.cat;

import rs.lib.DirectionUtil;
import rs.lib.FloatRange;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.CoreUtil;
import rs.lib.util.RandomUtil;

import yo.lib.town.creature.ArmatureBody;
import yo.lib.town.creature.CreatureScript;
import yo.lib.town.creature.ProfileWalkScript;

public class CatBrowseScript extends CreatureScript {
	private final static int IDLE = 0;
	private final static int WALK = 1;
	private final static int SIT = 2;
	/**
	 * left and right are the x bounds; they are set by the caller and read by onControlPoint.
	 */
	public float left;
	public float right;
	private static final FloatRange SIT_REQUEST_TIME_RANGE = new FloatRange(1000, 60000);
	private static final FloatRange SIT_TIME_RANGE = new FloatRange(500, 15000);
	private static final float STOP_SPEED = 0.02f;
	private static final FloatRange SPEED_CHANGE_TIME_RANGE = new FloatRange(1000, 15000);
	private ProfileWalkScript myWalkScript;
	private int myState = IDLE;
	private float mySitRequestTimer = -1;
	private boolean mySitPending = false;
	private float mySitTimer = -1;
	private float mySpeedChangeTimer = -1;

	public CatBrowseScript(Cat cat) {
		super(cat);
	}

	@Override
	protected void doStart() {
		// The listener is added here and removed in doFinish, so it is active only while the
		// script runs.
		myCreature.onControlPoint.add(onControlPoint);
		enterWalk();
	}

	@Override
	protected void doFinish() {
		if(myState == WALK){
			myState = IDLE;
		}
		myCreature.onControlPoint.remove(onControlPoint);		
	}

	private void exited() {
		finish();
	}

	private void enterWalk(){
		myState = WALK;
		myWalkScript = new ProfileWalkScript(myCreature);
		// The target speed is reset to the preferred speed, which a sit request saved as the
		// pre-sit speed, so walking resumes at the old pace.
		myCreature.targetSpeed = myCreature.getPreferredSpeed();
		mySitRequestTimer = SIT_REQUEST_TIME_RANGE.randomValue();
		mySpeedChangeTimer = SPEED_CHANGE_TIME_RANGE.randomValue();
		runSubScript(myWalkScript);
	}

	@Override
	protected void doTick(float dt) {
		if(myState == WALK) {
			if (mySitRequestTimer != -1) {
				mySitRequestTimer -= dt;
				if (mySitRequestTimer < 0) {
					mySitRequestTimer = -1;
					mySitPending = true;
					// The current speed is saved as preferred before the slowdown so the next
					// enterWalk can restore it.
					myCreature.setPreferredSpeed(myCreature.getSpeed());
					myCreature.targetSpeed = STOP_SPEED * myCreature.vectorScale;
				}
			} else if(mySitPending) {
				// Sitting begins only once the creature's targetSpeed reads NaN; until then the
				// walk sub-script keeps running at the reduced target.
				if(Float.isNaN(myCreature.targetSpeed)) {
					myWalkScript.cancel();
					enterSit();
				}
			}
			// Random speed changes are suspended while a sit is pending so they cannot overwrite
			// the stop target.
			if(!mySitPending) {
				mySpeedChangeTimer -= dt;
				if(mySpeedChangeTimer < 0) {
					randomiseTargetSpeed();
					mySpeedChangeTimer = RandomUtil.randomInRange(SPEED_CHANGE_TIME_RANGE);
				}
			}
		} else if(myState == SIT) {
			if(mySitTimer != -1) {
				mySitTimer -= dt;
				if(mySitTimer < 0) {
					mySitTimer = -1;
					// Two independent draws: a 10% chance to turn around and keep sitting, then
					// 0.9 × 0.2 = 18% to swap between SitUp and SitDown, and otherwise (72%) stand
					// up and walk.
					if(Math.random() < 0.1f) {
						myCreature.setDirection(DirectionUtil.opposite(myCreature.getDirection()));
						mySitTimer = SIT_TIME_RANGE.randomValue();
					} else if(Math.random() < 0.2f){
						ArmatureBody b = myCreature.getBody();
						b.selectArmature(CoreUtil.equalsNullSafe(b.getCurrentArmature().name, CatBody.SITDOWN) ? CatBody.SITUP : CatBody.SITDOWN);
						mySitTimer = SIT_TIME_RANGE.randomValue();
					} else {
						enterWalk();
					}
				}
			}
		}
	}

	private void randomiseTargetSpeed() {
		// The step is a quarter of the range midpoint spread: (0.12 - 0.02) / 8 = 0.0125. For
		// example, with a vectorScale of 0.5 and a speed of 0.03, the step is ±0.00625, giving
		// 0.03625 or 0.02375, clamped to [0.01, 0.06].
		float median = (Cat.SPEED_RANGE.getMax() - Cat.SPEED_RANGE.getMin()) / 8;
		float regularSpeed = Cat.REGULAR_SPEED * myCreature.vectorScale;
		boolean sign = myCreature.getSpeed() - regularSpeed < 0;
		boolean randomDirection = Math.random() < 0.5f;
		// randomDirection is an independent coin flip, so the step is up or down with equal odds
		// whichever side of the regular speed the cat is on.
		float randomSign = sign == randomDirection ? -1 : 1;
		float dy = (median * randomSign) * myCreature.vectorScale;
		float min = Cat.SPEED_RANGE.getMin() * myCreature.vectorScale;
		float max = Cat.SPEED_RANGE.getMax() * myCreature.vectorScale;
		float adjusted = Math.min(max, Math.max(min, dy + myCreature.getSpeed()));
		myCreature.targetSpeed = adjusted;
	}

	private void enterSit() {
		myState = SIT;
		mySitPending = false;
		myCreature.getBody().setAnimationName("default");
		myCreature.getBody().selectArmature(Math.random() < 0.5 ? CatBody.SITUP : CatBody.SITDOWN);
		mySitTimer = SIT_TIME_RANGE.randomValue();
	}

	private EventListener onControlPoint = new EventListener() {
		@Override
		public void onEvent(Event e) {
			float dirSign = myCreature.getDirectionSign();
			// && binds tighter than ||, so the script exits when the cat is heading right past
			// right or heading left past left.
			if(dirSign > 0 && myCreature.getX() > right || dirSign < 0 && myCreature.getX() < left){
				exited();
			}
		}
	};

	public void tapped() {
		// A sitting cat first restarts its walk sub-script; the speed lines that follow then
		// override the target that enterWalk set.
		if(myState == SIT) {
			enterWalk();
		}
		float maxSpeed = Cat.SPEED_RANGE.getMax() * myCreature.vectorScale;
		myCreature.setPreferredSpeed(maxSpeed);
		myCreature.targetSpeed = maxSpeed;
		// Setting the actual speed as well as the target makes the cat dash off at once instead of
		// accelerating.
		myCreature.setSpeed(maxSpeed);
	}
}
