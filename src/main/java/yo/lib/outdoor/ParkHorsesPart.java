/*
 * Configures the park's walking horses with a 1.5 distance scale and two walking areas. The first
 * spans x 0–320 at y 865 and is entered from the left; the second spans 624–1280 at y about 1153
 * and is entered from the right.
 */
package yo.lib.outdoor;

import java.util.ArrayList;

import yo.lib.stage.landscape.parts.horse.HorseWalkingArea;
import yo.lib.stage.landscape.parts.horse.WalkingHorsesPart;

public class ParkHorsesPart extends WalkingHorsesPart {
	public ParkHorsesPart(String id) {
		super(id);
		distanceScale = 1.5f;
	}
	
	@Override
	protected void doStart() {
		// The base start runs first, and then areas is overwritten with this list.
		super.doStart();
		ArrayList<HorseWalkingArea> res = new ArrayList<HorseWalkingArea>();
		HorseWalkingArea area = new HorseWalkingArea();
		area.leftEntrance = true;
		area.rightEntrance = false;
		area.leftBorder = 0;
		area.rightBorder = 320;
		area.y = 865;
		res.add(area);
		area = new HorseWalkingArea();
		area.leftEntrance = false;
		area.rightEntrance = true;
		area.leftBorder = 624;
		area.rightBorder = 1280;
		area.y = 1153.3334f;
		res.add(area);
		
		areas = res;

	}
}
