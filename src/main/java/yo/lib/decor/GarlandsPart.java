/*
 * Creates six GarlandPart children at distance 225 in three pairs sharing settings: lamp garlands
 * use style 1, period 2000, off phase 0.3 and frame fraction 0.5; house garlands use style 4, off
 * phase 0.2 and frame fraction 0.5; tree garlands use style 2 with the rest left as is.
 */
package yo.lib.decor;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.garland.GarlandPart;

public class GarlandsPart extends LandscapePart {

	private static final String[] LAMP_GARLANDS = { "GarlandLamps", "GarlandHouse3" };

	private static final String[] HOUSE_GARLANDS = { "GarlandHouse2", "GarlandFineFood" };

	private static final String[] TREE_GARLANDS = { "GarlandTree4", "GarlandTree5" };

	public GarlandsPart() {
		GarlandPart garland;
		for (String id : LAMP_GARLANDS) {
			garland = new GarlandPart(id);
			garland.setDistance(225);
			garland.period = 2000;
			garland.offPhase = 0.3f;
			garland.frameFraction = 0.5f;
			garland.setStyle(1);
			add(garland);
		}
		for (String id : HOUSE_GARLANDS) {
			garland = new GarlandPart(id);
			garland.setDistance(225);
			garland.setStyle(4);
			garland.offPhase = 0.2f;
			garland.frameFraction = 0.5f;
			add(garland);
		}
		for (String id : TREE_GARLANDS) {
			garland = new GarlandPart(id);
			garland.setDistance(225);
			garland.setStyle(2);
			add(garland);
		}
	}

}
