package yo.lib.town.cafe;

import dragonBones.animation.Animation;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;

import yo.lib.town.man.Man;
import yo.lib.town.man.ManScript;
import yo.lib.town.man.ManVerticalWalkScript;
import yo.lib.town.street.Street;

/**
 * Walks a man into or out of a cafe chair through a short state machine. Direction 3 claims the
 * chair, walks to its x and z, freezes in profile facing the chair for 500 units, snaps to the
 * seat, and then hands over to ManCafeScript. Direction 4 places the man at the chair, pauses 500
 * units, walks to the street's z1, frees the chair and clears the big-threat flag. Walks run as
 * sub-scripts, and onWalkFinish moves to the next step unless the walk was cancelled.
 */
public class ManCafeEntranceScript extends ManScript {
	public static final int IDLE = 0;
	public static final int WALK = 1;
	public static final int PAUSE = 2;

	private CafeChairLocation myLocation;
	private int myDirection;
	private int myState = IDLE;
	private long myPauseTimer = -1;
	private Script myWalkScript;
	
	private EventListener onWalkFinish = new EventListener() {

		@Override
		public void onEvent (Event event) {
			// Unregisters at once, because each phase adds the listener to a new walk script.
			myWalkScript.onFinishSignal.remove(onWalkFinish);
			
			if (myWalkScript.isCancelled()) return;

			if (myDirection == 3) {
				myState = PAUSE;
				myPauseTimer = 500;
				
				myMan.getBody().selectArmature("Profile");
				Animation animation = myMan.getBody().getCurrentArmature().getAnimation();
				myMan.getBody().stopAnimation();
				// Holding the "walk" pose while stopped makes the man stand still in profile
				// during the pause.
				animation.gotoAndStop("walk");
				
				myMan.setDirection(myLocation.direction);
			}
			else {
				if (myLocation.isBusy() == false) Log2.error("ManCafeEntranceScript.onWalkFinish(), the chair is NOT busy");
				myLocation.setBusy(false);
				myMan.setBigThreat(false);
				finish();
			}
		}
	};
	

	public ManCafeEntranceScript(Man man, CafeChairLocation location, int direction) {
		super(man);
		
		myLocation = location;
		myDirection = direction;
	}

	@Override
	protected void doStart() {
		if (myDirection == 3) {
			// walk to the chair
			
			if (myLocation.isBusy()) Log2.error("ManCafeEntranceScript.doStart(), the chair is busy");
			// The chair is claimed before the walk, so other men cannot pick it while this one
			// approaches.
			myLocation.setBusy(true);
			myMan.setBigThreat(true);
			
			myMan.streetLocation = myLocation;
			myMan.setDirection(myDirection);
			
			ManVerticalWalkScript ws = new ManVerticalWalkScript(myMan);
			ws.checkTargetOnTick = true;
			ws.setTargetX(myLocation.x);
			ws.setTargetZ(myLocation.z);

			myState = WALK;
			myWalkScript = ws;
			myWalkScript.onFinishSignal.add(onWalkFinish);
			runSubScript(ws);
		}
		else if (myDirection == 4) {
			// leave the chair, pause first and then walk back to the street
			
			myMan.setX(myLocation.x);
			myMan.setY(0);
			myMan.setZ(myLocation.z);
			
			myMan.getBody().selectArmature("Profile");
			myMan.getBody().getCurrentArmature().getAnimation().gotoAndStop("walk");
			
			myState = PAUSE;
			myPauseTimer = 500;
		}
		else Log2.error("Unexpected man direction");
	}
	
	@Override
	protected void doFinish() {
		// Seating happens only after an uncancelled entry, so an interrupted approach never starts
		// the cafe script.
		if (myIsCancelled == false && myDirection == 3) { // man has reached the chair
			ManCafeScript script = new ManCafeScript(myMan, myLocation);
			myMan.runScript(script);
		}
	}
	
	@Override
	protected void doTick(float deltaTime) {
		// -1 means no pause is running, so ticks are ignored while walking.
		if (myPauseTimer == -1) return;
		myPauseTimer -= deltaTime;
		if (myPauseTimer < 0) {
			myPauseTimer = -1;
			onPause();
		}
	}
	
	private void onPause () {
		if (myDirection == 3) { // pause on the chair
			// Uses the screen seat position rather than x and z to place the man visually on the
			// chair.
			myMan.setScreenX(myLocation.seatX);
			myMan.setScreenY(myLocation.seatY);
			finish();
		}
		else  { // exiting, continue walking
			myMan.setDirection(4);
			myState = WALK;
			ManVerticalWalkScript ws = new ManVerticalWalkScript(myMan);
			myWalkScript = ws;
			ws.checkTargetOnTick = true;
			ws.setTargetX(myLocation.x);
			// The exit walk keeps the chair's x and ends at the street's near edge, z1.
			ws.setTargetZ(((Street)myLocation.road).z1);
			ws.onFinishSignal.add(onWalkFinish);
			runSubScript(ws);
		}
	}
}
