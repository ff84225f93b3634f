package rs.lib.ui2.layout;

/**
 * A column of children; the horizontal align places them across the column.
 */
public class VerticalLayout extends BoxLayout {

	public VerticalLayout() {
		direction = DIRECTION_VERTICAL;
	}

	/**
	 * Takes the Layout align values; it is kept in mode.
	 */
	public void setHorizontalAlign(int value) {
		mode = value;
	}
}
