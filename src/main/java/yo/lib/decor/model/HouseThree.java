/*
 * Builds seven classic living rooms and one shop room with window w8 and a right-pivoting door. It
 * also adds a BalconyManSpawner as a child part, so this house carries the balcony man. The shop
 * room is kept in a field for getRoom.
 */
package yo.lib.decor.model;

import rs.lib.render.Point2;

import yo.lib.town.house.Door;
import yo.lib.town.house.Room;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleDoor;
import yo.lib.town.house.SimpleHousePart;
import yo.lib.town.house.SlidingDoor;
import yo.lib.town.house.window.SimpleWindow;

public class HouseThree extends SimpleHousePart {
	public Door door;
	private Room room;
	private BalconyManSpawner balconyPart = new BalconyManSpawner();
	
	public HouseThree(String vectorLandscapeName, float distance) {
		super(vectorLandscapeName, distance);
		add(this.balconyPart);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = this.myHouse.getRoomFactory();
		f.livingClassic("w1");
		f.livingClassic("w2");
		f.livingClassic("w3");
		f.livingClassic("w4");
		f.livingClassic("w5");
		f.livingClassic("w6");
		f.livingClassic("w7");
		
		// room
		Room r = new Room(this.myHouse, Room.TYPE_SHOP);
		this.room = r;
		// These times are fixed instead of drawn from a range, so every build gives the same 9 and
		// 1.
		r.wakeTime = 9.0F;
		r.sleepTime = 1.0F;
		r.addChild(new SimpleWindow(r, "w8"));
		
		this.door = new SimpleDoor(r);
		this.door.openSoundName = "door_open-02";
		this.door.closeSoundName = "door_close-01";
		this.door.enterScreenPoint = new Point2(450.0F * getVectorScale(), 1147.0F * getVectorScale());
		this.door.getController().setMaxAngle(120.0F);
		this.door.getController().setPivotAxis(SlidingDoor.RIGHT);
		r.addChild(this.door);
	}
	
	/**
	 * Returns null until doAddRooms has run.
	 */
	public Room getRoom() {
		return this.room;
	}
}
