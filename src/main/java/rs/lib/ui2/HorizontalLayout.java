package rs.lib.ui2;

import rs.lib.ui2.layout.Layout;

/**
 * A container of a row of controls, placed by the given layout.
 */
public class HorizontalLayout extends LayoutContainer {

	/**
	 * The row comes from the layout passed in; this class does not force a direction.
	 */
	public HorizontalLayout(Layout layout) {
		super(layout);
	}
}
