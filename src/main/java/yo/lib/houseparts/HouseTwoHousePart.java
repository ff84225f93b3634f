/*
 * The second house adds smoke and a garland in its constructor. Its room setup makes two classic
 * attics, the first carrying two windows, and five classic living rooms. The rooms for w6 and w8
 * each get one more window, and the door goes in w10's room.
 */
package yo.lib.houseparts;

import rs.lib.render.Point2;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.parts.garland.GarlandPart;
import yo.lib.town.house.Room;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleDoor;
import yo.lib.town.house.SimpleHousePart;
import yo.lib.town.house.SlidingDoor;
import yo.lib.town.house.window.SimpleWindow;

public class HouseTwoHousePart extends SimpleHousePart {
	public SimpleDoor door;
	
	public HouseTwoHousePart(String name, float distance) {
		super(name, distance);
		
		Landscape.addHouseSmokePart(this, 130, 0, distance);

		GarlandPart g = new GarlandPart ("garland");
		g.setDistance(225);
		g.period = 2000;
		g.offPhase = 0.1f;
		g.frameFraction = 0.5f;
		g.setStyle(1);
		add(g);
	}
	
	@Override
	protected void doAddRooms() {
		// Every room below is made through this factory from myHouse.
		RoomFactory rf = myHouse.getRoomFactory ();

        Room attic = rf.atticClassic("w1");

        // Windows w1 and w2 both belong to the same attic room.
        attic.addChild(new SimpleWindow(attic, "w2"));
        rf.atticClassic("w3");
		rf.livingClassic("w4");
		rf.livingClassic("w5");
		rf.windowClassic(rf.livingClassic("w6"), "w7");
		rf.windowClassic(rf.livingClassic("w8"), "w9");
		Room room = rf.livingClassic("w10");
		door = new SimpleDoor (room);
		door.openSoundName = "door_open-02";
		door.closeSoundName = "door_close-01";
		door.enterScreenPoint = new Point2 (315 * getVectorScale (), 1103 * getVectorScale ());
		// enterRadius is 0 here, while the first, third and fourth houses use 8.
		door.enterRadius = 0;
		door.getController ().setMaxAngle (120f);
		door.getController ().setPivotAxis (SlidingDoor.RIGHT);
		room.addChild (door);
	}
}
