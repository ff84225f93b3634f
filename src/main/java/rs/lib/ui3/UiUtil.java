package rs.lib.ui3;

import rs.lib.render.DisplayObject;
import rs.lib.render.IntRect;

/**
 * Display object helpers for the landscape parts.
 */
public class UiUtil {

	/**
	 * Bounds of the object's content in its own space, for use as a hit rectangle.
	 */
	public static IntRect computeBounds(DisplayObject dob) {
		// Passes the object straight to DisplayUtil; nothing is cached.
		return DisplayUtil.getContentBounds(dob);
	}
}
