/*
 * Builds two classic living rooms plus a shop room that holds only window w3. No door is created,
 * so unlike its neighbours this house has no door field.
 */
package yo.lib.decor.model;

import rs.lib.FloatRange;
import rs.lib.util.RandomUtil;

import yo.lib.town.house.Room;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleHousePart;
import yo.lib.town.house.window.SimpleWindow;

public class HouseSeven extends SimpleHousePart {
	/**
	 * Equal bounds of 7 leave no spread, while the sleep time varies between 1 and 1.5.
	 */
	private static FloatRange wakeTimeRange = new FloatRange(7.0F, 7.0F);
	private static FloatRange sleepTimeRange = new FloatRange(1.0F, 1.5F);
	
	public HouseSeven(String vectorLandscapeName, float distance) {
		super(vectorLandscapeName, distance);
	}
	
	@Override
	protected void doAddRooms() {
		RoomFactory f = this.myHouse.getRoomFactory();
		f.livingClassic("w1");
		f.livingClassic("w2");
		
		Room doorRoom = new Room(this.myHouse, Room.TYPE_SHOP);
		doorRoom.wakeTime = RandomUtil.randomInRange(wakeTimeRange);
		doorRoom.sleepTime = RandomUtil.randomInRange(sleepTimeRange);
		doorRoom.addChild(new SimpleWindow(doorRoom, "w3"));
	}
}
