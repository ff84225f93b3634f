/*
 * Builds the header bar once and wires three controllers to it. The location button becomes the
 * bar's title, the landscape controller configures the start button, and a menu button controller
 * is attached. dispose releases whichever controllers were created.
 */
package yo.app.view.hud2;

import rs.lib.ui2.Container;

import yo.app.AppController;

public class HeaderView {
	public int spacing;
	private LocationButtonController locationController;
	private PlaceModel landscapeController;
	private MenuButtonController promoController;
	private AppController app;
	private HeaderBar headerBar;

	public HeaderView(AppController app) {
		// Padding unit that PlaceModel multiplies by the UI scale.
		this.spacing = 14;
		this.app = app;
	}

	public HeaderBar create() {
		HeaderBar bar = new HeaderBar(this.app);
		bar.init();
		// The bar is stored before the controllers are built, because PlaceModel.setup reaches the
		// start button through getHeaderBar().
		this.headerBar = bar;
		this.locationController = new LocationButtonController(this.app, bar);
		Container title = this.locationController.getButton();
		bar.setTitle(title);
		this.landscapeController = new PlaceModel(this);
		this.landscapeController.setup();
		this.promoController = new MenuButtonController(this);
		this.promoController.attach();
		return bar;
	}

	public void dispose() {
		if (this.locationController != null) {
			this.locationController.dispose();
		}

		if (this.landscapeController != null) {
			this.landscapeController.clearGuide();
		}
		if (this.promoController != null) {
			this.promoController.detach();
		}

	}

	public LocationButtonController getLocationController() {
		return this.locationController;
	}

	public PlaceModel getLandscapeController() {
		return this.landscapeController;
	}

	public AppController getApp() {
		return this.app;
	}

	public HeaderBar getHeaderBar() {
		return this.headerBar;
	}

	public HeaderBar getOrCreateHeaderBar() {
		return this.headerBar == null ? this.headerBar = this.create() : this.headerBar;
	}
}
