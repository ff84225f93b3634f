/*
 * Builds a smoking house with four classic living rooms and a shop room. The first living room is
 * created unnamed and only then given window w1 through windowClassic.
 */
package yo.lib.town.houses;

import rs.lib.Range;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.Landscape;
import yo.lib.town.house.Room;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleHousePart;
import yo.lib.town.house.window.SimpleWindow;

public class WakeSleepHouse extends SimpleHousePart {

    private static Range wakeTimeRange = new Range(8.5f, 11f);
    private static Range sleepTimeRange = new Range(20f, 23f);

    public WakeSleepHouse (String name, float distance) {
        super(name, distance);

        Landscape.addHouseSmokePart (this, 70, 5, 180 + 130);
    }

    protected void doAddRooms() {
        RoomFactory factory = myHouse.getRoomFactory();
        Room room = factory.livingClassic();

        factory.windowClassic( room, "w1");

        factory.livingClassic("w2");
        factory.livingClassic("w3");
        factory.livingClassic("w4");

        // The shop gets its own window w5, a wake time drawn from 8.5 to 11 and a sleep time drawn
        // from 20 to 23, picked anew on each doAddRooms call; both ranges are static and shared by
        // every instance.
        room = new Room(myHouse, Room.TYPE_SHOP);
        room.wakeTime = RandomUtil.randomInRange(wakeTimeRange);
        room.sleepTime = RandomUtil.randomInRange(sleepTimeRange);
        room.addChild(new SimpleWindow(room, "w5"));
    }

}
