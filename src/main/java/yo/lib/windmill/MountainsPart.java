package yo.lib.windmill;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class MountainsPart extends LandscapePart {

	/**
	 * One entry per mountain; index i gives id "mountain" + (i+1), so 12000 belongs to mountain4.
	 */
	public static double[] heights = new double[] { 2500, 4000, 6000, 12000 };
	
	public MountainsPart() {
		for (int i = 0; i < heights.length; i++) {
			float h = (float)heights[i];
			String id = "mountain" + (i+1);
			StaticObjectPart sp = new StaticObjectPart(id, h);
			sp.snowInWinter = true;
			add(sp);
		}

	}

}
