/*
 * Walks a creature off one end of a street. The target x lies half the creature's width beyond x1
 * (anchor 1) or x2 (anchor 2). A normal finish calls exited when autoExit is on.
 */
package yo.lib.town.creature;

import yo.lib.town.street.Street;

public class StreetWalkScript extends ProfileWalkScript {
	
	private Street myStreet;
	private int myTargetAnchor = 0;
	public boolean autoExit = true;
	
	public StreetWalkScript(Creature creature, Street street) {
		super(creature);
		myStreet = street;
	}
	
	@Override
	protected void doStart() {
		if (myTargetAnchor == 0) {
			// Anchor 0 means none has been chosen: direction 2 picks the x2 end, and any other
			// direction picks x1.
			myTargetAnchor = myCreature.getDirection() == 2 ? 2 : 1;
		}
		if (myTargetAnchor == 1) {
			setTargetX(myStreet.x1 - myCreature.getWidth() / 2);
		}
		else if (myTargetAnchor == 2) {
			setTargetX(myStreet.x2 + myCreature.getWidth() / 2);
		}
		super.doStart();
	}
	
	@Override
	protected void doFinish() {
		super.doFinish();
		if (!myIsCancelled && myTargetAnchor != 0 && autoExit) {
			myCreature.exited();
		}
	}
	
	public void setTargetAnchor (int value) {
		myTargetAnchor = value;
	}
}
