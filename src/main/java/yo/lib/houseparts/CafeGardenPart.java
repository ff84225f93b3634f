/*
 * Builds the cafe garden as one landscape part: a cafe house plus four chairs and two tables as
 * static objects, all at distance 225, created and added in the constructor.
 */
package yo.lib.houseparts;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class CafeGardenPart extends LandscapePart {
	public CafeHousePart cafeHouse = new CafeHousePart("cafe", 225);

    public CafeGardenPart() {
		super(null);

		add(cafeHouse);
		// The house takes the garden's visibility as it is at construction time.
		cafeHouse.setVisible(isVisible());

		add(new StaticObjectPart("cafeChair1", 225));
		add(new StaticObjectPart("cafeChair2", 225));
		add(new StaticObjectPart("cafeTable1", 225));
		add(new StaticObjectPart("cafeChair3", 225));
		add(new StaticObjectPart("cafeChair4", 225));
		add(new StaticObjectPart("cafeTable2", 225));
    }

}
