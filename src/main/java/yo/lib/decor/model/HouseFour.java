/*
 * Builds three attic rooms, five living rooms and a shop room with three windows and a
 * right-pivoting door, and adds a house smoke part. Window w6 also gets a ClassicWindowBox. The
 * shop's wake and sleep times are drawn per build from the static ranges.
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
import yo.lib.town.house.window.ClassicWindowBox;
import yo.lib.town.house.window.SimpleWindow;
import yo.lib.town.house.window.Window;

public class HouseFour extends SimpleHousePart {
	public Door door;
	
	private static FloatRange wakeTimeRange = new FloatRange(10.5F, 11.0F);
	private static FloatRange sleepTimeRange = new FloatRange(23.0F, 1.0F);
	
	public HouseFour(String vectorLandscapeName, float distance) {
		super(vectorLandscapeName, distance);
		
		Landscape.addHouseSmokePart(this, 71.0F, 14.0F, 225.0F);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = this.myHouse.getRoomFactory();
		f.atticClassic("w1");
		f.atticClassic("w2");
		f.atticClassic("w3");
		
		f.livingEmpty("w4");
		// This room is created without a window name, and the next two calls attach both w5 and w6
		// to the same room r.
		Room r = f.livingClassic();
		f.addSimpleWindow(r, "w5");
		Window window = f.addSimpleWindow(r, "w6");
		// The box is built from the w6 window returned by addSimpleWindow; its reference is not
		// kept.
		new ClassicWindowBox(window);
		f.livingClassic("w7");
		f.livingClassic("w8");
		
		// doorRoom
		Room doorRoom = new Room(this.myHouse, Room.TYPE_SHOP);
		doorRoom.wakeTime = RandomUtil.randomInRange(wakeTimeRange);
		doorRoom.sleepTime = RandomUtil.randomInRange(sleepTimeRange);
		
		doorRoom.addChild(new SimpleWindow(doorRoom, "w9"));
		doorRoom.addChild(new SimpleWindow(doorRoom, "w10"));
		doorRoom.addChild(new SimpleWindow(doorRoom, "w11"));
		
		this.door = new SimpleDoor(doorRoom);
		this.door.openSoundName = "door_open-01";
		this.door.closeSoundName = "door_close-01";
		// The entry point is scaled from vector units: at scale 2 it becomes (1626, 2294).
		this.door.enterScreenPoint = new Point2(813.0F * getVectorScale(), 1147.0F * getVectorScale());
		this.door.getController().setMaxAngle(120.0F);
		this.door.getController().setPivotAxis(SlidingDoor.RIGHT);
		doorRoom.addChild(this.door);
	}
}
