/*
 * Builds five classic living rooms and two shop rooms: a back room with window w6, and a door room
 * with window w7 and a right-pivoting door. Both shop rooms read the same static ranges but draw
 * separately, so their wake and sleep times can differ.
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

public class HouseSix extends SimpleHousePart {
	public Door door;
	
	private static FloatRange wakeTimeRange = new FloatRange(9.75F, 10.166667F);
	private static FloatRange sleepTimeRange = new FloatRange(21.0F, 21.5F);
	
	public HouseSix(String vectorLandscapeName, float distance) {
		super(vectorLandscapeName, distance);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = this.myHouse.getRoomFactory();
		f.livingClassic("w1");
		f.livingClassic("w2");
		f.livingClassic("w3");
		f.livingClassic("w4");
		f.livingClassic("w5");
		
		// backRoom
		Room backRoom = new Room(this.myHouse, Room.TYPE_SHOP);
		backRoom.wakeTime = RandomUtil.randomInRange(wakeTimeRange);
		backRoom.sleepTime = RandomUtil.randomInRange(sleepTimeRange);
		backRoom.addChild(new SimpleWindow(backRoom, "w6"));
		
		// doorRoom
		Room doorRoom = new Room(this.myHouse, Room.TYPE_SHOP);
		doorRoom.wakeTime = RandomUtil.randomInRange(wakeTimeRange);
		doorRoom.sleepTime = RandomUtil.randomInRange(sleepTimeRange);
		doorRoom.addChild(new SimpleWindow(doorRoom, "w7"));
		
		this.door = new SimpleDoor(doorRoom);
		this.door.openSoundName = "door_open-01";
		this.door.closeSoundName = "door_close-03";
		// The entry point is scaled from vector units, giving (532, 571.5) at scale 0.5. No
		// setMaxAngle call follows, so this door keeps whatever maximum angle its controller
		// starts with.
		this.door.enterScreenPoint = new Point2(1064.0F * getVectorScale(), 1143.0F * getVectorScale());
		this.door.getController().setPivotAxis(SlidingDoor.RIGHT);
		doorRoom.addChild(this.door);
	}
}
