/*
 * Builds a container part named "mountains" holding one snow-capable static object per entry of
 * mountainDistances.
 */
package yo.lib.landscapeparts;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class MountainsPart extends LandscapePart {
	
	public static float[] mountainDistances = {8000.0f, 15000};

	public MountainsPart() {
		super("mountains");
		
		for (int i = 0; i < mountainDistances.length; i++) {
			float distance = mountainDistances[i];
			// With the two distances this yields "mountain1" at 8000 and "mountain2" at 15000.
			String name = "mountain" + (i + 1);
			StaticObjectPart mountain = new StaticObjectPart(name, distance);
			mountain.snowInWinter = true;
			add(mountain);
		}
		
	}

}
