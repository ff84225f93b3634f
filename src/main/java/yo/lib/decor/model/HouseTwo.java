/*
 * Builds four one-window living rooms, a living room with windows w5 and w6, and two shop rooms.
 * One shop room has window w7 and a right-pivoting door; the back one has windows w8 to w10 and no
 * door.
 */
package yo.lib.decor.model;

import rs.lib.FloatRange;
import rs.lib.render.Point2;
import rs.lib.util.RandomUtil;

import yo.lib.town.house.Door;
import yo.lib.town.house.Room;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleDoor;
import yo.lib.town.house.SimpleHousePart;
import yo.lib.town.house.SlidingDoor;
import yo.lib.town.house.window.SimpleWindow;

public class HouseTwo extends SimpleHousePart {
	public Door door;
	
	/**
	 * Each shop room draws its own wake and sleep time from these ranges, so the door room and the
	 * back room can differ, for example 8.6 and 9.0.
	 */
	private static FloatRange wakeTimeRange = new FloatRange(8.5F, 9.1F);
	private static FloatRange sleepTimeRange = new FloatRange(19.0F, 19.5F);
	
	public HouseTwo(String vectorLandscapeName, float distance) {
		super(vectorLandscapeName, distance);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = this.myHouse.getRoomFactory();
		f.livingClassic("w1");
		f.livingClassic("w2");
		f.livingClassic("w3");
		f.livingClassic("w4");
		// This room is created without a window name, and both following windows attach to it.
		Room r = f.livingClassic();
		f.addSimpleWindow(r, "w5");
		f.addSimpleWindow(r, "w6");
		
		// doorRoom
		Room doorRoom = new Room(this.myHouse, Room.TYPE_SHOP);
		doorRoom.wakeTime = RandomUtil.randomInRange(wakeTimeRange);
		doorRoom.sleepTime = RandomUtil.randomInRange(sleepTimeRange);
		doorRoom.addChild(new SimpleWindow(doorRoom, "w7"));
		
		this.door = new SimpleDoor(doorRoom);
		this.door.openSoundName = "door_open-02";
		this.door.closeSoundName = "door_close-02";
		// At vector scale 2 the entry point becomes (360, 2314).
		this.door.enterScreenPoint = new Point2(180.0F * getVectorScale(), 1157.0F * getVectorScale());
		this.door.getController().setMaxAngle(120.0F);
		this.door.getController().setPivotAxis(SlidingDoor.RIGHT);
		doorRoom.addChild(this.door);
		
		// backRoom
		Room backRoom = new Room(this.myHouse, Room.TYPE_SHOP);
		backRoom.wakeTime = RandomUtil.randomInRange(wakeTimeRange);
		backRoom.sleepTime = RandomUtil.randomInRange(sleepTimeRange);
		backRoom.addChild(new SimpleWindow(backRoom, "w8"));
		backRoom.addChild(new SimpleWindow(backRoom, "w9"));
		backRoom.addChild(new SimpleWindow(backRoom, "w10"));
	}
}
