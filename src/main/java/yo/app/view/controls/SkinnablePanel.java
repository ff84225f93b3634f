package yo.app.view.controls;

import rs.lib.ui2.Container;
import rs.lib.ui2.ContentControl;

/**
 * Panel on the default panel skin that the widget styler gives it.
 */
public class SkinnablePanel extends ContentControl {

	public SkinnablePanel(Container content) {
		// The content container goes to ContentControl as is.
		super(content);
	}
}
