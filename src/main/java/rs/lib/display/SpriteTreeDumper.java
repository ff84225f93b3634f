package rs.lib.display;

import rs.lib.render.DisplayObject;
import rs.lib.ui3.DisplayDumper;

/**
 * Text dump of a display tree, for the debug menu.
 */
public class SpriteTreeDumper {

	/**
	 * Returns DisplayDumper's text for the tree under root, unchanged.
	 */
	public static String dump(DisplayObject root) {
		return DisplayDumper.dump(root);
	}
}
