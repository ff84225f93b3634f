/*
 * Builds a house with one classic attic room at window w0 and four classic living rooms at windows
 * w1 to w4, all created through the house's room factory.
 */
package yo.lib.town.houses;

import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleHousePart;

public class AtticLivingHouseFourRooms extends SimpleHousePart {

    public AtticLivingHouseFourRooms (String name, float distance) {
        super(name, distance);
    }

    protected void doAddRooms() {
        RoomFactory factory = myHouse.getRoomFactory();
        factory.atticClassic( "w0" );
        factory.livingClassic("w1");
        factory.livingClassic("w2");
        factory.livingClassic("w3");
        factory.livingClassic("w4");
    }

}
