/*
 * Builds a classic house scene part at distance 310: the constructor attaches house smoke, two
 * garlands and a clock, and doAddRooms fills the house with rooms from the house's room factory,
 * adding windows to them and two doors to one ground room. The left and right doors are kept in
 * public fields so other code can reach them after the rooms are added.
 */
package yo.lib.house;

import rs.lib.render.Point2;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.parts.garland.GarlandPart;
import yo.lib.town.clock.ClockPart;
import yo.lib.town.house.Room;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleDoor;
import yo.lib.town.house.SimpleHousePart;
import yo.lib.town.house.SlidingDoor;
import yo.lib.town.house.window.SimpleWindow;

public class ClassicHousePart extends SimpleHousePart {
	public SimpleDoor leftDoor;
	public SimpleDoor rightDoor;
	
	public ClassicHousePart(String path) {
		super(path, 310);
		
		// Passes the part's own distance, which is read only after the super constructor has run.
		Landscape.addHouseSmokePart(this, 228, 6, myDistance);
		
		GarlandPart garland1 = new GarlandPart("garlandStatic");
		garland1.setDistance(310);
		garland1.setStyle(1 + 1);
		add(garland1);
		
		GarlandPart garland2 = new GarlandPart("garland");
		garland2.setDistance(310);
		garland2.setStyle(1 + 3);
		garland2.frameFraction = 0.5f;
		add(garland2);
		
		ClockPart clock = new ClockPart("clock", 310);
		add(clock);
	}

	@Override
	protected void doAddRooms() {
		float scale = getVectorScale();
		RoomFactory roomFactory = myHouse.getRoomFactory();
		Room livingRoom;
		// livingRoom is reassigned for each room that takes windows or a door, so each
		// windowClassic call attaches to the room created just before it; the factory results for
		// w3 and w4 are not kept.
		Room atticRoom = roomFactory.atticClassic("w1");
		atticRoom.addChild(new SimpleWindow(atticRoom, "w2"));
		roomFactory.atticClassic("w3");

		roomFactory.livingClassic("w4");
		livingRoom = roomFactory.livingClassic("w5");
		roomFactory.windowClassic(livingRoom, "w6");

		livingRoom = roomFactory.livingClassic("w7");
		roomFactory.windowClassic(livingRoom, "w8");
		roomFactory.windowClassic(livingRoom, "w9");

		livingRoom = roomFactory.livingClassic("w10");
		roomFactory.windowClassic(livingRoom, "w11");

		livingRoom = roomFactory.livingClassic("w12");
		roomFactory.windowClassic(livingRoom, "w13");

		livingRoom = roomFactory.livingClassic("w14");
		leftDoor = new SimpleDoor(livingRoom, "door1");
		leftDoor.openSoundName = "door_open-02";
		leftDoor.closeSoundName = "door_close-01";
		// The entry point is given in vector units and scaled, so with a vector scale of 2 it
		// lands at 1104, 2060.
		leftDoor.enterScreenPoint = new Point2(552 * scale, 1030 * scale);
		leftDoor.enterRadius = 8;
		leftDoor.getController().setPivotAxis(SlidingDoor.RIGHT);
		livingRoom.addChild(leftDoor);
		
		rightDoor = new SimpleDoor(livingRoom, "door2");
		rightDoor.openSoundName = "door_open-02";
		rightDoor.closeSoundName = "door_close-01";
		rightDoor.enterScreenPoint = new Point2(594 * scale, 1030 * scale);
		// This door has half the left door's entry radius of 8, and it alone caps its swing at
		// 120.
		rightDoor.enterRadius = 4;
		rightDoor.getController().setMaxAngle(120);
		rightDoor.getController().setPivotAxis(SlidingDoor.RIGHT);
		livingRoom.addChild(rightDoor);
		
		livingRoom = roomFactory.livingClassic("w15");
		roomFactory.windowClassic(livingRoom, "w16");
	}

}
