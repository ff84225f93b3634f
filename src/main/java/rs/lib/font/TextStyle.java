/*
 * Describes how a TextField's text looks: a font given by name or by Typeface, a text size in
 * pixels, and an alignment. GlyphCache prefers typeface over fontName, and FontAtlas keys its
 * glyph caches by the TextStyle instance itself, so sharing one instance shares one cache.
 */
package rs.lib.font;

import android.graphics.Typeface;

/** ********************************************************************
 *                                                                   *
 * class TextStyle                                                   *
 *                                                                   *
 * appearance of a TextField                                           *
 *                                                                   *
 *********************************************************************/
public class TextStyle {
	public String fontName = null; 
	public int fontSize = 22; 
	public Typeface typeface = null;
	/**
	 * 0, the default, leaves lines unshifted; 2 shifts each line left by its full width and any
	 * other value by half its width.
	 */
	public int alignment;
	
	public TextStyle (String fontName, int fontSize) {
		this.fontName = fontName;
		this.fontSize = fontSize;
	}
	
}
