/*
 * A sized colored rectangle that carries a horizontal speed and a travel direction.
 */
package yo.lib.building;

import rs.lib.render.ColorRect;

public class RampLight extends ColorRect {
	public float speed;
		
	public boolean movingRight;
	
	public RampLight(float width, float height) {
		super();
		setSize(width, height);
	}
}
