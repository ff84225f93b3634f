/*
 * Builds a house of two classic living rooms at windows w1 and w2, and registers a house smoke
 * part for it with the landscape at construction.
 */
package yo.lib.town.houses;

import yo.lib.stage.landscape.Landscape;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleHousePart;

public class SmokingLivingHouse extends SimpleHousePart {

    public SmokingLivingHouse (String name, float distance) {
        super(name, distance);

        Landscape.addHouseSmokePart (this, 37, 4, 180 + 130);
    }

    protected void doAddRooms () {
        RoomFactory factory = myHouse.getRoomFactory();
        factory.livingClassic("w1");
        factory.livingClassic("w2");
    }

}
