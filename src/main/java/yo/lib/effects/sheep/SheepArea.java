/*
 * Holds the polygon outline that flock positions are sampled inside.
 */
package yo.lib.effects.sheep;

import rs.lib.geom.Polygon;

public class SheepArea {
	public Polygon outline;
}
