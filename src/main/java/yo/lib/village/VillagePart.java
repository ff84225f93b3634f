/*
 * Builds the village at distance 200 from "village_mc", with palms, houses, lanterns and the
 * static "greenBack1_mc" backdrop as child parts.
 */
package yo.lib.village;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class VillagePart extends LandscapePart {

	public VillagePart() {
		super("village_mc");
		myDistance = 200;
		
		LandscapePart part = new PalmsPart();
		add(part);
		part = new HousesPart();
		add(part);
		part = new LanternsPart();
		add(part);
		part = new StaticObjectPart("greenBack1_mc", 200);
		add(part);
	}


}
