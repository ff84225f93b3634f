/*
 * Groups five lanterns under lanterns_mc, keyed lantern1_mc to lantern5_mc, each at distance 400.
 */
package yo.lib.airport;

import yo.lib.stage.landscape.LandscapePart;

public class LanternsPart extends LandscapePart {
	
	public LanternsPart() {
		super("lanterns_mc");
	
		for (int i=0; i<5; i++) {
			String path1 = "lantern" + (i + 1) + "_mc";
			LanternPart lantern = new LanternPart(400, path1);
			add(lantern); 
		}
	}	
}
