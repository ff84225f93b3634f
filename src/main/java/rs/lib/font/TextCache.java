/*
 * Renders and caches whole strings as one Glyph each, keyed by the exact string, reusing the
 * owning GlyphCache's paints, canvas and atlas packing. GlyphCache creates one only in
 * right-to-left locales and replaces it on invalidate, so cached strings live until the atlas
 * texture changes.
 */
package rs.lib.font;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import java.util.HashMap;

public class TextCache {
	private final TextPaint textPaint;
	private final Canvas canvas;
	private final Paint fillPaint;
	/**
	 * Keys are whole strings, so two strings differing in any char are rendered and packed
	 * separately.
	 */
	private final HashMap<String, Glyph> cache = new HashMap<String, Glyph>();
	private final Rect bounds = new Rect();
	
	private GlyphCache glyphs;
	
	public TextCache(GlyphCache glyphs)
	{
		this.glyphs = glyphs;
		textPaint = glyphs.getTextPaint();
		canvas = glyphs.getCanvas();
		fillPaint = glyphs.getFillPaint();
		
	}
	
	public Glyph getGlyph (String unicodePoints) {
		Glyph glyph = cache.get(unicodePoints);

		// if glyph isn't cached then render it
		if (glyph == null) {
			glyph = renderText(unicodePoints);
			if(glyph == null)
				return null;

			cache.put(unicodePoints, glyph);
		} 

		// if texture isn't loaded then load it
		if (glyph.texture == null) {
			glyph.texture = glyphs.createTexture(glyph);
		}

		return glyph;
	}
	
	private Glyph renderText(String unicodePoints) {
		final int length = unicodePoints.length();
		
		textPaint.getTextBounds(unicodePoints, 0, length, bounds);
		// The advance is the ink width from the bounds rather than a measured text advance, so
		// leading or trailing space adds nothing to it.
		int advance = bounds.width();
				
		int left = bounds.left;
		int top = bounds.top;

		int w = bounds.width();
		int h = bounds.height();
		
		Glyph myGlyph = new Glyph();
		myGlyph.advance = advance;
		
		myGlyph.offsetX = left;
		// Same placement rule as GlyphCache.renderGlyph: -top + ascent puts the run's baseline at
		// the line's ascent below the line top.
		myGlyph.offsetY = -top + glyphs.getAscent();
		
		if(w <= 0 || h <= 0)
		{
			// Strings whose bounds come out empty throw here, as there is no blank-bitmap path
			// like the one in GlyphCache.renderGlyph.
			throw new RuntimeException("bitmapW=" + w + ", bitmapH=" + h + ", myText=" + unicodePoints + " bitmap width and hight must be > 0");
		}
		
		myGlyph.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(myGlyph.bitmap);
		
		canvas.drawRect(0, 0, w, h, fillPaint);
		// Drawing at (-left, -top) moves the whole run's ink box to the bitmap origin.
		canvas.drawText(unicodePoints, 0, length, -left, -top, textPaint);
		
		return myGlyph;
	}

}
