package rs.lib.ui2.layout;

/**
 * A row of children; the vertical align places them across the row.
 */
public class HorizontalLayout extends BoxLayout {

	public HorizontalLayout() {
		direction = DIRECTION_HORIZONTAL;
	}

	/**
	 * Takes the Layout align values; it is kept in mode.
	 */
	public void setVerticalAlign(int value) {
		mode = value;
	}
}
