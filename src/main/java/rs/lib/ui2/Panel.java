package rs.lib.ui2;

import rs.lib.ui2.layout.Layout;

/**
 * A container whose children the given layout places.
 */
public class Panel extends LayoutContainer {

	/**
	 * The given layout goes to LayoutContainer unchanged.
	 */
	public Panel(Layout layout) {
		super(layout);
	}
}
