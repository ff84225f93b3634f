package rs.lib.ui2.layout;

/**
 * The row layout that the panels and lines are built with, with the settings they give it: a
 * layout type of 2 stacks the children in a column, a minimum width holds the row open, and
 * fillParent, the font size and the size class are kept for the controls that read them.
 */
public class TextStyle extends HorizontalLayout {
	public boolean fillParent = false;
	public boolean supportsRtl = false;
	public float fontSize = Float.NaN;
	public int size = 0;
	protected float minWidth = 0;

	public void setLayoutType(int value) {
		// Only DIRECTION_VERTICAL gives a column; every other value, unknown ones included, gives
		// a row.
		direction = value == DIRECTION_VERTICAL ? DIRECTION_VERTICAL : DIRECTION_HORIZONTAL;
	}

	public void setAlignment(int value) {
		setAlign(value);
	}

	public void setLeftPadding(float value) {
		setPaddingLeft(value);
	}

	public void setRightPadding(float value) {
		setPaddingRight(value);
	}

	public void setMinWidth(float value) {
		minWidth = value;
	}

	public void setFontSize(float value) {
		fontSize = value;
	}

	public void setSize(int value) {
		size = value;
	}

	@Override
	public void layout(java.util.ArrayList<rs.lib.render.DisplayObject> children, LayoutConstraints constraints, LayoutSize result) {
		super.layout(children, constraints, result);
		// The minimum is applied after measuring, so it can only widen the result. Example:
		// measured 80 and minimum 120 give 120.
		result.width = Math.max(result.width, minWidth);
	}
}
