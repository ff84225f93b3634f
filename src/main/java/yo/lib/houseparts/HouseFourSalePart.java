/*
 * Groups the fourth house with a for-sale sign and two fence pieces into one landscape part, all
 * built in the constructor.
 */
package yo.lib.houseparts;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class HouseFourSalePart extends LandscapePart {
	public HouseFourHousePart house = new HouseFourHousePart("first_line_house_4", 225);

    public HouseFourSalePart() {
		super(null);
		add(house);
		// The house takes this part's visibility as it is at construction time.
		house.setVisible(isVisible());

		add(new StaticObjectPart("signForSale", 225));
        add(new StaticObjectPart("fence10", 225));
        add(new StaticObjectPart("fence11", 225));
    }

}
