/*
 * Builds a house of three classic living rooms at windows w1, w2 and w3, created through the
 * house's room factory.
 */
package yo.lib.town.houses;

import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleHousePart;

public class LivingHouse extends SimpleHousePart {

    public LivingHouse (String name, float distance) {
        super(name, distance);
    }

    protected void doAddRooms() {
        RoomFactory factory = myHouse.getRoomFactory();
        factory.livingClassic("w1");
        factory.livingClassic("w2");
        factory.livingClassic("w3");
    }

}
