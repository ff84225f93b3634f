/*
 * Wraps one display object with a sway phase angle. Rotation goes to the whole target, while
 * colour goes to its body_mc child (or the target itself) and to a snow_mc child when one exists.
 */
package yo.lib.pine;

import rs.lib.color.ColorTransform;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;

public class SwayItem {

	public float angle;
	
	private DisplayObject target;
	private DisplayObject body;
	private DisplayObject snow;
	public SwayItem(DisplayObject target){
		this.angle = 0;
		this.target = target;
		
		if (target instanceof DisplayObjectContainer){
			DisplayObjectContainer wrap = (DisplayObjectContainer)target;
			body = wrap.getChildByName("body_mc");
			snow = wrap.getChildByName("snow_mc");
		}
		
		// If the target is not a container or has no body_mc, colours are applied to the target
		// directly.
		if (body == null) body = target;
	}
	
	public void applyColors (float[] color, float[] snowColor){
		ColorTransform.applyColorTransform(body, color);
		
		if (snow != null) ColorTransform.applyColorTransform(snow, snowColor);
	}
	
	public void rotate(float angle){
		target.setRotation(angle);
	}
}
