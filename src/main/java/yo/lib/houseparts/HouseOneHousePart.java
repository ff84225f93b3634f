/*
 * The first house adds a smoke part in its constructor. Its room setup makes five classic living
 * rooms, and the room made for w4 holds the front door.
 */
package yo.lib.houseparts;

import rs.lib.render.Point2;

import yo.lib.stage.landscape.Landscape;
import yo.lib.town.house.Room;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleDoor;
import yo.lib.town.house.SimpleHousePart;
import yo.lib.town.house.SlidingDoor;

public class HouseOneHousePart extends SimpleHousePart {
    public SimpleDoor door;

    public HouseOneHousePart(String name, float distance) {
        super(name, distance);

        // The house's own distance is passed on, so the smoke part shares it.
        Landscape.addHouseSmokePart(this, 100, 5, distance);
    }

    @Override
    protected void doAddRooms() {
        RoomFactory roomFactory = myHouse.getRoomFactory();

        roomFactory.livingClassic("w1");
        roomFactory.livingClassic("w2");
        roomFactory.livingClassic("w3");
        // w5 is created before w4, so the room kept for the door is the last one made.
        roomFactory.livingClassic("w5");
        Room room = roomFactory.livingClassic("w4");
        door = new SimpleDoor(room);
        door.openSoundName = "door_open-02";
        door.closeSoundName = "door_close-02";
        // The entry point is (57, 1100) in vector units, scaled the same way as the doors of the
        // other houses.
        door.enterScreenPoint = new Point2(57 * getVectorScale(), 1100 * getVectorScale());
        door.enterRadius = 8;
        door.getController().setMaxAngle(120);
        door.getController().setPivotAxis(SlidingDoor.RIGHT);
        room.addChild(door);
    }

}
