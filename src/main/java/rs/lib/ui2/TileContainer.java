package rs.lib.ui2;

import rs.lib.ui2.layout.FlowLayout;
import rs.lib.ui2.layout.Layout;

/**
 * A container whose children the given layout places. With wrap on, the tiles flow into new rows
 * at the container's width instead.
 */
public class TileContainer extends LayoutContainer {
	private final Layout givenLayout;
	/**
	 * Kept for the container's whole life, so turning wrap on again reuses its settings.
	 */
	private final FlowLayout wrapLayout = new FlowLayout();

	public TileContainer(Layout layout) {
		super(layout);
		givenLayout = layout;
	}

	public void setWrap(boolean value) {
		Layout next = value ? wrapLayout : givenLayout;
		// Skips invalidate when nothing changes, so repeated calls cause no relayout.
		if (layout == next) return;
		layout = next;
		invalidate();
	}
}
