/*
 * Defines a house part whose doAddRooms adds no rooms at all.
 */
package yo.lib.town.houses;

import yo.lib.town.house.SimpleHousePart;

public class EmptyHouse extends SimpleHousePart {

    public EmptyHouse (String name, float distance) {
        super(name, distance);
    }

    protected void doAddRooms() {

    }

}
