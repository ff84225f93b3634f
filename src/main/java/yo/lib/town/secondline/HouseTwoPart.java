/*
 * Second-line house made of eight classic living rooms, w1 to w8. The last of them also gets
 * window w9 and the house's only door.
 */
package yo.lib.town.secondline;

import rs.lib.render.Point2;

import yo.lib.town.house.Room;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleDoor;
import yo.lib.town.house.SimpleHousePart;
import yo.lib.town.house.SlidingDoor;

public class HouseTwoPart extends SimpleHousePart {
	
	/**
	 * Set in doAddRooms; TownStreetLife uses it as the house2 doorway on the second line.
	 */
	public SimpleDoor door;

	public HouseTwoPart(String id, float radius) {
		super(id, radius);
	}
	
	@Override
	protected void doAddRooms () {
		RoomFactory f = myHouse.getRoomFactory();
		f.livingClassic("w1");
		f.livingClassic("w2");
		f.livingClassic("w3");
		f.livingClassic("w4");
		f.livingClassic("w5");
		f.livingClassic("w6");
		f.livingClassic("w7");

		Room firstRoom = f.livingClassic("w8");
		f.windowClassic(firstRoom, "w9");

		door = new SimpleDoor(firstRoom);
		door.openSoundName = "door_open-03";
		door.closeSoundName = "door_close-01";
		door.enterScreenPoint = new Point2(1025 * getVectorScale(), 1049 * getVectorScale());
		// A radius of 4, half the church door's 8, around a screen point scaled by the vector
		// scale.
		door.enterRadius = 4;
		door.getController().setMaxAngle(120f);
		door.getController().setPivotAxis(SlidingDoor.RIGHT);
		firstRoom.addChild(door);
	}
}
