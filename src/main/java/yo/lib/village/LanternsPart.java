/*
 * Adds four LanternPart children bound to "lantern1_mc" through "lantern4_mc".
 */
package yo.lib.village;

import yo.lib.stage.landscape.LandscapePart;

public class LanternsPart extends LandscapePart {

	public LanternsPart() {
		for (int i = 0; i < 4; i++) {
			String id = "lantern" + (i + 1) + "_mc";
			LandscapePart lantern = new LanternPart(id);
			add(lantern);
		}
	}
}
