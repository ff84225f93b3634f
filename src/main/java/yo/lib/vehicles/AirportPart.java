/*
 * Builds the airport scene from a static runway object plus cars and planes layers placed at the
 * same vertical offset, keeping the planes layer reachable.
 */
package yo.lib.vehicles;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class AirportPart extends LandscapePart {
	private final PlanesPart planesPart;

	public AirportPart() {
		add(new StaticObjectPart("runaway_mc", 200));
		LandscapePart carsPart = new CarsPart("cars", "ground_mc");
		carsPart.vectorY = 865;
		add(carsPart);
		planesPart = new PlanesPart("planes", "ground_mc");
		planesPart.vectorY = 865;
		add(planesPart);
	}

	public PlanesPart getPlanesPart() {
		return planesPart;
	}
}
