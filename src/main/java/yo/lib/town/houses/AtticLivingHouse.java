/*
 * Builds a house with one classic attic room at window w0 and six classic living rooms at windows
 * w1 to w6, all created in order through the house's room factory.
 */
package yo.lib.town.houses;

import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleHousePart;

public class AtticLivingHouse extends SimpleHousePart {

    public AtticLivingHouse (String name, float distance) {
        super(name, distance);
    }

    protected void doAddRooms() {
        RoomFactory factory = myHouse.getRoomFactory();
        factory.atticClassic ("w0");
        factory.livingClassic("w1");
        factory.livingClassic("w2");
        factory.livingClassic("w3");
        factory.livingClassic("w4");
        factory.livingClassic("w5");
        factory.livingClassic("w6");
    }

}
