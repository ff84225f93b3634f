/*
 * Assembles the city landscape from two tower parts, the skyline, downtown and two more landscape
 * parts, then adds balloons when started.
 */
package yo.lib.building;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.balloon.BalloonsPart;

public class CityPart extends LandscapePart {
	public CityPart() {
		super("city_mc");
		add(new TowerPart("tvTower_mc"));
		add(new TowerPart("radioTower_mc"));
		add(new SkylinePart());
		add(new DowntownPart());
		add(new OzerkiLandscape());
		add(new KupchinoLandscape());
	}
	
	@Override
	protected void doStart() {
		BalloonsPart p = new BalloonsPart("balloons_mc", "kupchino_mc");
		// The raw 796 is multiplied by getVectorScale, like the other vector coordinates.
		p.setGroundLevel(796 * getVectorScale());
		add(p);
	}
}
