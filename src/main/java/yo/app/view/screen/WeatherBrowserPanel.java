package yo.app.view.screen;

import rs.lib.ui2.Container;

import yo.app.view.hud2.MainView;

/**
 * Tablet panel for browsing the weather, stacked from the top of the HUD content. Its view stays
 * null until the panel has something to show; the screen lays it out only when it exists.
 */
public class WeatherBrowserPanel {
	public Container view;
	private MainView host;

	public WeatherBrowserPanel(MainView host) {
		this.host = host;
	}

	/**
	 * Places the view at the given top, at the screen's side margin.
	 */
	public void layout(float top) {
		// There is nothing to place until the view exists.
		if (view == null) return;
		// Validated first so the view's size is current before it is placed.
		view.validate();
		view.setX(host.edgeMargin);
		view.setY(top);
	}

	public void dispose() {
		if (view != null) {
			// The panel owns its view and disposes it with itself.
			view.dispose();
			view = null;
		}
		host = null;
	}
}
