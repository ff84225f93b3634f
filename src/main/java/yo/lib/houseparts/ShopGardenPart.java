/*
 * The shop garden holds the shop house, an orange tree, a bench and a fruit stall, all built in
 * the constructor at distance 225.
 */
package yo.lib.houseparts;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class ShopGardenPart extends LandscapePart {
	public ShopHousePart shopHouse = new ShopHousePart("shop", 225);

	public ShopGardenPart() {
		super(null);

		add(shopHouse);
		shopHouse.setVisible(isVisible());

		add(new StaticObjectPart("orangeTree", 225));
        LandscapePart part = new StaticObjectPart("bench2", 225);
        add(part);
        // bench2 is added to the part but hidden right after.
        part.setVisible(false);
        add(new StaticObjectPart("fruitStall", 225));
    }

}
