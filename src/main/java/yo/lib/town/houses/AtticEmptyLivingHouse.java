/*
 * Builds a house whose rooms are one classic attic room at window w0, one classic living room at
 * w1 and one empty living room at w2.
 */
package yo.lib.town.houses;

import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleHousePart;

public class AtticEmptyLivingHouse extends SimpleHousePart {

    public AtticEmptyLivingHouse (String name, float distance) {
        super(name, distance);
    }

    protected void doAddRooms () {
        RoomFactory factory = myHouse.getRoomFactory();
        factory.atticClassic( "w0" );
        factory.livingClassic("w1");
        factory.livingEmpty("w2");
    }

}
