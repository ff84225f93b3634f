/*
 * Describes the horizontal strip a horse walks in: its borders, ground line, which sides are open,
 * and a location transform.
 */
package yo.lib.stage.landscape.parts.horse;

import rs.lib.action.LocationTransform;

public class HorseWalkingArea {
	public boolean leftEntrance = true;
	public boolean rightEntrance = false;
	public float leftBorder = 0;
	public float rightBorder = 500;
	public float y = 0;
	public LocationTransform locationTransform;
}
