/*
 * Builds the back land layer at distance 300 from an air-covered ground sub-part (150, 300) and a
 * static trees sub-part at 300.
 */
package yo.lib.seaside;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.AirCoveredPart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class BackLandPart extends LandscapePart {

	public BackLandPart() {
		super("backLand_mc");
		myDistance = 300F;
		LandscapePart ground = new AirCoveredPart("ground_mc", 150, 300);
		add(ground);
		LandscapePart trees = new StaticObjectPart("trees_mc", 300);
		add(trees);
		
	}

}
