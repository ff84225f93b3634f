/*
 * The first garden puts its house at distance 234, while its bush, fence and three thuyas sit at
 * 225.
 */
package yo.lib.houseparts;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class HouseOneGardenPart extends LandscapePart {
	public HouseOneHousePart house = new HouseOneHousePart("first_line_house_1", 234);

    public HouseOneGardenPart() {
		super(null);

		add(house);
		house.setVisible(isVisible());

		add(new StaticObjectPart("bush1", 225));
        add(new StaticObjectPart("fence1", 225));
        add(new StaticObjectPart("thuya1", 225));
        add(new StaticObjectPart("thuya2", 225));
        add(new StaticObjectPart("thuya3", 225));
    }

}
