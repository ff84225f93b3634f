package yo.app.view.controls;

import rs.lib.ui2.Container;
import rs.lib.ui2.ContentControl;

/**
 * Panel on the plain background skin that the widget styler gives it.
 */
public class PlainPanel extends ContentControl {

	public PlainPanel(Container content) {
		// The content container goes to ContentControl as is.
		super(content);
	}
}
