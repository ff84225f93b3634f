/*
 * Builds one static part per entry of mountainDistances, named mountain1_mc upward, each using its
 * distance both for the part and for its parallax.
 */
package yo.lib.seaside;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class MountainsPart extends LandscapePart {
	 /**
	  * Public, static and mutable; its length sets how many mountain parts are built.
	  */
	 public static float[] mountainDistances = {1000, 2000, 5000, 7000, 10000};

	public MountainsPart() {
		super("mountains_mc");
		for (int i = 0; i < mountainDistances.length; i++) {
			float d = mountainDistances[i];
			String name = "mountain" + (i + 1) + "_mc";
			LandscapePart part = new StaticObjectPart(name, d);
			part.setParallaxDistance(d);
			add(part);
		}
		
	}


}
