package rs.lib.ui2;

import rs.lib.ui2.layout.LayoutParams;

/**
 * The content of a ContentControl, laid out in a column.
 */
public class ContentLayout extends LayoutContainer {

	/**
	 * The params go to LayoutContainer unchanged.
	 */
	public ContentLayout(LayoutParams params) {
		super(params);
	}
}
