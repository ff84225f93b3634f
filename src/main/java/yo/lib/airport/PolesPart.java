/*
 * Adds poles under poles_mc at distance 400. Because i runs from 1 to 4, the keys are pole2_mc to
 * pole5_mc.
 */
package yo.lib.airport;

import yo.lib.stage.landscape.LandscapePart;

public class PolesPart extends LandscapePart {

	public PolesPart() {
		super("poles_mc");
		
		for (int i=1; i < 5; i++)
		{
			String path1 = "pole" + (i + 1) + "_mc";
			PolePart p = new PolePart(400, path1);
			this.add(p);
		}
	}

}
