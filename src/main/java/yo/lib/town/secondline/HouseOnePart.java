/*
 * Second-line house whose rooms are three classic living rooms, built by the room factory from the
 * window keys w1, w2 and w3.
 */
package yo.lib.town.secondline;

import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleHousePart;

public class HouseOnePart extends SimpleHousePart {
	public HouseOnePart(String id, float radius) {
		super(id, radius);
	}
	
	@Override
	protected void doAddRooms () {
		RoomFactory f = myHouse.getRoomFactory();
		f.livingClassic("w1");
		f.livingClassic("w2");
		f.livingClassic("w3");
	}
}
