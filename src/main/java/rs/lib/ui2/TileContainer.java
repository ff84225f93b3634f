package rs.lib.ui2;

import rs.lib.ui2.layout.Layout;

/**
 * A container whose children the given layout places.
 */
public class TileContainer extends LayoutContainer {

	public TileContainer(Layout layout) {
		super(layout);
	}
}
