/*
 * Wraps children into rows within the constrained width. Each pass of the outer loop collects one
 * row, positions its children, then moves y down by the row's tallest child. When the width is
 * unbounded, every child stays in one row.
 */
package rs.lib.ui2.layout;

import java.util.ArrayList;

import rs.lib.render.DisplayObject;

/**
 * Fills rows left to right and starts a new row when the next child would pass the constrained
 * width. The align value places each row inside that width.
 */
public class FlowLayout extends Layout {
	protected int align = ALIGN_START;
	protected float gap = 0;
	protected float verticalGap = 0;

	public void setAlign(int value) {
		align = value;
	}

	public void setGap(float value) {
		gap = value;
	}

	public void setVerticalGap(float value) {
		verticalGap = value;
	}

	@Override
	public void layout(ArrayList<DisplayObject> children, LayoutConstraints constraints, LayoutSize result) {
		float room = Float.isNaN(constraints.width) ? Float.NaN : constraints.width - paddingLeft - paddingRight;
		int n = children.size();
		float maxRowWidth = 0;
		float y = 0;
		int rowStart = 0;
		while (rowStart < n) {
			// collect one row
			float rowWidth = 0;
			float rowHeight = 0;
			int rowEnd = rowStart;
			while (rowEnd < n) {
				float w = widthOf(children.get(rowEnd));
				// The first child of a row is taken whatever its width, so a child wider than the
				// room still gets a row of its own.
				float next = rowEnd == rowStart ? w : rowWidth + gap + w;
				// For example, with room 100, gap 10 and widths 40, 40, 40, the row grows 40, then
				// 90, then 140 > 100. It breaks there, so the third child starts a new row.
				if (rowEnd > rowStart && !Float.isNaN(room) && next > room) break;
				rowWidth = next;
				rowHeight = Math.max(rowHeight, heightOf(children.get(rowEnd)));
				rowEnd++;
			}
			float x = alignOffset(align, room, rowWidth);
			for (int i = rowStart; i < rowEnd; i++) {
				DisplayObject c = children.get(i);
				c.setX(paddingLeft + x);
				// Under ALIGN_CENTER_BOTH each child is centred vertically within its row's
				// height; otherwise children are top-aligned.
				c.setY(paddingTop + y + (align == ALIGN_CENTER_BOTH ? (rowHeight - heightOf(c)) / 2 : 0));
				x += widthOf(c) + gap;
			}
			maxRowWidth = Math.max(maxRowWidth, rowWidth);
			y += rowHeight;
			rowStart = rowEnd;
			// The vertical gap goes only between rows, never after the last one.
			if (rowStart < n) y += verticalGap;
		}
		// With no width constraint, the widest row plus the horizontal padding becomes the
		// reported width.
		result.width = Float.isNaN(constraints.width) ? maxRowWidth + paddingLeft + paddingRight : constraints.width;
		result.height = Float.isNaN(constraints.height) ? y + paddingTop + paddingBottom : constraints.height;
	}
}
