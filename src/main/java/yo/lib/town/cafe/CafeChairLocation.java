/*
 * Represents a single cafe seat as a street entrance location: x and z are where a man stands in
 * front of it, and seatX and seatY are the screen position where he sits. add() puts a man
 * straight into the seat without walking, marks the chair busy, and starts his cafe script. The
 * enter and exit scripts are ManCafeEntranceScript with direction 3 and 4.
 */
package yo.lib.town.cafe;

import rs.lib.Log2;
import rs.lib.script.Script;

import yo.lib.town.man.Man;
import yo.lib.town.street.EntranceLocation;
import yo.lib.town.street.Street;

public class CafeChairLocation extends EntranceLocation {
	public float seatX;
	public float seatY;
	public CafeTable table;
	public Cafe cafe;
	public Man man;

	public CafeChairLocation(String id, Street street, float x, float z, float seatX, float seatY, int direction) {
		this.id = id;
		road = street;
		this.x = x;
		this.z = z;
		this.seatX = seatX;
		this.seatY = seatY;
		this.direction = direction;
	}
	
	@Override
	public void add (Man man) {
		if (isBusy()) Log2.error("CafeChairLocation.add(), chair is busy, id=" + id);
		man.setZ(z);
		man.setScreenX(seatX);
		man.setScreenY(seatY);
		man.setDirection(direction);
		// The man joins the street's actors before his script runs, so the script starts with him
		// on the street.
		man.getStreetLife().addActor(man);
		ManCafeScript script = new ManCafeScript(man, this);
		man.runScript(script);

		// mark the chair busy
		setBusy(true);
		// A seated man is flagged a big threat, and ManCafeEntranceScript clears the flag when he
		// leaves.
		man.setBigThreat(true);

	};

	@Override
	public Script createEnterScript(Man man) {
		return new ManCafeEntranceScript(man, this, 3);
	}

	@Override
	public Script createExitScript (Man man, float z) {
		return new ManCafeEntranceScript(man, this, 4);
	}
}
