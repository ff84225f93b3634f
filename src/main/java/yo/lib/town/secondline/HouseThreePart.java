/*
 * Second-line house part that fetches its house's room factory but adds no rooms.
 */
package yo.lib.town.secondline;

import yo.lib.town.house.SimpleHousePart;

public class HouseThreePart extends SimpleHousePart {

	public HouseThreePart(String id, float radius) {
		super(id, radius);

	}

	@Override
	protected void doAddRooms() {
		myHouse.getRoomFactory();
	}
}
