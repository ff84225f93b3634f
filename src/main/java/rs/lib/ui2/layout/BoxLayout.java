/*
 * Places children along one line in a single layout call. It first sums their sizes along the line
 * and takes the largest across it, then sets each child's x and y from the padding and the align
 * offsets. Finally it reports the content size, or the constrained size, in the result.
 */
package rs.lib.ui2.layout;

import java.util.ArrayList;

import rs.lib.render.DisplayObject;

/**
 * Puts the children one after another, in a row (direction 1) or a column (direction 2), with a
 * gap between them. The mode aligns them across that line, the align value along it.
 */
public class BoxLayout extends Layout {
	public static final int DIRECTION_HORIZONTAL = 1;
	public static final int DIRECTION_VERTICAL = 2;

	protected int direction = DIRECTION_HORIZONTAL;
	protected int mode = ALIGN_START;
	protected int align = ALIGN_START;
	protected float gap = 0;

	public void setDirection(int value) {
		direction = value;
	}

	public void setMode(int value) {
		mode = value;
	}

	public void setAlign(int value) {
		align = value;
	}

	public void setGap(float value) {
		gap = value;
	}

	public void setSpacing(float value) {
		gap = value;
	}

	@Override
	public void layout(ArrayList<DisplayObject> children, LayoutConstraints constraints, LayoutSize result) {
		// Any direction other than 2 is laid out as a row.
		boolean horizontal = direction != DIRECTION_VERTICAL;
		int n = children.size();
		float along = 0;
		float across = 0;
		for (int i = 0; i < n; i++) {
			DisplayObject c = children.get(i);
			along += horizontal ? widthOf(c) : heightOf(c);
			across = Math.max(across, horizontal ? heightOf(c) : widthOf(c));
		}
		// n children have n-1 gaps between them; for example, widths 40 and 60 with gap 10 give
		// along = 110.
		if (n > 1) along += gap * (n - 1);

		// A NaN constraint means that side is unbounded, so the inner room stays NaN.
		float innerWidth = Float.isNaN(constraints.width) ? Float.NaN : constraints.width - paddingLeft - paddingRight;
		float innerHeight = Float.isNaN(constraints.height) ? Float.NaN : constraints.height - paddingTop - paddingBottom;
		float roomAlong = horizontal ? innerWidth : innerHeight;
		float roomAcross = horizontal ? innerHeight : innerWidth;
		// With no bound across the line, children align within the largest child's size.
		if (Float.isNaN(roomAcross)) roomAcross = across;

		float pos = alignOffset(align, roomAlong, along);
		for (int i = 0; i < n; i++) {
			DisplayObject c = children.get(i);
			float w = widthOf(c);
			float h = heightOf(c);
			if (horizontal) {
				c.setX(paddingLeft + pos);
				// ALIGN_CENTER_BOTH is treated as plain centring across the line, because the
				// align value handles the position along it.
				c.setY(paddingTop + alignOffset(mode == ALIGN_CENTER_BOTH ? ALIGN_CENTER : mode, roomAcross, h));
				pos += w + gap;
			} else {
				c.setX(paddingLeft + alignOffset(mode == ALIGN_CENTER_BOTH ? ALIGN_CENTER : mode, roomAcross, w));
				c.setY(paddingTop + pos);
				pos += h + gap;
			}
		}

		float contentWidth = horizontal ? along : across;
		float contentHeight = horizontal ? across : along;
		// A given constraint wins over the content size; otherwise the padding is added to the
		// content on both sides.
		result.width = Float.isNaN(constraints.width) ? contentWidth + paddingLeft + paddingRight : constraints.width;
		result.height = Float.isNaN(constraints.height) ? contentHeight + paddingTop + paddingBottom : constraints.height;
	}

	/**
	 * A margin is the same as padding here, set on all four sides.
	 */
	public void setMargin(float value) {
		setPadding(value);
	}
}
