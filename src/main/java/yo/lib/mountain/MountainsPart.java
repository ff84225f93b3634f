/*
 * Builds the mountains layer as one static child per distance entry, named mountain1_mc upward,
 * each with parallax set to its distance, plus a smoke part added last.
 */
package yo.lib.mountain;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class MountainsPart extends LandscapePart {
	
	/**
	 * The number of entries sets how many mountains are built, and each value is used both as the
	 * part distance and as the parallax distance.
	 */
	public static float[] mountainDistances = new float[]{
		750,
		1500,
		3000,
		5000,
		7000
	};
	
	public MountainsPart() {
		super("mountains_mc");
		
		for (int i = 0; i < mountainDistances.length; i++) {
			float distance = mountainDistances[i];
			String name = "mountain" + (i + 1) + "_mc";
			// Only the third mountain, at distance 3000, is a MountainPart.
			StaticObjectPart part = (i + 1) == 3 ? new MountainPart(name, distance): new StaticObjectPart(name, distance);
			if (i + 1 == 3 || i + 1 == 4){
				part.snowInWinter = true;
			}
			else{
				part.snowInWinter = true;
			}
			part.setParallaxDistance(distance);
			this.add(part);
		}
		SmokePart smoke = new SmokePart();
		this.add(smoke);
	}
}
