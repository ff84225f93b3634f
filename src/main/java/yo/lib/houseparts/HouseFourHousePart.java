/*
 * A house whose room setup uses the shared room factory to make two classic attics and four
 * classic living rooms. A separate living room is built by hand to hold the front door.
 */
package yo.lib.houseparts;

import rs.lib.render.Point2;

import yo.lib.town.house.Room;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleDoor;
import yo.lib.town.house.SimpleHousePart;
import yo.lib.town.house.SlidingDoor;
import yo.lib.town.house.window.SimpleWindow;

public class HouseFourHousePart extends SimpleHousePart {
    public SimpleDoor door;

    public HouseFourHousePart(String name, float distance) {
        super(name, distance);
    }

    @Override
    protected void doAddRooms() {
        RoomFactory roomFactory = myHouse.getRoomFactory();

        // The attic made for w1 also takes window w2, so both windows belong to one room.
        Room attic = roomFactory.atticClassic("w1");

        attic.addChild(new SimpleWindow(attic, "w2"));
        roomFactory.atticClassic("w3");
        // windowClassic puts w5 on the room returned for w4, and the next line puts w7 on w6's
        // room in the same way.
        roomFactory.windowClassic(roomFactory.livingClassic("w4"), "w5");
        roomFactory.windowClassic(roomFactory.livingClassic("w6"), "w7");
        roomFactory.livingClassic("w8");
        roomFactory.livingClassic("w9");

		// The door gets its own Room, built directly instead of through the factory and given no
		// window.
		Room room = new Room(myHouse, Room.TYPE_LIVING);
        door = new SimpleDoor(room);
        door.openSoundName = "door_open-01";
        door.closeSoundName = "door_close-01";
        door.enterScreenPoint = new Point2(1103 * getVectorScale(), 1103 * getVectorScale());
        door.enterRadius = 8;
        door.getController().setMaxAngle(120);
        door.getController().setPivotAxis(SlidingDoor.RIGHT);
		room.addChild(door);
	}

}
