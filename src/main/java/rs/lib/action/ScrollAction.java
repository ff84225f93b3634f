/*
 * Moves its actor horizontally each tick by xSpeed until it crosses a bound set from startPos,
 * endPos and the actor width, then finishes. An optional sound controller follows the play state
 * and takes its volume and balance from the actor's screen position; finishing disables the
 * controller and drops it.
 */
package rs.lib.action;

import rs.lib.Projector;
import rs.lib.sound.SoundEffect;

public class ScrollAction extends ActorScript {
	
	public SoundEffect controller;
	
	private float minX = 0;
	private float maxX = 0;
	
	public float startPos = 0; 
	public float endPos = 100;
    public float screenWidth = Float.NaN;
	public float fadeRange = 0;
	public float maxAlpha = 1;
	 
	public ScrollAction(Actor a) {
		super(a);	
    }

	@Override
	protected void doStart() {
		
		Projector p = myActor.getProjector();
		// Each bound is widened by half the actor width: startPos 0, endPos 100 and width 40 give
		// -20 and 120 before projection.
		minX = startPos - myActor.getWidth() / 2;
		maxX = endPos + myActor.getWidth() / 2;
		 
		if (p != null) {
			minX = p.unprojectX(minX, myActor.getZ());
			maxX = p.unprojectX(maxX, myActor.getZ());	
		}
		
		if (controller != null) {
			controller.setActive(myIsPlay);
			controller.setEnabled(true);
		}
		
	}

	@Override
	protected void doFinish() {
		
		if (controller != null) {
			controller.setEnabled(false);
			controller.setActive(false);
			controller = null;
		}
	}

	@Override
	protected void doPlay(boolean isPlay) {
		super.doPlay(isPlay);
    	if (controller != null) controller.setActive(isPlay);
	}

	@Override
	protected void doTick(float timeSpan) {
		
		// A zero step falls to the else branch and is checked against minX.
		float ax = myActor.xSpeed * timeSpan / 1000;
		float newX = myActor.getX() + ax;
		if (ax > 0) {
			if (newX > maxX) {
				myActor.setX(maxX);
				finish();
				return;
			}
		} else {
			if (newX < minX) {
				myActor.setX(minX);
				finish();
				return;
			}
		}
		
		myActor.setX(newX);	
			 
		onMove();
		
		if (controller != null) updateController();
	}
	protected void onMove() {
	}
	protected void updateController() {
		
		float v;
		float balance;
		float x = myActor.getScreenX() - startPos;
		
		// Past the fade zone at the start, the distance to endPos is used instead, so the volume
		// fades near both ends.
		if (x > fadeRange) x = endPos - myActor.getScreenX();
		
		if (x < fadeRange) {
			v = x <= 0 ? 0 : x / fadeRange;
		} else {
			v = 1;
		}
		
		if (!Float.isNaN(screenWidth)) {
			balance = 2 * (getActor().getScreenX() / screenWidth) - 1;
		} else {
			balance = 0;
		}
		
		v *= maxAlpha;
		controller.setBalance(balance);
		controller.setVolume(v);
	}

}
