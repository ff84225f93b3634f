/*
 * Builds the school with a garland, thirteen classic living rooms, an attic and an entrance room
 * with two doors. It also overrides the light schedule of its rooms. On weekdays the lights follow
 * school hours; on weekends both times are NaN.
 */
package yo.lib.town.secondline;

import rs.lib.Range;
import rs.lib.render.Point2;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.parts.garland.GarlandPart;
import yo.lib.town.house.Room;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.RoomLight;
import yo.lib.town.house.SimpleDoor;
import yo.lib.town.house.SimpleHousePart;
import yo.lib.town.house.SlidingDoor;
import yo.lib.town.house.window.SimpleWindow;

public class SchoolPart extends SimpleHousePart {

	public SimpleDoor entranceDoor;
	public SimpleDoor sideDoor;

	/**
	 * Weekday wake time falls between 8 and 8.1.
	 */
	private static Range wakeRange = new Range(8, 8.1f);
	/**
	 * Weekday lights-out time falls between 15 and 17.
	 */
	private static Range sleepRange = new Range(15, 17);

	public SchoolPart(String id, float radius) {
		super(id, radius);
		GarlandPart garlandPart = new GarlandPart("garland");
		garlandPart.setDistance(310);
		garlandPart.setStyle(2);
		garlandPart.period = 5000;
		garlandPart.setGlowAlpha(0.6f);
		add(garlandPart);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = myHouse.getRoomFactory();
		// w2 becomes a second window of the w1 room and w11 a second window of the w10 room; w9
		// joins the w8 room through the factory.
		Room livingRoom = createLivingRoom("w1");
		livingRoom.addChild(new SimpleWindow(livingRoom, "w2"));
		createLivingRoom("w3");
		createLivingRoom("w4");
		createLivingRoom("w5");
		createLivingRoom("w6");
		createLivingRoom("w7");
		livingRoom = createLivingRoom("w8");
		f.windowClassic(livingRoom, "w9");
		livingRoom = createLivingRoom("w10");
		livingRoom.addChild(new SimpleWindow(livingRoom, "w11"));
		createLivingRoom("w12");
		createLivingRoom("w13");

		f.atticClassic("w14");

		// Both doors belong to this one room and pivot on opposite sides, LEFT for door1 and RIGHT
		// for door2, with entry points 36 units apart.
		Room entranceroom = new Room(myHouse, Room.TYPE_LIVING);

		entranceDoor = new SimpleDoor(entranceroom, "door1");
		entranceDoor.openSoundName = "door_open-01";
		entranceDoor.closeSoundName = "door_close-03";
		entranceDoor.enterScreenPoint = new Point2(798 * getVectorScale(), 1040 * getVectorScale());
		entranceDoor.enterRadius = 4;
		entranceDoor.getController().setMaxAngle(120f);
		entranceDoor.getController().setPivotAxis(SlidingDoor.LEFT);
		entranceroom.addChild(entranceDoor);

		sideDoor = new SimpleDoor(entranceroom, "door2");
		sideDoor.openSoundName = "door_open-02";
		sideDoor.closeSoundName = "door_close-02";
		sideDoor.enterScreenPoint = new Point2(834 * getVectorScale(), 1040 * getVectorScale()); 
		sideDoor.enterRadius = 4;
		sideDoor.getController().setMaxAngle(120f);
		sideDoor.getController().setPivotAxis(SlidingDoor.RIGHT);
		entranceroom.addChild(sideDoor);
	}

	/**
	 * Every school living room goes through here, so each gets the same visited light style.
	 */
	private Room createLivingRoom(String doorKey) {
		RoomFactory f = myHouse.getRoomFactory();
		Room r = f.livingClassic(doorKey);
		r.light.setVisitedStyle(0.9f, 1500000);
		return r;
	}

	@Override
	protected void doRandomiseWakeSleep(Room room) {
		RoomLight light = room.light;
		if (stageModel.getDay().isWeekend()) {
			light.timeWake = Float.NaN;
			light.timeSleep = Float.NaN;
			light.noSleep = false;
		} else {
			// The modulo keeps the result within one day; with these ranges it leaves the value
			// unchanged, so 16.3 stays 16.3.
			light.timeWake = RandomUtil.randomInRange(wakeRange) % 24;
			light.timeSleep = RandomUtil.randomInRange(sleepRange) % 24;
			// About one weekday room in twenty is marked noSleep.
			light.noSleep = Math.random() < 0.05f;
		}
	}
}
