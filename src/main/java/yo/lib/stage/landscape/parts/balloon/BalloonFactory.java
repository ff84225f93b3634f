/*
 * Randomly paints a balloon display object. randomiseBalloon shows or hides the "sign_mc" child,
 * then picks one painting scheme. Each scheme recolours the cells named "p<row>_<col>" inside the
 * "body_mc" child, on a 5 by 9 grid. The fill helpers share that grid walk and skip any cell that
 * is absent, so a body with fewer cells is painted only in part, without error. The stage model is
 * read only when a flag is rolled, to decide whether one flag is swapped for another.
 */
package yo.lib.stage.landscape.parts.balloon;

import rs.lib.Log2;
import rs.lib.color.ColorUtil;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.util.RandomUtil;

import yo.lib.stage.model.YoStageModel;

public class BalloonFactory {
	private static final int PASTEL_PURPLE = 9139621;
	private static final int PASTEL_ORANGE = 16689730;
	private static final int PASTEL_YELLOW = 16181816;
	private static final int PASTEL_GREEN = 6926924;
	private static final int PASTEL_BLUE = 1935829;
	private static final int PASTEL_RED = 14443881;
	private static final int PASTEL_BLACK = 4144959;
	private static final int WHITE = 16777215;
	private static final int INDEX_RUSSIA = 5;
	/**
	 * Single colours that paintSolid picks from.
	 */
	private static int[] SOLID_COLORS = new int[] {
			PASTEL_BLUE,
			PASTEL_RED,
			PASTEL_GREEN,
			WHITE,
			PASTEL_PURPLE,
			PASTEL_ORANGE

	};
	/**
	 * Two-colour pairs for paintStripes. The array is an Object[], so the picked element is cast
	 * back to int[]. Several pairs use a brightness-adjusted copy of the same colour, computed
	 * once when the class loads.
	 */
	private static Object[] PAIR_PATTERNS = new Object[] {
			new int[] { PASTEL_ORANGE, WHITE },
			new int[] { PASTEL_GREEN, ColorUtil.applyBrightness2(PASTEL_GREEN, .2f) },
			new int[] { PASTEL_BLUE, ColorUtil.applyBrightness2(PASTEL_BLUE, .2f) },
			new int[] { PASTEL_RED, ColorUtil.applyBrightness2(PASTEL_RED, .2f) },
			new int[] { PASTEL_BLUE, PASTEL_RED },
			new int[] { PASTEL_RED, WHITE },
	};
	private final YoStageModel myStageModel;

	/**
	 * Five rows by nine columns, matching the body grid. fillMatrix paints cells marked 1 with
	 * colorOn and cells marked 0 with colorOff. Row 2 forms the horizontal bar and columns 3 and 4
	 * the upright.
	 */
	private static final int[][] CROSS = new int[][]{
			{0,0,0,1,1,0,0,0,0},
			{0,0,0,1,1,0,0,0,0},
			{1,1,1,1,1,1,1,1,1},
			{0,0,0,1,1,0,0,0,0},
			{0,0,0,1,1,0,0,0,0}
	};

	public BalloonFactory(YoStageModel stageModel) {
		myStageModel = stageModel;
	}

	public void randomiseBalloon(DisplayObjectContainer balloonMc) {
		// A 20% chance of showing the sign.
		boolean hasSign = Math.random() < .2 ? true : false;

		balloonMc.getChildByName("sign_mc").setVisible(hasSign);

		// One roll chooses the scheme: below 0.2 takes the rainbow branch, 0.2 up to 0.7 a flag,
		// and the remaining 0.3 a stripe or solid fill.
		float roll = (float) Math.random();

		if (roll < 0.2) {
			if (roll < 0.5) {
				paintRainbowSquares(balloonMc);
			}
			else {
				paintRainbowStripes(balloonMc);
			}

		} else if (roll < 0.7) {
			paintRandomFlag(balloonMc);
		} else {
			// With a sign, the choice is 0 or 1 (stripes or solid). Without a sign, floor(random *
			// 1) is always 0, so only stripes are painted.
			float choices = hasSign ? 2 : 1;
			int choice = (int) Math.floor(Math.random()*choices);
			if (choice == 0) {
				paintStripes(balloonMc);
			} else if (choice == 1) {
				paintSolid(balloonMc);
			}
		}
	}

	private static void paintSolid(DisplayObjectContainer balloonMc) {
		fillStripes(balloonMc, new int[] {RandomUtil.randomElement(SOLID_COLORS)}, false);
	}

	private static void paintStripes(DisplayObjectContainer balloonMc) {
		boolean horizontal = Math.random() < 0.5;
		// randomOffset rotates which colour of the pair leads. For example, offset 1 on a
		// two-colour pair starts row or column 0 with the second colour.
		fillStripes(balloonMc, (int[]) RandomUtil.randomElement(PAIR_PATTERNS), horizontal, true);
	}

	private static void paintRainbowStripes(DisplayObjectContainer balloonMc) {
		boolean horizontal = Math.random() < .5 ? true : false;
		fillStripes(balloonMc, new int[]{PASTEL_RED, PASTEL_ORANGE, PASTEL_YELLOW, PASTEL_GREEN, PASTEL_BLUE, PASTEL_PURPLE}, horizontal, true);
	}

	private static void paintRainbowSquares(DisplayObjectContainer balloonMc) {
		fillRandomCells(balloonMc, new int[]{PASTEL_RED, PASTEL_ORANGE, PASTEL_YELLOW, PASTEL_GREEN, PASTEL_BLUE, PASTEL_PURPLE});
	}

	/**
	 * Rows 0 and 1 take one colour across every column. Rows 2 to 4 alternate: even columns (0, 2,
	 * ..., 8) get one colour and odd columns another.
	 */
	private static void fillUsa(DisplayObjectContainer balloonMc) {
		DisplayObjectContainer bodyMc = (DisplayObjectContainer)balloonMc.getChildByName("body_mc");

		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 9; col++) {
				DisplayObject dob = bodyMc.getChildByName("p" + (row + 1) + "_" + (col + 1));
				if (dob == null) {
					continue;
				}

				int color = 0x0263b4;
				if (row > 1) {
					color = 0xdd2853;
					if (col % 2 == 0) {
						color = 0xffffff;
					}
				}

				dob.setColor(color);
			}
		}
	}

	/**
	 * matrix needs at least 5 rows of at least 9 entries, or indexing throws
	 * ArrayIndexOutOfBoundsException. Any value other than 1 counts as off.
	 */
	private static void fillMatrix(DisplayObjectContainer balloonMc, int[][] matrix, int colorOn, int colorOff) {
		DisplayObjectContainer bodyMc = (DisplayObjectContainer)balloonMc.getChildByName("body_mc");

		for (int row = 0; row < 5; row++) {
			int[] rowPattern = matrix[row];
			for (int col = 0; col < 9; col++) {
				DisplayObject dob = bodyMc.getChildByName("p" + (row + 1) + "_" + (col + 1));
				if (dob == null) {
					continue;
				}

				int index = rowPattern[col];
				int color = index == 1 ? colorOn : colorOff;

				dob.setColor(color);
			}
		}
	}

	private static void fillStripes(DisplayObjectContainer mc, int[] colors, boolean horizontal) {
		fillStripes(mc, colors, horizontal, false);
	}

	/**
	 * The colour index is the row (horizontal) or the column, plus offset, modulo the palette
	 * length, so shorter palettes repeat. With 2 colours and offset 0, columns 0, 2, 4 and so on
	 * get colors[0]. colors must be non-empty, because both the modulo and the random offset use
	 * its length.
	 */
	private static void fillStripes(DisplayObjectContainer balloonMc, int[] colors, boolean horizontal, boolean randomOffset) {
		int offset = 0;
		if (randomOffset) {
			offset = (int) Math.floor(Math.random()*colors.length);
		}
		DisplayObjectContainer bodyMc = (DisplayObjectContainer)balloonMc.getChildByName("body_mc");

		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 9; col++) {
				DisplayObject dob = bodyMc.getChildByName("p" + (row + 1) + "_" + (col + 1));
				if (dob == null) {
					continue;
				}
				int index = horizontal ? row : col;
				int color = colors[(index + offset) % colors.length];

				dob.setColor(color);
			}
		}
	}

	/**
	 * Each cell draws its colour on its own, so neighbouring cells may share a colour.
	 */
	private static void fillRandomCells(DisplayObjectContainer balloonMc, int[] colors) {
		DisplayObjectContainer bodyMc = (DisplayObjectContainer)balloonMc.getChildByName("body_mc");

		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 9; col++) {
				DisplayObject dob = bodyMc.getChildByName("p" + (row + 1) + "_" + (col + 1));
				if (dob == null) {
					continue;
				}

				int color = colors[(int) Math.floor(Math.random()*colors.length)];
				dob.setColor(color);
			}
		}
	}

	private void paintRandomFlag(DisplayObjectContainer balloonMc) {
		// An index from 0 to 8, matching the switch cases.
		int flag = (int) (Math.floor(Math.random()*9));
		// The Russian flag is replaced for Ukrainian locations or a Ukrainian locale
		boolean ukrainian = false;
		// The location is checked first. Failing that, any current locale string that contains
		// "uk" after lowercasing counts, not only an exact code.
		if (flag == INDEX_RUSSIA) {
			if (myStageModel.getLocation().getInfo().isUkraine()) {
				ukrainian = true;
			}
			else {
				if (RsLocale.getCurrentLocale().toLowerCase().indexOf("uk") == -1) {
					ukrainian = false;
				} else {
					ukrainian = true;
				}
			}
		}

		if (flag == INDEX_RUSSIA && ukrainian) {
			// When the swap applies, case 4 is painted for two of the nine possible rolls.
			flag = 4;
		}
		switch (flag) {
			case 0:
				// A five-entry horizontal palette maps one entry to each row, so a doubled entry
				// makes a band two rows tall. A nine-entry vertical palette gives one entry per
				// column, so a tripled colour covers three columns.
				fillStripes(balloonMc, new int[]{PASTEL_RED, PASTEL_RED, WHITE, PASTEL_RED, PASTEL_RED}, true);
				break;
			case 1:
				fillStripes(balloonMc, new int[]{PASTEL_RED, PASTEL_RED, PASTEL_RED, WHITE, WHITE, WHITE, PASTEL_BLUE, PASTEL_BLUE, PASTEL_BLUE}, false);
				break;
			case 2:
				//Germany
				fillStripes(balloonMc, new int[]{PASTEL_BLACK, PASTEL_BLACK, PASTEL_RED, PASTEL_YELLOW, PASTEL_YELLOW}, true);
				break;
			case 3:
				fillStripes(balloonMc, new int[]{PASTEL_GREEN, PASTEL_GREEN, PASTEL_GREEN, WHITE, WHITE, WHITE, PASTEL_RED, PASTEL_RED, PASTEL_RED}, false);
				break;
			case 4:
				fillStripes(balloonMc, new int[]{PASTEL_RED, PASTEL_RED, WHITE, PASTEL_BLUE, PASTEL_BLUE}, true);
				break;
			case 5:
				//Russia
				fillStripes(balloonMc, new int[]{WHITE, WHITE, PASTEL_RED, PASTEL_BLUE, PASTEL_BLUE}, true);
				break;
			case 6:
				//Sweden
				fillMatrix(balloonMc, CROSS, PASTEL_YELLOW, PASTEL_BLUE);
				break;
			case 7:
				//Norway
				fillMatrix(balloonMc, CROSS, PASTEL_BLUE, PASTEL_RED);
				break;
			case 8:
				fillUsa(balloonMc);
				break;
			default:
				Log2.error("Unexpected balloon flag");
				break;
		}
	}

}
