package rs.lib.depth;

import rs.lib.action.Actor;
import rs.lib.render.DisplayObject;

/**
 * The depth of display objects in the scene.
 */
public class DepthUtil {
	/**
	 * The depth is whatever Actor.getDobZ reports for the object; nothing is added here.
	 */
	public static float getDobZ(DisplayObject dob) {
		return Actor.getDobZ(dob);
	}
}
