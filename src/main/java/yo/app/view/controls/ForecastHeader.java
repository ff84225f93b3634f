package yo.app.view.controls;

import rs.lib.font.TextStyle;
import rs.lib.render.DisplayObject;
import rs.lib.ui2.Container;
import rs.lib.ui2.ContentControl;

/**
 * Header row above the forecast, on a separator skin; the widget styler sets its spacing, skin and
 * font.
 */
public class ForecastHeader extends ContentControl {
	/**
	 * Zero until the widget styler sets it.
	 */
	public float spacing = 0;
	/**
	 * Null until the widget styler sets it.
	 */
	public TextStyle fontStyle;

	public ForecastHeader(Container content) {
		super(content);
	}

	public void setSkin(DisplayObject skin) {
		setDefaultSkin(skin);
	}
}
