package yo.app.activity.guide;

import yo.app.AppController;

/**
 * The settings menu of the main screen as the overlay controller holds it: made on first request and
 * released with the screen.
 */
public class SettingsMenu {
	private AppController app;

	public SettingsMenu(AppController app) {
		this.app = app;
	}

	public void dispose() {
		// Releases the controller so a disposed menu no longer holds it.
		app = null;
	}
}
