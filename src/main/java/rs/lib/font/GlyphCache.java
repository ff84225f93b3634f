/*
 * Renders single characters of one TextStyle into bitmaps, caches them by code point, and packs
 * each into the shared FontAtlas on demand. getGlyph renders on first request and re-packs
 * whenever the texture region has been cleared by invalidate, which FontAtlas calls after its
 * texture changes; the bitmap is kept, so only the upload repeats. The paints and canvas are
 * shared with an optional TextCache, created only in right-to-left locales, which renders whole
 * strings the same way.
 */
package rs.lib.font;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Pair;
import android.util.SparseArray;

import rs.lib.locale.RsLocale;
import rs.lib.render.IntRect;
import rs.lib.render.TextureRegion;

/** ********************************************************************
 *                                                                   *
 * class GlyphCache                                                  *
 *                                                                   *
 * renders glyphs to texture atlas and builds glyph layout map       *
 *                                                                   *
 *********************************************************************/
public class GlyphCache {
	
	private final FontAtlas atlas;
	private final Paint fillPaint = new Paint();
	private final TextPaint textPaint = new TextPaint();
	private final Canvas canvas = new Canvas();
	private final Rect bounds = new Rect();
	private final char[] charBuffer = new char[1];
	private final float[] widthBuffer = new float[1];
	private final SparseArray<Glyph> glyphs = new SparseArray<Glyph>();
	/**
	 * Non-null only when RsLocale.rightToLeftLocale was true at construction; invalidate replaces
	 * an existing one but never creates one.
	 */
	private TextCache textCache = null;
	private final int ascent, descent;

	protected GlyphCache (FontAtlas atlas, TextStyle textStyle) {
		
		this.atlas = atlas;		

		Typeface typeface;
		// An explicit typeface wins over fontName.
		if (textStyle.typeface != null)
			typeface = textStyle.typeface;
		else {
			typeface = Typeface.create(textStyle.fontName, Typeface.NORMAL);
		}

		// The background fill is transparent and the text white, so each glyph bitmap is a white
		// shape on a clear field.
		fillPaint.setColor(0x00000000);
		fillPaint.setStyle(Paint.Style.FILL);

		textPaint.setTypeface(typeface);
		textPaint.setAntiAlias(true);
		textPaint.setColor(0xffffffff);
		textPaint.setTextSize(textStyle.fontSize);

		final Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
		ascent = metrics.ascent;
		descent = metrics.descent;
		
		if(RsLocale.rightToLeftLocale) {
			textCache = new TextCache(this);
		}
	}

	public Glyph getGlyph (int unicodePoint) {
		Glyph glyph = glyphs.get(unicodePoint);

		// if glyph isn't cached then render it
		if (glyph == null) {
			glyph = renderGlyph(unicodePoint);
			if(glyph == null)
				return null;

			glyphs.put(unicodePoint, glyph);
		} 

		// if texture isn't loaded then load it
		if (glyph.texture == null) {
			glyph.texture = createTexture(glyph);
		}

		return glyph;
	}
	
	public int getLineHeight() {
		// Android reports ascent as a negative distance above the baseline, so this is the full
		// line height; e.g. ascent -20 and descent 6 give 26.
		return descent - ascent;
	}

	protected void invalidate () {
		// Only texture regions are cleared, so the next getGlyph packs the kept bitmap at its new
		// atlas position without rendering it again.
		for (int i = 0; i < glyphs.size(); i++) {
			glyphs.valueAt(i).texture = null;
		}
		if (textCache != null) {
			// A fresh TextCache drops every cached string, so each is rendered again on next
			// request.
			textCache = new TextCache(this);
		}
	}

	protected TextureRegion createTexture (Glyph glyph) {
		final Bitmap bitmap = glyph.bitmap; 
		// Each call packs a new copy into the atlas, which is why getGlyph and TextCache.getGlyph
		// call this only when glyph.texture is null.
		final Pair<Integer,Integer> location = atlas.packBitmap(bitmap);
		final IntRect frame = new IntRect(location.first, location.second, bitmap.getWidth(), bitmap.getHeight());
		final TextureRegion region = new TextureRegion(atlas.getTexture(), frame);	
		return region;
	}

	private Glyph renderGlyph(int unicodePoint) {
		// charBuffer holds one char, so the code point must fit in a single char; toChars throws
		// for one that needs two.
		Character.toChars(unicodePoint, charBuffer, 0);

		textPaint.getTextWidths(charBuffer, 0, 1, widthBuffer);

		// The fractional advance is truncated, and a zero result is raised to 1 pixel.
		int advance = (int)widthBuffer[0];
		if(advance == 0) {
			advance = 1;  // always ensure we advance at least one pixel
		}
		textPaint.getTextBounds(charBuffer, 0, 1, bounds);
		int left = bounds.left;
		int top = bounds.top;

		int w = bounds.width();
		int h = bounds.height();
		
		Glyph myGlyph = new Glyph();
		myGlyph.advance = advance;
		
		// Whitespace and characters with no ink become a transparent square of side advance with
		// zero offsets; e.g. a space with advance 6 gets a blank 6×6 bitmap, so it still has a
		// texture and a sprite like any other glyph.
		boolean handleAsEmpty = Character.isWhitespace(unicodePoint) || w == 0 || h == 0;

		if(handleAsEmpty) {
			w = advance;
			h = advance;
		}
		else {
			myGlyph.offsetX = left;
			// bounds.top is negative above the baseline; e.g. top -15 with ascent -20 gives
			// offsetY -5, and TextField then draws the bitmap at line top + 5, putting its
			// baseline 20 pixels below the line top.
			myGlyph.offsetY = -top + ascent;
		}
		
		if(w <= 0 || h <= 0)
		{
			// Bitmap.createBitmap needs positive sizes, so impossible dimensions fail here with
			// the character named in the message.
			throw new RuntimeException("bitmapW=" + w + ", bitmapH=" + h + ", myText=" + String.valueOf(charBuffer) + " bitmap width and hight must be > 0");
		}
		
		myGlyph.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(myGlyph.bitmap);
		
		canvas.drawRect(0, 0, w, h, fillPaint);
		if(!handleAsEmpty) {
			// Drawing at (-left, -top) moves the ink box's top-left corner to the bitmap origin,
			// so the bitmap is exactly the ink bounds.
			canvas.drawText(charBuffer, 0, 1, -left, -top, textPaint);
		}

		return myGlyph;
	}
	
	public TextPaint getTextPaint()
	{
		return textPaint;
	}
	
	public Canvas getCanvas()
	{
		return canvas;
	}
	
	public Paint getFillPaint()
	{
		return fillPaint;
	}

	public int getAscent() {
		return ascent;
	}

	public TextCache getTextCache() {
		return textCache;
	}
}
