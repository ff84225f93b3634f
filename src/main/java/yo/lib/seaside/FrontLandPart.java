/*
 * Builds the front land layer at distance 250 from an air-covered ground at parallax distance 250
 * and an agava_mc static part at parallax distance 200, both with air density 10.
 */
package yo.lib.seaside;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.AirCoveredPart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class FrontLandPart extends LandscapePart {
	public FrontLandPart() {
		super("frontLand_mc");
		myDistance = 250f;
		float airDensity = 10f;
		LandscapePart ground = new AirCoveredPart("ground_mc", airDensity, 250);
		ground.setParallaxDistance(250f);
		add(ground);
		
		LandscapePart part = new StaticObjectPart("agava_mc", airDensity);
		part.setParallaxDistance(200f);
		add(part);
	}

	@Override
	protected void doAttach() {
	}

}
