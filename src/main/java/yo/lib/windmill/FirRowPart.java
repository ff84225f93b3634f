/*
 * Builds a row of static parts named fir1 to fir9 that show snow in winter, one for each heights
 * entry.
 */
package yo.lib.windmill;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class FirRowPart extends LandscapePart {

	/**
	 * This array is public and mutable, but it is read only in the constructor, so edits reach
	 * only rows built afterwards.
	 */
	public static double[] heights = new double[] { 1000, 1000, 1000, 900, 700, 700, 500, 600, 500 };
	
	public FirRowPart() {
		for (int i = 0; i < heights.length; i++) {
			float h = (float)heights[i];
			String id = "fir" + (i+1);
			StaticObjectPart sp = new StaticObjectPart(id, h);
			sp.snowInWinter = true;
			add(sp);
		}
	}

}
