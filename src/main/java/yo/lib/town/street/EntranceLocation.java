/*
 * Base entrance spot that holds a busy flag and a scratch point. Here add does nothing and both
 * script factories return null, so subclasses such as DoorwayLocation supply them.
 */
package yo.lib.town.street;

import rs.lib.geom.Point;
import rs.lib.script.Script;

import yo.lib.town.man.Man;

public class EntranceLocation extends StreetLocation {
	private boolean myIsBusy = false;

	protected Point myTempPoint = new Point();

	public EntranceLocation() {
	}

	public void add(Man man) {

	}

	public Script createEnterScript(Man man) {
		return null;
	}

	public Script createExitScript(Man man, float z) {
		return null;
	}

	public void setBusy(boolean value) {
		if (myIsBusy == value) return;
		myIsBusy = value;
	}

	public boolean isBusy() {
		return myIsBusy;
	}
}
