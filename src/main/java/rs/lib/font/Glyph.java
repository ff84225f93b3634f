/*
 * Holds one rendered glyph or text run: its bitmap, its region in the atlas texture, and layout
 * metrics. texture stays null until the bitmap is packed and is set back to null by
 * GlyphCache.invalidate, while bitmap is kept for re-packing; offsetX and offsetY place the bitmap
 * against the pen position and advance is how far the pen moves.
 */
package rs.lib.font;

import android.graphics.Bitmap;

import rs.lib.render.TextureRegion;

/** ********************************************************************
 *                                                                   *
 * class Glyph                                                       *
 *                                                                   *
 * information about a rendered glyph for a given unicode character  *
 *                                                                   *
 *********************************************************************/
public class Glyph {
	public Bitmap bitmap;
	public TextureRegion texture;
	public int offsetX = 0;
	public int offsetY = 0;
	public int advance = 0;
}
