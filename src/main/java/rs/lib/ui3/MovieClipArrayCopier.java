/*
 * Builds a new array holding a recursive clone of each SpriteSheet in the source, in order.
 */
package rs.lib.ui3;

import rs.lib.render.SpriteSheet;

public class MovieClipArrayCopier {
	public static SpriteSheet[] cloneArray(SpriteSheet[] source) {
		SpriteSheet[] clip = new SpriteSheet[source.length];
		for (int i = 0; i < source.length; i++) {
			clip[i] = (SpriteSheet) DisplayUtil.cloneDisplayObject(source[i]);
		}
		return clip;
	}
}
