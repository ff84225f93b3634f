package rs.lib.font;

import java.util.Vector;

import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;

/**
 * Lays out a TextField's text into one pooled glyph sprite per glyph, line by line, and reverses
 * runs so right-to-left text reads correctly.
 */
public class TextLayout {
	private String text;
	private TextField textField;
	private Vector<ImageSprite> sprites;
	private Vector<Integer> lineStarts;
	private Vector<Float> lineWidths;
	private TextField.LineRange lineRange;
	private DisplayObjectContainer container;

	private Vector<Integer> runs;

	TextLayout(TextField tf) {
		textField = tf;
		sprites = tf.getGlyphSprites();
		lineStarts = tf.getLineStarts();
		lineWidths = tf.getLineWidths();
		lineRange = tf.getLineRange();
		container = tf.getContainer();
		runs = new Vector<Integer>();
	}

	/**
	 * Fills r with the next line, from lineStart up to endIndex, and returns false only when
	 * lineStart is already at or past endIndex.
	 */
	private boolean findLine(int lineStart, int endIndex, GlyphCache fontAtlas, TextField.LineRange r) {
		int start = lineStart;

		while (start < endIndex) {
			char ch = text.charAt(start);
			if (ch != ' ' && ch != '\n') break;
			start++;
		}
		// only whitespace is left, so the line keeps its original start
		if (start >= endIndex) start = lineStart;

		// Leading spaces and new-lines are skipped, so a wrapped line never starts with blank
		// space.
		if (start < endIndex) {
			float runningWidth = 0;
			float wrapWidth = textField.getWrapWidth();

			for (int i = start; i < endIndex; i++) {
				Glyph gd = null;
				char ch = text.charAt(i);
				// shortcut zap word before new-line
				if ('\n' == ch) {
					int j = i;

					// backwards find letter before whitespace
					while (j >= start) {
						ch = text.charAt(j);
						if ('\r' != ch && ' ' != ch && '\n' != ch) {
							r.start = start;
							r.end = j + 1;
							return true;
						}
						j--;
					}
				}

				// An Arabic word is looked up as one glyph through the text cache, not letter by
				// letter.
				if (isArabic(ch)) {
					/*
					 * find the whole word so that its glyph can be looked up as one piece.
					 */
					int j = i + 1; // note, use a new linear iterator to find whole arabic "text element"

					while (j < endIndex) {
						char nextChar = text.charAt(j);
						if (!isArabic(nextChar) || !Character.isLetter(nextChar)) {
							String word = text.substring(i, j);
							gd = fontAtlas.getTextCache().getGlyph(word);
							break;
						}
						j++;
					}
					// When the word runs to endIndex no glyph is measured, so a final Arabic word
					// never triggers a wrap.
					if (j == endIndex) {
						// reached the end of input text
						break;
					} else {
						// i should now be incremented to j by for loop so set i to last in loop
						i = j - 1;
					}
				} else {
					// single character glyph
					gd = fontAtlas.getGlyph(ch);
				}

				if (gd != null) {

					runningWidth += gd.advance;

					// A NaN wrap width turns wrapping off, so the whole range becomes one line.
					if (!Float.isNaN(wrapWidth)) {

						if (runningWidth > wrapWidth) {
							// Breaks at the last space before the overflowing glyph, with the
							// space left out of the line; if no space exists the line keeps
							// growing.
							for (int j = i - 1; j > start; j--) {
								ch = text.charAt(j);
								if (' ' == ch) {
									r.start = start;
									r.end = j;
									return true;
								}
							}
						}

					}
				}
			}
			r.start = start;
			r.end = endIndex;
			return true;
		}

		return false;
	}

	protected void layout() {
		text = textField.getText();
		GlyphCache fontAtlas = textField.getFontAtlas().getGlyphMap(textField.style);
		TextCache textCache = fontAtlas.getTextCache();

		if (fontAtlas != null) {
			int startIndex = 0;
			int endIndex = text.length();

			lineStarts.clear();
			lineWidths.clear();
			sprites.clear();
			container.removeChildren();

			// Sprites are cleared just above, so this count starts at zero and every glyph gets a
			// new sprite.
			int numSpritesBefore = sprites.size(), numSpritesUsed = 0;

			float yOffset = 0;
			float lineHeight = fontAtlas.getLineHeight();
			float maxWidth = 0;

			// we start at head, have linerange, findline fills it

			while (findLine(startIndex, endIndex, fontAtlas, lineRange)) {
				// record the first sprite of this line

				lineStarts.add(numSpritesUsed);

				float lineWidth = 0;
				int runLength = 0;
				int runDirection, oldDirection, beforeOldDirection;
				runs.clear();

				// This compares references, not contents, so it passes even for an empty range; an
				// empty range just adds no sprites.
				if (text.substring(lineRange.start, lineRange.end) != "") {
					beforeOldDirection = -1;
					oldDirection = -1;
					runDirection = 0;
					int beforeOldRunLength = 0;
					int oldRunLength = 0;
					float x = 0;

					int endText = lineRange.end;
					for (int i = lineRange.start; i < endText; ++i) {
						Glyph gd = null;
						char ch = text.charAt(i);

						// Direction codes are 0 for right-to-left, 1 for left-to-right and 2 for a
						// space; '%' and other non-RTL characters keep 0.
						int direction = 0;
						// TODO: This is weak - fine for English and Arabic/Hebrew but better support for other
						// languages would be nice

						if (Character.getDirectionality(ch) == Character.DIRECTIONALITY_RIGHT_TO_LEFT
								|| Character.getDirectionality(ch) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
								|| Character.getDirectionality(ch) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING
								|| Character.getDirectionality(ch) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) direction = 0;
						else if (ch != "%".charAt(0)) direction = 1;

						if (ch == ' ') direction = 2;

						// no glyph placed yet: the first run takes this direction

						if (x == 0) {
							runDirection = direction;
						}

						if (runDirection != direction) {
							// A left-to-right run, a space run and another left-to-right run are
							// folded into one, so spaces between Latin words are not reordered.
							if (runDirection == 1 && oldDirection == 2 && beforeOldDirection == 1) {
								// merge last ltr and ws to space
								int s = runs.size();
								runs.remove(s - 1);
								runs.remove(s - 2);
								runLength += beforeOldRunLength + oldRunLength;
								oldRunLength = -1;
								oldDirection = -1;
							}

							// A run packs its direction in the high 16 bits and its length in the
							// low 16 bits; for example, direction 1 and length 5 pack to 0x10005.
							runs.add((runDirection << 16) | (runLength));

							beforeOldDirection = oldDirection;
							oldDirection = runDirection;
							runDirection = direction;
							beforeOldRunLength = oldRunLength;
							oldRunLength = runLength;
							runLength = 0;
						}


						// look up a whole arabic word as one glyph
						if (isArabic(ch) && Character.isLetter(ch)) {
							String s = text;
							// TODO: Limit amount of characters included in arabic text element to avoid choking atlas
							// creation

							int j = i + 1;
							for (; j < endIndex; ++j) {
								if (!isArabic(s.charAt(j))) break;
							}
							String word = text.substring(i, j);
							gd = textCache.getGlyph(word);

							// i should now be incremented to j by for loop so set i to j - 1
							i = j - 1;
						} else {
							gd = fontAtlas.getGlyph(ch);
						}
						if (gd != null) {

							boolean instance = numSpritesUsed >= numSpritesBefore;
							// Pool sprites and create, update textures as necessary
							if (instance) {

								ImageSprite sprite = new ImageSprite(gd.texture, true);
								sprite.filtering = textField.filtering;
								sprites.add(sprite);
								container.addChild(sprite);
								++numSpritesBefore;
							}

							ImageSprite instanceSprite = sprites.get(numSpritesUsed);

							if (!instance) {
								instanceSprite.setTexture(gd.texture);
							}

							// The sprite's x holds its width here for now; the flip loop below
							// reads it back and then sets the final position.
							instanceSprite.setX(gd.offsetX + gd.advance);
							instanceSprite.setY((int) (yOffset - gd.offsetY));

							instanceSprite.setColorTransform(textField.colorTransform);
							instanceSprite.setVisible(true);

							x += gd.advance;
							++numSpritesUsed;
							// The length counts placed sprites, so a character with no glyph adds
							// nothing to the run.
							++runLength;

						}
					}

					// The last open run is closed here, with the same merge rule as within the
					// loop.
					if (runLength > 0) {
						// merge last run if ltr and previous is [ltr ws]
						if (runDirection == 1 && oldDirection == 2 && beforeOldDirection == 1) {
							// merge last ltr and ws to space
							int s = runs.size();
							runs.remove(s - 1);
							runs.remove(s - 2);
							runLength += beforeOldRunLength + oldRunLength;
						}

						runs.add((runDirection << 16) | (runLength));
					}

					int pen = numSpritesUsed - 1;
					int runCount = runs.size();

					// flip
					lineWidth = 0;

					// Runs are walked from the last to the first, and sprites from the last used
					// back. A left-to-right run keeps its inner order; other runs are placed
					// reversed.
					for (int j = 0; j < runCount; ++j) {
						int c = runCount - j - 1;
						Integer run = runs.get(c);
						int d = (run >> 16);
						Integer l = (run & ((1 << 16) - 1));

						for (int b = 0; b < l; ++b) {
							ImageSprite s = sprites.get(pen - (d == 1 ? (int) l - b - 1 : b));
							float w = s.getX();
							s.setX(lineWidth);
							lineWidth += w;
						}

						pen -= l;
					}

				} // end of non-empty text
				yOffset += lineHeight;

				lineWidth = Math.abs(lineWidth);
				lineWidths.add(lineWidth);
				maxWidth = Math.max(lineWidth, maxWidth);

				// The +1 skips the character that ended the line, such as a space or a new-line.
				startIndex = lineRange.end + 1;
			}

			textField.measuredWidth = maxWidth;
			textField.measuredHeight = yOffset;
			textField.shadowDirty = true;

			// set last line start
			lineStarts.add(numSpritesUsed);
		}
	}

	/**
	 * Checks Arabic Unicode blocks, including the presentation forms and the supplementary ranges
	 * above 0xFFFF.
	 */
	private boolean isArabic(int ch) {
		return (0x0600 <= ch && ch <= 0x06FF) || (0x0750 <= ch && ch <= 0x077F) || (0x08A0 <= ch && ch <= 0x08FF)
				|| (0xFB50 <= ch && ch <= 0xFDFF) || (0xFE70 <= ch && ch <= 0xFEFF) || (0x10A80 <= ch && ch <= 0x10A9F)
				|| (0x10A60 <= ch && ch <= 0x10A7F) || (0x1EE00 <= ch && ch <= 0x1EEFF) || (0xFB50 <= ch && ch <= 0xFDFF);
	}

}
