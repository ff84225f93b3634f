/*
 * Displays a string as one ImageSprite per glyph, laid out lazily: setters only mark the layout
 * dirty, and layout runs on the next getWidth, getHeight or doUpdateTransform. layout splits the
 * text into lines with findLine (hard newlines first, then wrapping at wrapWidth), reuses or
 * creates glyph sprites in a child container, hides the leftovers, then shifts lines for
 * alignment. updateShadow copies the visible glyph sprites into a second container inserted at
 * child index 0. FontAtlas.reloadEvent marks the layout dirty so glyphs get fresh texture regions
 * on the next layout; in right-to-left locales layout is handed to TextLayout instead.
 */
package rs.lib.font;

import java.util.Vector;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.render.Stage;
import rs.lib.render.TextureRegion;
import rs.lib.ui3.ShadowStyle;
import rs.lib.util.CoreUtil;

/** ********************************************************************
 *                                                                   *
 * class TextField                                                   *
 *                                                                   *
 * display object that shows text                                    *
 *                                                                   *
 *********************************************************************/
public class TextField extends DisplayObjectContainer {
	private EventListener styleListener = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			invalidateLayout();
		}
	};
	
	private String text;
	private DisplayObjectContainer container;
	public TextStyle style;
	/**
	 * -1 means style.alignment is used.
	 */
	public int alignOverride= -1;
	
	/**
	 * Sprites are never removed, only hidden, so later layouts reuse them by index.
	 */
	private final Vector<ImageSprite> glyphSprites = new Vector<ImageSprite>();
	/**
	 * Index in glyphSprites of each line's first sprite; when alignment is non-zero an extra final
	 * entry holds the total sprite count.
	 */
	private final Vector<Integer> lineStarts = new Vector<Integer>();
	/**
	 * Pen x at the end of each line, including letter spacing after its last glyph.
	 */
	private final Vector<Float> lineWidths = new Vector<Float>();
	private boolean layoutDirty;
	
	protected boolean shadowDirty = false;
	private final Vector<ImageSprite> shadowSprites = new Vector<ImageSprite>();
	private DisplayObjectContainer shadowContainer;
	private ShadowStyle shadowStyle = null;
	
	private FontAtlas fontAtlas;
	private final LineRange lineRange = new LineRange();
	
	protected float measuredWidth = 0;
	protected float measuredHeight = 0;
	
	/**
	 * NaN disables wrapping.
	 */
	private float wrapWidth = Float.NaN;
	private float letterSpacing = 0;
	
	protected int filtering = -1;
	private int lockState = 0;
	
	/**
	 * Entries 4 to 6 hold the red, green and blue of the color as fractions from 0 to 1; the same
	 * array is handed to every glyph sprite.
	 */
	protected final float[] colorTransform = new float[]{0,0,0,1,1,1,1,0};
	
	private TextLayout debugger = null;
	
	/**
	 * Reusable output of findLine; end is exclusive.
	 */
	protected static class LineRange {
		public int start, end;
	}
	
	
	public TextField(FontAtlas fontAtlas, TextStyle style)
	{
		this(fontAtlas, "", style);
	}
	
	public TextField (TextStyle style)
	{
		this(Stage.getCurrent().getFontAtlas(), style);
	}
	
	public TextField (FontAtlas fontAtlas, String text, TextStyle style) {
		
		if(style == null)
		{
			throw new RuntimeException("style is null");
		}
		
		// Assigned before setStyle, which subscribes to this atlas's reloadEvent.
		this.fontAtlas = fontAtlas;
		
		myUpdateIsEnable = true;
		
		container = new DisplayObjectContainer();
		addChild(container);
		
		setText(text);
		setStyle(style);	
		
		if(RsLocale.rightToLeftLocale) {
			debugger = new TextLayout(this);
		}
	}
	
	public void setText (String newText) {
		if(newText == null)
		{
			newText = "";
			// A null text is stored as the empty string, which lays out to zero width and height.
			Log2.warning("text is null");
		}
		
		// Equal text leaves the layout clean, so repeated calls with the same string cost no
		// relayout.
		if (!CoreUtil.equalsNullSafe(text, newText)) {
			text = newText;
			invalidateLayout();
		}
	}
	
	public String getText()
	{
		return text;
	}

	public void setStyle(TextStyle style) {
		// There is no earlier subscription on the first call from the constructor; later calls
		// detach before re-adding so style changes do not pile up subscriptions.
		if(this.style != null) {
			fontAtlas.reloadEvent.remove(styleListener);
		}
		this.style = style;
		fontAtlas.reloadEvent.add(styleListener);
		invalidateLayout();
	}

	@Override
	protected void doDispose() {
		fontAtlas.reloadEvent.remove(styleListener);
	}

	private void invalidateLayout () {
		layoutDirty = true;
	}
	
	public void setWidth(float width) {
		if(measuredWidth != width) {
			// The value lasts only until the next layout, which overwrites measuredWidth.
			measuredWidth = width;
		}
	}
	
	public float getWidth() {
		if (layoutDirty) {
			// Lays out on demand so the width reflects any pending text, style or wrap change.
			layout();
			layoutDirty = false;
		}
		return measuredWidth;
	}
	
	public void setHeight(float height) {
		if(measuredHeight != height) {
			measuredHeight = height;
		}
	}
	
	public float getHeight() {
		if (layoutDirty) {
			layout();
			layoutDirty = false;
		}
		return measuredHeight;
	}

	@Override
	public int getColor() {
		// Rebuilds 0xRRGGBB from the fractions; e.g. (1.0, 0.5, 0.0) gives 0xff, 0x7f (127.5
		// truncated) and 0x00, so 0xff7f00.
		return colorTransform == null ? 0xffffff : 
			((((int)(colorTransform[4] * 0xff)) & 0xff) << 16 |
			(((int)(colorTransform[5] * 0xff)) & 0xff) << 8 |
			((int)(colorTransform[6] * 0xff)) & 0xff);
	}
	
	public void setShadowStyle(ShadowStyle value) {
		if(!CoreUtil.equalsNullSafe(value, shadowStyle)) {
			shadowStyle = value;
			// The shadow is rebuilt on the next doUpdateTransform.
			shadowDirty = true;
		}
	}
	
	
	@Override
	public void setColor(int value) {
		if(super.getColor() != value) {
			super.setColor(value);
			// Runs only on a real change, so the sprites are not touched when the color is set to
			// its current value.
			updateColorTransform2();
		}
	}
	
	
	private void	updateColorTransform2()
	{
		int color = super.getColor();
		// E.g. 0xff8000 gives 1.0, 128/255 ≈ 0.502 and 0.0.
		colorTransform[4] = ((color >>> 16) & 0xff) / 255.0f;
		colorTransform[5] = ((color >> 8) & 0xff) / 255.0f;
		colorTransform[6] = (color & 0xff) / 255.0f;
		int l = glyphSprites.size();
		for(int i = 0; i < l; i++) {
			ImageSprite imageSprite = glyphSprites.get(i);
			// Hidden sprites are skipped; layout sets the array on each sprite it makes visible
			// again.
			if(imageSprite.isVisible()) {
				imageSprite.setColorTransform(colorTransform);
			}
		}
	}
	
	@Override
	protected void doUpdateTransform() {
		// Layout runs first because it sets shadowDirty and the shadow copies the glyph sprites'
		// final positions.
		if (layoutDirty) {
			layout();
			layoutDirty = false;
		}
		if (shadowDirty) {
			updateShadow();
			shadowDirty = false;
		}
	}
	
	/**
	 * Finds the next line in [start, end): skips leading spaces and newlines, stops at the first
	 * newline with trailing blanks trimmed, and otherwise breaks at the last break character once
	 * the summed advances exceed wrapWidth. Example with advance 10 per char and wrapWidth 35 on
	 * "ab cd": the width reaches 40 at 'c' (index 3), the scan back finds the space at 2, and the
	 * line is [0, 2); layout then skips that space and the next line starts at 3.
	 */
	private boolean findLine(int start, int end, GlyphCache glyphs, final LineRange dst) {
		int i;
		// find first non-space in range
		for (i = start; i < end; i++) {
			char c = text.charAt(i);
			if (c != ' ' && c != '\n') {
				break;
			}
		}
		
		// a range holding only spaces keeps its original start
		if (i < end) {
			start = i;
		}
		
		// This is false only when start was already at or past end; a tail of only spaces still
		// returns true and is laid out as a line.
		if (start >= end) {
			return false; // empty range
		}
		
		float currentWidth = 0;
		float maxWidth = wrapWidth;

		for (i = start; i < end; i++) {
			
			char nextChar = text.charAt(i);
			if('\n' == nextChar) {
				// Scans back from the newline past '\r', spaces and newlines, so in "ab \nc" the
				// line is "ab", end 2.
				for (int j = i; j >= start; j--) {
	                nextChar = text.charAt(j);
	                if('\r' != nextChar && ' ' != nextChar && '\n' != nextChar) {
	                	dst.start = start;
	    				dst.end = j+1;
	    				return true;
	                }
				}
			}

			// Looking a glyph up here also packs its texture, so measuring fills the atlas before
			// layout draws.
			Glyph glyph = glyphs.getGlyph(nextChar);
			if(glyph != null) {
				currentWidth += glyph.advance;
	
				// if line overflows break it at the last break character
				if (!Float.isNaN(maxWidth) && currentWidth > maxWidth) {
					// The break character at j is left out of the line, so a space is skipped by
					// layout but a '-', '/' or '.' starts the next line; the scan never looks at
					// start itself, and with no break character the line keeps growing past
					// wrapWidth.
					for (int j = i - 1; j > start; j--) {
		                char c = text.charAt(j);
		                if (' ' == c || '-' == c    || '/' == c || '.' == c) {
		                	dst.start = start;
		    				dst.end = j;
		    				
		    				return true;
		                }
					}
				}
			}
		}

		// No newline and no usable break: the rest of the range is one line.
		dst.start = start;
		dst.end = end;
		return true;
	}
	
	private void layout() {
		boolean locked = isLocked();
		
		if(RsLocale.rightToLeftLocale) {
			if(debugger != null) {
				debugger.layout();
			}
		}
		else {
			
			final GlyphCache glyphs = fontAtlas.getGlyphMap(style);
			if(glyphs == null)
				return;
	
			int start = 0;
			final int length = text.length();
	
			int spriteIndex = 0;
			float x = 0;
			float y = 0;
			// Sprites below this index already exist and are reused; higher indices are created in
			// this pass.
			final int currentLastSpriteIndex = glyphSprites.size();
	
			lineStarts.clear();
			lineWidths.clear();
			final float lineHeight = glyphs.getLineHeight();
			float layoutWidth = 0;
			
			// for each line of text
			while (findLine(start, length, glyphs, lineRange)) {
	
				lineStarts.add(spriteIndex);
				x = 0;
	
				// for each character of line
				for (int i = lineRange.start; i < lineRange.end; i++) {
					
					// get glyph and skip characters without one
					Glyph glyph = glyphs.getGlyph(text.charAt(i));
					if (glyph != null) {
	
						// create a sprite if one doesn't exist yet for this index
						boolean createSprite = spriteIndex >= currentLastSpriteIndex;
						if (createSprite) {
							// A new sprite gets its texture in the constructor; reused ones get it
							// through setTexture below.
							ImageSprite sprite = new ImageSprite(glyph.texture, true);
							sprite.filtering = filtering;
							glyphSprites.add(sprite);
							container.addChild(sprite);
						}
	
						ImageSprite sprite = glyphSprites.get(spriteIndex);
						if (!createSprite) {
							sprite.setTexture(glyph.texture);
						}
						
						sprite.setX((int)(glyph.offsetX + x));
						// y is the line top; subtracting offsetY places the glyph's ink so its
						// baseline sits ascent below the line top.
						sprite.setY((int)(y - glyph.offsetY));
						sprite.setColorTransform(colorTransform);
						
						sprite.setVisible(true);
						// Letter spacing is added after every glyph, the last one too, so it
						// counts in the line width.
						x += glyph.advance + letterSpacing;
						
						spriteIndex++;
					}
				}
	
				y += lineHeight;
				float absx = Math.abs(x);
				lineWidths.add(absx);
				// The widest line becomes the measured width.
				layoutWidth = Math.max(absx, layoutWidth);  
	
				// set next line start after skipping a single space that occurs at the 
				// end of existing line
				start = lineRange.end;
				if (start < text.length() && text.charAt(start) == ' ') {
					start++;
				}
			}
	
			// hide excess glyph sprites
			if (currentLastSpriteIndex > spriteIndex) {
				// Leftover sprites from a longer earlier text are hidden, not removed, for reuse.
				for (int i = spriteIndex; i < currentLastSpriteIndex; i++) {
					glyphSprites.get(i).setVisible(false);
				}
			}
	
			measuredWidth = layoutWidth;
			// Height is line count × lineHeight; empty text gives 0 by 0.
			measuredHeight = y;
			// Glyph positions changed, so the shadow must be copied again.
			shadowDirty = true;
	
			final int align = alignOverride == -1 ? style.alignment : alignOverride;

			if(align != 0) {
				// Sentinel so the last line also has an end index; numLines counts lines, not
				// entries.
				lineStarts.add(spriteIndex);
	
				final int numLines = lineStarts.size() - 1;
				for (int ln = 0; ln < numLines; ln++) {
	
					int glyphIdx1 = lineStarts.get(ln);
					int glyphIdx2 = lineStarts.get(ln + 1);
	
					float lineWidth = lineWidths.get(ln);
	
					// measure how much to offset each line
					float dx = align == 2 ? -lineWidth : -lineWidth / 2;
	
					// offset each line
					for (int i = glyphIdx1; i < glyphIdx2; i++) {
						ImageSprite sprite = glyphSprites.get(i);
						// The cast truncates toward zero, so fractional shifts lose up to a pixel.
						sprite.setX((int)(sprite.getX() + dx));
					}
				}
			}
		}
	}
	
	private void updateShadow() {
		
		if(shadowStyle == null) {
			// Shadow sprites are hidden, not removed, so a later style can reuse them.
			int n = shadowSprites.size();
			for(int i = 0; i < n; i++) {
				shadowSprites.get(i).setVisible(false);
			}
			return;
		}
		
		int n = glyphSprites.size();
		int faceN = 0;
		// Counts the leading visible sprites and stops at the first hidden one, relying on layout
		// making sprites 0 to spriteIndex-1 visible and hiding the rest.
		for(int i = 0; i < n; i++)
		{
			ImageSprite glyphSprite = glyphSprites.get(i);
			if(glyphSprite.isVisible())
			{
				faceN++;
			}
			else
			{
				break;
			}
		}
		
		int shadowN = shadowSprites.size();
		for(int i = 0; i < faceN; i++) {
			ImageSprite glyphSprite = glyphSprites.get(i);
			TextureRegion texture = glyphSprite.getTexture();
			boolean isnew = i >= shadowN;
			
			if(isnew) {
				// The shadow shares the glyph's texture region; only its color, alpha and position
				// differ.
				ImageSprite shadowSprite = new ImageSprite(texture);
				shadowSprites.add(shadowSprite);
				
				if(shadowContainer == null) {
					shadowContainer = new DisplayObjectContainer();
					// Created on first need and inserted at child index 0, ahead of the glyph
					// container.
					addChildAt(shadowContainer, 0);
				}
				shadowContainer.addChild(shadowSprite);
				
			}
			
			ImageSprite shadowSprite = shadowSprites.get(i);
			if(!isnew) {
				shadowSprite.setTexture(texture);
			}
			
			// Each shadow is offset from its glyph by the style's x and y.
			shadowSprite.setX(glyphSprite.getX() + shadowStyle.x);
			shadowSprite.setY(glyphSprite.getY() + shadowStyle.y);
			
			shadowSprite.setScaleX(glyphSprite.getScaleX());
			shadowSprite.setScaleY(glyphSprite.getScaleY());
			
			shadowSprite.setColor(shadowStyle.color);
			shadowSprite.setAlpha(shadowStyle.alpha);
			shadowSprite.setVisible(true);
		}
		
		if(shadowN > faceN) {
			for(int i = faceN; i < shadowN; i++) {
				// Shadows left over from a longer text are hidden.
				shadowSprites.get(i).setVisible(false);
			}
		}
	}
	
	public void setWrapWidth(float wrapWidth)
	{
		// NaN never equals itself, so setting NaN while already NaN still invalidates the layout.
		if(this.wrapWidth == wrapWidth)
			return;
		
		this.wrapWidth = wrapWidth;
		invalidateLayout();
	}
	
	public void setLetterSpacing(float letterSpacing)
	{
		if(this.letterSpacing == letterSpacing)
			return;
		
		this.letterSpacing = letterSpacing;
		invalidateLayout();
	}
	
	public FontAtlas getFontAtlas() {
		return fontAtlas;
	}

	public Vector<ImageSprite> getGlyphSprites() {
		return glyphSprites;
	}

	public Vector<Integer> getLineStarts() {
		return lineStarts;
	}

	public Vector<Float> getLineWidths() {
		return lineWidths;
	}

	public LineRange getLineRange() {
		return lineRange;
	}

	public DisplayObjectContainer getContainer()
	{
		return container;
	}
	
	public float getWrapWidth()
	{
		return wrapWidth;
	}

	/**
	 * The laid out text size, the same as getWidth and getHeight.
	 */
	public float getTextWidth() {
		return getWidth();
	}

	public float getTextHeight() {
		return getHeight();
	}

	/**
	 * Wraps lines at the given width, as setWrapWidth does.
	 */
	public void setMaxWidth(float value) {
		setWrapWidth(value);
	}
	
	private boolean isLocked()
	{
		return lockState == 1;
	}
	
	public void setFiltering(int value) {
		// Applied only to sprites created after this call; existing glyph sprites keep their
		// value.
		filtering = value;
	}
}
