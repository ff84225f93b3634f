/*
 * Builds one attic room, six classic living rooms and a shop room named "shop" with window w7 and
 * a right-pivoting door. The door is exposed through a public field typed as SimpleDoor.
 */
package yo.lib.decor.model;

import rs.lib.render.Point2;

import yo.lib.town.house.Room;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleDoor;
import yo.lib.town.house.SimpleHousePart;
import yo.lib.town.house.SlidingDoor;
import yo.lib.town.house.window.SimpleWindow;

public class ShopHouse extends SimpleHousePart {
	public SimpleDoor door;
	
	public ShopHouse(String vectorLandscapeName, float distance) {
		super(vectorLandscapeName, distance);
	}
	
	@Override
	protected void doAddRooms() {
		RoomFactory f = this.myHouse.getRoomFactory();
		f.atticClassic("w0");
		f.livingClassic("w1");
		f.livingClassic("w2");
		f.livingClassic("w3");
		f.livingClassic("w4");
		f.livingClassic("w5");
		f.livingClassic("w6");
		Room r = new Room(this.myHouse, Room.TYPE_SHOP);
		r.name = "shop";
		// Fixed times of 9 and 23, not drawn from a range as in most of the neighbouring houses.
		r.wakeTime = 9.0F;
		r.sleepTime = 23.0F;
		r.addChild(new SimpleWindow(r, "w7"));
		
		this.door = new SimpleDoor(r);
		this.door.openSoundName = "door_open-03";
		this.door.closeSoundName = "door_close-01";
		this.door.enterScreenPoint = new Point2(94.0F * getVectorScale(), 1141.0F * getVectorScale());
		// Only this house sets enterRadius, here to 4.
		this.door.enterRadius = 4;
		this.door.getController().setMaxAngle(120.0F);
		this.door.getController().setPivotAxis(SlidingDoor.RIGHT);
		r.addChild(this.door);
	}
}
