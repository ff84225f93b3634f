/*
 * Builds a town hall house part that carries a clock at the same value, 310, and creates its rooms
 * through the house's room factory.
 */
package yo.lib.house3;

import yo.lib.town.clock.ClockPart;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleHousePart;

public class TownHall extends SimpleHousePart {

	public TownHall(String name) {
		super(name, 310);
		add(new ClockPart("clock", 310)); // hardcoded distance
	}

	@Override
	protected void doAddRooms() {
		RoomFactory rf = myHouse.getRoomFactory();
		// Rooms w1 and w2 are classic attics; w3 to w5 are empty living rooms.
		rf.atticClassic("w1");
		rf.atticClassic("w2");
		rf.livingEmpty("w3");
		rf.livingEmpty("w4");
		rf.livingEmpty("w5");				
	}

}
