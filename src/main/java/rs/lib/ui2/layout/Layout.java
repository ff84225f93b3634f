package rs.lib.ui2.layout;

import java.util.ArrayList;

import rs.lib.render.DisplayObject;
import rs.lib.ui3.DisplayUtil;

/**
 * Places the children of a LayoutContainer and measures the space they take. Align values: 1 is
 * start, 2 is center, 3 is end; 5 centers on both axes.
 */
public abstract class Layout {
	public static final int ALIGN_START = 1;
	public static final int ALIGN_CENTER = 2;
	public static final int ALIGN_END = 3;
	public static final int ALIGN_CENTER_BOTH = 5;

	protected float paddingLeft = 0;
	protected float paddingTop = 0;
	protected float paddingRight = 0;
	protected float paddingBottom = 0;

	/**
	 * Positions the children inside the constraints and writes the size they need into result.
	 */
	public abstract void layout(ArrayList<DisplayObject> children, LayoutConstraints constraints, LayoutSize result);

	public void setPadding(float value) {
		paddingLeft = value;
		paddingTop = value;
		paddingRight = value;
		paddingBottom = value;
	}

	public void setPaddingLeft(float value) {
		paddingLeft = value;
	}

	public void setPaddingTop(float value) {
		paddingTop = value;
	}

	public void setPaddingRight(float value) {
		paddingRight = value;
	}

	public void setPaddingBottom(float value) {
		paddingBottom = value;
	}

	/**
	 * Offset of an item of the given size inside the given room for an align value.
	 */
	protected static float alignOffset(int align, float room, float size) {
		// A NaN room means that side is free and being measured, so there is nothing to align
		// within and the item starts at 0.
		if (Float.isNaN(room)) return 0;
		// Example: room 100 and size 40 give 30. A size larger than the room gives a negative
		// offset.
		if (align == ALIGN_CENTER || align == ALIGN_CENTER_BOTH) return (room - size) / 2;
		if (align == ALIGN_END) return room - size;
		// ALIGN_START and any unknown align value both place the item at 0.
		return 0;
	}

	protected static float widthOf(DisplayObject child) {
		return DisplayUtil.getWidth2(child);
	}

	protected static float heightOf(DisplayObject child) {
		return DisplayUtil.getHeight2(child);
	}
}
