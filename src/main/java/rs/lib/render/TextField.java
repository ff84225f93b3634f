/*
 * Lays out a string as one sprite per glyph from a SlotTable looked up by outline.label, with
 * optional shadow copies behind it. doUpdateTransform and the size getters run layoutText lazily
 * while layoutDirty is set. layoutText breaks lines with findLineBreak, reuses or adds sprites in
 * glyphs, hides leftovers, records the sizes, aligns lines and marks shadowDirty. layoutShadow
 * then mirrors the visible glyph sprites into shadowGlyphs, offset and tinted by shadowStyle, or
 * hides them all when there is no style.
 */
package rs.lib.render;

import java.util.Vector;

import rs.lib.ui3.Glyph;
import rs.lib.ui3.ShadowStyle;

public class TextField extends DisplayObjectContainer {

	public NameRange outline;
	public int alignment;

	private DisplayObjectContainer glyphContainer;
	private DisplayObjectContainer backgroundContainer;

	private Vector<ImageSprite> glyphs;
	private Vector<ImageSprite> shadowGlyphs;
	/**
	 * Index in glyphs of each line's first sprite; when aligning, layoutText appends one more
	 * entry, so line i spans entries i to i+1.
	 */
	private Vector<Integer> lineStarts;
	/**
	 * Unscaled line widths, parallel to lineStarts.
	 */
	private Vector<Float> lineWidths;

	private String text;
	private LineRange lineRange;

	private float[] colorTransform;
	private float textWidth;
	private float textHeight;
	/**
	 * Wrapping width in unscaled glyph units; NaN turns wrapping off.
	 */
	private float maxWidth;
	private int filtering;

	private boolean layoutDirty;
	private boolean shadowDirty;

	private ShadowStyle shadowStyle;

	public String getText() {
		return text;
	}

	public void setTextWidth(float value) {
		// Only stores the value; the next layout overwrites it.
		if (this.textWidth != value) {
			this.textWidth = value;
		}
	}

	public float getTextWidth() {
		if (layoutDirty) {
			layoutText();
			layoutDirty = false;
		}

		return this.textWidth;
	}

	public void setTextHeight(float value) {
		if (this.textHeight != value) {
			this.textHeight = value;
		}
	}
	public float getTextHeight() {
		if (layoutDirty) {
			layoutText();
			layoutDirty = false;
		}

		return this.textHeight;
	}

	public int getColor() {
		if (colorTransform == null) {
			return 0xffffff;
		}

		// Entries 4 to 6 of colorTransform are 0..1 multipliers; 0.5 gives (int)127.5 = 127 =
		// 0x7f.
		return ((int)(255 * colorTransform[4]) & 0xff) << 16 | ((int)(255 * colorTransform[5]) & 0xff) << 8 | ((int)(255 * colorTransform[6]) & 0xff);
	}
	public void setColor(int value) {
		// Like getColor, a null colorTransform stands for white; it is created on the first call.
		if (colorTransform == null) colorTransform = new float[]{0, 0, 0, 1, 1, 1, 1, 0};
		// Example: 0x336699 stores 0x33/255 = 0.2, 0x66/255 = 0.4 and 0x99/255 = 0.6.
		colorTransform[4] = ((float)((value >>> 16) & 0xff)) / 255.f;
		colorTransform[5] = ((float)((value >> 8) & 0xff)) / 255.f;
		colorTransform[6] = ((float)(value & 0xff)) / 255.f;

		setColorTransform(colorTransform);
	}


	protected void doUpdateTransform() {
		if (layoutDirty) {
			layoutText();
			layoutDirty = false;
		}

		// The shadow runs after text layout because it copies positions from the glyph sprites
		// that layout has just set.
		if (shadowDirty) {
			layoutShadow();
			shadowDirty = false;
		}
	}


	/**
	 * Fills range with the next line's [start, end) in text, searching from start, and returns
	 * false when only spaces and newlines remain.
	 */
	private boolean findLineBreak(int start, int end, SlotTable slotTable, LineRange range) {
		char ch;
		int index;

		//
		// ignore starting spaces
		//
		for(index = start; index < end; index++) {
			ch = text.charAt(index);
			if (ch != ' ' && ch != '\n') {
				start = index;
				break;
			}
		}

		if (index >= end) {
			return false;
		}

		float lineWidth = 0;
		int prevChar = -1;
		float maxWidth = this.maxWidth;

		for(index = start; index < end; index++) {
			//
			// if no spaces found then simply split by text field width
			//
			ch = text.charAt(index);
			// At a newline the line ends after its last character that is not a space, CR or
			// newline; the leading skip guarantees that start qualifies.
			if ('\n' == ch) {
				//
				// append till the previous non empty character
				//
				for (int i = index; i >= start; i--) {
					ch = text.charAt(i);
					if ('\r' == ch || ' ' == ch || '\n' == ch) continue;

					range.start = start;
					range.end = i + 1;
					return true;
				}
			}

			Glyph glyph = slotTable.frames.get(ch);
			if (glyph != null) {
				// Kerning against the previous glyph is added only when it is nonzero.
				if (prevChar != -1 && glyph.kerning.get(prevChar, 0) != 0) {
					lineWidth += glyph.kerning.get(prevChar);
				}

				lineWidth += glyph.advance;

				if (!Float.isNaN(maxWidth) && lineWidth > maxWidth) {
					//
					// try to find the space character so that we can split the sentence
					//
					for(int i = index - 1; i > start; i--) {
						char ch1 = text.charAt(i);
						if (' ' == ch1) {
							range.start = start;
							range.end = i;
							return true;
						}
					}

					//
					// no space character found, we could do something fancier here like line splitting by letters but we just split at the width
					//
				}

				prevChar = ch;
			}
		}

		// Reached when no newline or wrap point was found, including an over-wide line with no
		// spaces, so the rest of the text forms one line.
		range.start = start;
		range.end = end;
		return true;
	}


	private void layoutText() {
		// Without a slot table for outline.label nothing is laid out, and earlier sprites are kept
		// as they are.
		SlotTable slotTable = Stage.getCurrent().getTouchHandler().getSlotTable(outline.label);
		if (slotTable == null) {
			return;
		}

		Glyph glyph;

		int textLength = text.length();
		lineStarts.clear();
		lineWidths.clear();

		int glyphsAvailable = glyphs.size();
		int glyphIndex = 0;

		//
		// calculate width before the glyph is scaled
		//
		float scale = outline.startOffset == -1 ? 1.f : (float)outline.startOffset / (float)slotTable.frameWidth;
		// Caps the output at 100 lines; any text beyond that is not placed.
		int maxLineCount = 100;
		float maxLineWidth = 0;

		ImageSprite sprite;

		int pos = 0;
		int lineCount = 0;
		float lineY = 0;

		while(lineCount < maxLineCount) {
			if (!findLineBreak(pos, textLength, slotTable, lineRange)) {
				break;
			}

			lineStarts.add(glyphIndex);
			lineCount++;

			float lineWidth = 0;
			int prevChar = -1;
			for(int i = lineRange.start; i < lineRange.end; i++) {
				char ch = text.charAt(i);
				glyph = slotTable.frames.get(ch);
				// Characters missing from the table take no sprite and add no width.
				if (glyph == null) {
					continue;
				}
				if (prevChar != -1 && glyph.kerning.get(prevChar, 0) != 0) {
					lineWidth += glyph.kerning.get(prevChar);
				}

				// Sprites are pooled: indices past the pool create and attach new sprites, while
				// existing ones just get the new texture.
				boolean newSprite = (glyphIndex >= glyphsAvailable);
				if (newSprite) {
					sprite = new ImageSprite(glyph.texture);
					sprite.filtering = filtering;
					glyphs.add(sprite);
					glyphContainer.addChild(sprite);
				}
				sprite = glyphs.get(glyphIndex);
				if (!newSprite) {
					sprite.setTexture(glyph.texture);
				}
				sprite.setX((glyph.x + lineWidth) * scale);
				sprite.setY((glyph.y + lineY) * scale);
				sprite.setScaleX(scale);
				sprite.setScaleY(scale);
				sprite.setColorTransform(colorTransform);
				sprite.setVisible(true);

				lineWidth += glyph.advance;

				glyphIndex++;
				prevChar = ch;
			}

			lineWidths.add(lineWidth);

			maxLineWidth = Math.max(lineWidth, maxLineWidth);
			// The +1 skips the separator; findLineBreak also skips leading spaces and newlines.
			pos = lineRange.end + 1;
			lineY += slotTable.frameHeight;
		}

		// Sprites beyond this layout's glyph count are hidden rather than removed, so they can be
		// reused.
		if (glyphsAvailable > glyphIndex) {
			for(int i = glyphIndex; i < glyphsAvailable; i++) {
				sprite = glyphs.get(i);
				sprite.setVisible(false);
			}
		}

		this.textWidth = maxLineWidth * scale;
		this.textHeight = lineY * scale;
		shadowDirty = true;

		// -1 falls back to outline.endOffset; 0 leaves lines left-aligned, 2 right-aligns them,
		// and any other value centres them.
		int alignment = this.alignment == -1 ? outline.endOffset : this.alignment;
		if (alignment != 0) {
			//
			// horizontal alignment of each line
			//
			lineStarts.add(glyphIndex);
			lineCount = lineStarts.size() - 1;
			for(int i = 0; i < lineCount; i++) {
				int start = lineStarts.get(i);
				int end = lineStarts.get(i + 1);
				float width = lineWidths.get(i);
				float offsetx;
				// Offsets are unscaled widths times scale: width 100 at scale 0.5 shifts
				// right-aligned lines by -50 and centred ones by -25, around x = 0.
				if (alignment == 2) {
					// right
					offsetx = -width * scale;
				}
				else {
					// center
					offsetx = -width / 2 * scale;
				}

				for(int j = start; j < end; j++) {
					sprite = glyphs.get(j);
					sprite.setX(sprite.getX() + offsetx);
				}
			}
		}
	}

	private void layoutShadow() {
		int count, targetIndex;

		if (shadowStyle == null) {
			//
			// remove shadow
			//
			count = shadowGlyphs.size();
			for(int i = 0; i < count; i++) {
				shadowGlyphs.get(i).setVisible(false);
			}

			return;
		}

		// n counts the leading visible glyphs; layoutText hides only a trailing run, so this
		// equals the number of glyphs it placed.
		count = glyphs.size();
		int n = 0;
		ImageSprite source;
		for(int i = 0; i < count; i++) {
			source = glyphs.get(i);
			if (!source.isVisible()) break;

			n = i + 1;
		}

		targetIndex = shadowGlyphs.size();

		for(int i = 0; i < n; i++) {
			source = glyphs.get(i);
			TextureRegion texture = source.getTexture();
			boolean newSprite = (i >= targetIndex);
			if (newSprite) {
				ImageSprite shadow = new ImageSprite(texture);
				shadowGlyphs.add(shadow);
				if (backgroundContainer == null) {
					backgroundContainer = new DisplayObjectContainer();
					// Inserted at index 0, ahead of the glyph container, and only once a shadow is
					// first needed.
					addChildAt(backgroundContainer, 0);
				}
				backgroundContainer.addChild(shadow);
			}
			ImageSprite shadow = shadowGlyphs.get(i);
			if (!newSprite) {
				shadow.setTexture(texture);
			}
			shadow.setX(source.getX() + shadowStyle.offsetX);
			shadow.setY(source.getY() + shadowStyle.offsetY);
			shadow.setScaleX(source.getScaleX());
			shadow.setScaleY(source.getScaleY());
			shadow.setColor(shadowStyle.color);
			shadow.setAlpha(shadowStyle.alpha);
			shadow.setVisible(true);
		}

		// Extra shadows left over from a longer earlier text are hidden.
		if (targetIndex > n) {
			for(int i = n; i < targetIndex; i++) {
				shadowGlyphs.get(i).setVisible(false);
			}
		}
	}


	/**
	 * Mutable holder that findLineBreak fills in, reused across lines.
	 */
	private static class LineRange {
		public int start;
		public int end;
	}
}
