package yo.app.view.toolbar;

import rs.lib.font.TextStyle;
import rs.lib.ui2.Container;

import yo.app.view.hud2.MainView;

/**
 * Strip pinned to the bottom edge of the main screen, under the control panel; the screen gives
 * it its width and height. The widget styler sets its font; tablets use it in compact form.
 */
public class ToolbarPanel extends Container {
	/**
	 * Null until the widget styler sets it.
	 */
	public TextStyle smallFontStyle;
	private final MainView view;
	private boolean compact = false;

	public ToolbarPanel(MainView view) {
		this.view = view;
		name = "toolbar";
	}

	public void setCompact(boolean value) {
		// Setting the same value does nothing; only a real switch invalidates the layout.
		if (compact == value) return;
		compact = value;
		invalidate();
	}
}
