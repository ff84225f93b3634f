package rs.lib.ui3;

import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;

/**
 * Where a display object goes: apply adds it to the target container.
 */
public class TargetAnchor {
	public DisplayObjectContainer target;

	public void apply(DisplayObject dob) {
		// Throws NullPointerException while no target has been set.
		target.addChild(dob);
	}
}
