/*
 * Builds a house of four classic living rooms and one shop room that holds window w5 and a
 * left-pivoting door, and adds a house smoke part from the constructor. The shop room's wake and
 * sleep times are drawn once per build from the static ranges.
 */
package yo.lib.decor.model;

import rs.lib.FloatRange;
import rs.lib.render.Point2;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.Landscape;
import yo.lib.town.house.Door;
import yo.lib.town.house.Room;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleDoor;
import yo.lib.town.house.SimpleHousePart;
import yo.lib.town.house.SlidingDoor;
import yo.lib.town.house.window.SimpleWindow;

public class HouseFive extends SimpleHousePart {
	public Door door;
	
	/**
	 * Both bounds are 6, so this range has no width.
	 */
	private static FloatRange wakeTimeRange = new FloatRange(6.0F, 6.0F);
	private static FloatRange sleepTimeRange = new FloatRange(19.0F, 19.5F);
	
	public HouseFive(String vectorLandscapeName, float distance) {
		super(vectorLandscapeName, distance);
		
		Landscape.addHouseSmokePart(this, 105.0F, 10.0F, 225.0F);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = this.myHouse.getRoomFactory();
		f.livingClassic("w1");
		f.livingClassic("w2");
		f.livingClassic("w3");
		f.livingClassic("w4");
		
		// doorRoom
		Room doorRoom = new Room(this.myHouse, Room.TYPE_SHOP);
		doorRoom.wakeTime = RandomUtil.randomInRange(wakeTimeRange);
		doorRoom.sleepTime = RandomUtil.randomInRange(sleepTimeRange);
		doorRoom.addChild(new SimpleWindow(doorRoom, "w5"));
		
		this.door = new SimpleDoor(doorRoom);
		this.door.openSoundName = "door_open-01";
		this.door.closeSoundName = "door_close-01";
		// The entry point is given in vector units and scaled, so at scale 0.5 it becomes (454,
		// 576.5).
		this.door.enterScreenPoint = new Point2(908.0F * getVectorScale(), 1153.0F * getVectorScale());
		this.door.getController().setPivotAxis(SlidingDoor.LEFT);
		this.door.getController().setMaxAngle(80.0F);
		doorRoom.addChild(this.door);
	}
}
