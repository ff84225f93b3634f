/*
 * Pairs a leaf display object with its sway phase, starting at 0.
 */
package yo.lib.village;

import rs.lib.render.DisplayObject;

public class LeafInfo {
	public float angle;
	public DisplayObject leaf;
	
	public LeafInfo (DisplayObject mc) {
		this.angle = 0;
		this.leaf = mc;
	}
}
