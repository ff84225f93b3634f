package rs.lib.ui2.layout;

/**
 * A column of children below a top margin.
 */
public class LinearLayout extends BoxLayout {

	public LinearLayout() {
		direction = DIRECTION_VERTICAL;
	}

	/**
	 * The top margin is stored as the layout's top padding.
	 */
	public void setTopMargin(float value) {
		paddingTop = value;
	}
}
