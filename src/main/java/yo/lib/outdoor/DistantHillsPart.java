/*
 * Groups the distant hills under distantHills_mc as one static child part per entry of
 * hillDistances, each using that distance for both placement and parallax and marked to show snow
 * in winter.
 */
package yo.lib.outdoor;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class DistantHillsPart extends LandscapePart {

    public static float[] hillDistances = {3000, 9000, 15000, 20000};

    public DistantHillsPart() {
        super("distantHills_mc");

        for (int i = 0; i < hillDistances.length; i++) {
            float distance = hillDistances[i];
            // Names are 1-based, so index 0 gives hill1_mc.
            String name = "hill" + (i + 1) + "_mc";
            StaticObjectPart staticObjectPart = new StaticObjectPart(name, distance);
            staticObjectPart.setParallaxDistance(distance);
            staticObjectPart.snowInWinter = true;
            add(staticObjectPart);
        }
	}

}
