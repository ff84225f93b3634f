/*
 * Builds a house with a single classic living room at window w1, created through the house's room
 * factory.
 */
package yo.lib.town.houses;

import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleHousePart;

public class SingleLivingHouse extends SimpleHousePart {

    public SingleLivingHouse (String name, float distance) {
        super(name, distance);
    }

    protected void doAddRooms() {
        RoomFactory factory = myHouse.getRoomFactory();
        factory.livingClassic("w1");
    }

}
