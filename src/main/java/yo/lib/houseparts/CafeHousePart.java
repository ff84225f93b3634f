/*
 * A cafe building whose constructor adds a garland, and whose room setup creates one shop room
 * with randomly chosen wake and sleep hours. The room gets two windows and a door with a max angle
 * of 120 that pivots on SlidingDoor.RIGHT.
 */
package yo.lib.houseparts;

import rs.lib.FloatRange;
import rs.lib.render.Point2;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.parts.garland.GarlandPart;
import yo.lib.town.house.Room;
import yo.lib.town.house.SimpleDoor;
import yo.lib.town.house.SimpleHousePart;
import yo.lib.town.house.SlidingDoor;
import yo.lib.town.house.window.SimpleWindow;

public class CafeHousePart extends SimpleHousePart {
	public SimpleDoor door;
    private Room room;

	// Hours of the day
	private static FloatRange wakeRange = new FloatRange(6.75f, 7 + 10 / 60f);
	/**
	 * Sleep time falls between midnight and 0:30.
	 */
	private static FloatRange sleepRange = new FloatRange(0f, 0.5f);

	public CafeHousePart(String name, float distance) {
		super(name, distance);
		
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
        room = new Room(myHouse, Room.TYPE_SHOP);
        // A fresh random value is picked from each range whenever rooms are added.
        room.wakeTime = RandomUtil.randomInRange(wakeRange);
        room.sleepTime = RandomUtil.randomInRange(sleepRange);
        
        room.addChild(new SimpleWindow(room, "w1"));
        room.addChild(new SimpleWindow(room, "w2"));
        
		door = new SimpleDoor (room);
		door.openSoundName = "door_open-01";
		door.closeSoundName = "door_close-03";
		// The door's entry point is given in vector units and multiplied by getVectorScale; with a
		// scale of 2 it becomes (1366, 2238).
		door.enterScreenPoint = new Point2 (683 * getVectorScale (), 1119 * getVectorScale ());
		door.getController ().setMaxAngle(120);
		door.getController ().setPivotAxis(SlidingDoor.RIGHT);
		room.addChild(door);
	}

}
