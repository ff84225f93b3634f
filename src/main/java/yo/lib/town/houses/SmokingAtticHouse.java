/*
 * Builds a house with classic attic rooms at windows w1 and w2 and a classic living room at w3,
 * and registers a house smoke part for it when constructed.
 */
package yo.lib.town.houses;

import yo.lib.stage.landscape.Landscape;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleHousePart;

public class SmokingAtticHouse extends SimpleHousePart {

    public SmokingAtticHouse (String name, float distance) {
        super(name, distance);

        Landscape.addHouseSmokePart (this, 85, 10, 180 + 130);
    }
    protected void doAddRooms() {
        RoomFactory factory = myHouse.getRoomFactory();

        factory.atticClassic( "w1" );
        factory.atticClassic( "w2" );
        factory.livingClassic ("w3");
    }

}
