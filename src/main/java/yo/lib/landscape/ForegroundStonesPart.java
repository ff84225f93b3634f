/*
 * Assembles the foreground: two snow-covered side parts at parallax 200 and 260, and four stone
 * clips at the same two distances.
 */
package yo.lib.landscape;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.AirCoveredPart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class ForegroundStonesPart extends LandscapePart {
	/**
	 * Width of each stone by its number, with the index being the number minus one, so numbers 1
	 * to 9 are valid.
	 */
	private static final float[] stoneWidths = new float[]{
		10, 30, 20, 20, 30, 30, 30, 10, 30 
	};

	public ForegroundStonesPart() {
		AirCoveredPart leftForegroundPart = new AirCoveredPart("leftForeground_mc", 10, 400);
		leftForegroundPart.setParallaxDistance(200);
		add(leftForegroundPart);
		leftForegroundPart.snowInWinter = true;
		
		AirCoveredPart rightForegroundPart = new AirCoveredPart("rightForeground_mc", 10, 400);
		rightForegroundPart.setParallaxDistance(260);
		rightForegroundPart.snowInWinter = true;
		add(rightForegroundPart);
		addStone(3, 200);
		addStone(4, 200);
		addStone(5, 260);
		addStone(8, 260);
	}
	
	private void addStone(int number, float distance) {
		// For addStone(5, 260) this gives width 30 and the clip name stone5_mc.
		float width = stoneWidths[number - 1];
		String name = "stone" + number + "_mc";
		LandscapePart stone = new StaticObjectPart(name, width);
		stone.setParallaxDistance(distance);
		add(stone);
		
	}

}
