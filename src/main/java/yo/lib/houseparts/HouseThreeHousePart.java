/*
 * The third house adds chimney smoke and a garland in its constructor. Its room setup makes two
 * empty and two classic living rooms, with the door in w4's room, then a classic attic for w5. It
 * also adds a static basket.
 */
package yo.lib.houseparts;

import rs.lib.render.Point2;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.parts.StaticObjectPart;
import yo.lib.stage.landscape.parts.garland.GarlandPart;
import yo.lib.town.house.Room;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleDoor;
import yo.lib.town.house.SimpleHousePart;
import yo.lib.town.house.SlidingDoor;

public class HouseThreeHousePart extends SimpleHousePart {
    public SimpleDoor door;

    public HouseThreeHousePart(String name, float distance) {
        super(name, distance);

        Landscape.addHouseSmokePart(this, 15, 17, distance);

        // The garland uses the same settings as on the cafe, the shop and the second house: period
        // 2000, off phase 0.1, frame fraction 0.5, style 1 and distance 225.
        GarlandPart g = new GarlandPart("garland");
        g.setDistance(225);
        g.period = 2000;
        g.offPhase = 0.1f;
        g.frameFraction = 0.5f;
        g.setStyle(1);
        add(g);
    }

    @Override
    protected void doAddRooms() {
        RoomFactory roomFactory = myHouse.getRoomFactory();
        Room room;

        roomFactory.livingEmpty("w1");
        roomFactory.livingEmpty("w2");
        roomFactory.livingClassic("w3");
        room = roomFactory.livingClassic("w4");

        door = new SimpleDoor(room);
        door.openSoundName = "door_open-03";
        door.closeSoundName = "door_close-01";
        door.enterScreenPoint = new Point2(897 * getVectorScale(), 1105 * getVectorScale());
        door.enterRadius = 8;
        door.getController().setMaxAngle(120);
        door.getController().setPivotAxis(SlidingDoor.RIGHT);
		room.addChild(door);

		// The attic is created after the door is set up, so the room variable still points to w4's
		// room when the door is made.
		roomFactory.atticClassic("w5");
        // The basket becomes a child of this house part during room setup, not in the constructor.
        add(new StaticObjectPart("basket", 225));
    }
}
