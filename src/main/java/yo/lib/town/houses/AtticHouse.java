/*
 * Builds a house of three classic attic rooms at windows w1 to w3, taken from the house's room
 * factory, and registers a house smoke part for it with the landscape when constructed.
 */
package yo.lib.town.houses;

import yo.lib.stage.landscape.Landscape;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleHousePart;

public class AtticHouse extends SimpleHousePart {

    public AtticHouse (String name, float distance) {
        super(name, distance);

        Landscape.addHouseSmokePart (this, 57, 98, 180 + 130);
    }

    protected void doAddRooms () {
        RoomFactory factory = myHouse.getRoomFactory();

        factory.atticClassic( "w1" );
        factory.atticClassic( "w2" );
        factory.atticClassic( "w3" );
    }

}
