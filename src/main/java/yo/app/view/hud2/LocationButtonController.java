/*
 * Drives the location button shown as the header title. The button is built from an arrow icon, a
 * text label and, in start mode 1, a search icon. The controller keeps the label and arrow in step
 * with the selected location, recolors them when the UI manager updates, and turns raw motion
 * events into a pressed look and a tap that dispatches pressed. The constructor registers three
 * listeners and dispose removes the same three. An initial-search mode highlights the button until
 * the next tap.
 */
package yo.app.view.hud2;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.atlas.TextureAtlas;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.render.ImageSprite;
import rs.lib.render.MotionEventWrapper;
import rs.lib.ui2.HighlightSkin;
import rs.lib.ui2.UiManager;

import yo.app.AppController;
import yo.host.Host;
import yo.host.model.options.Options;
import yo.lib.YoApp;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class LocationButtonController {
	/**
	 * Events are dropped while the button is not interactive. A move keeps the pressed look only
	 * while the pointer still hits the button.
	 */
	private EventListener motionListener = new EventListener() {
		public void onEvent(Event e) {
			MotionEventWrapper event = (MotionEventWrapper) e;
			if (LocationButtonController.this.button.isInteractive()) {
				if (event.isDown()) {
					LocationButtonController.this.onPress(event);
				} else if (event.isMove()) {
					LocationButtonController.this.onDrag(event);
				} else if (event.isUp()) {
					LocationButtonController.this.onRelease(event);
				}

			}
		}
	};
	private EventListener styleListener = new EventListener() {
		public void onEvent(Event event) {
			LocationButtonController.this.refreshColors();
		}
	};
	/**
	 * The refresh is posted through the header's thread controller rather than run inside the
	 * location manager's dispatch.
	 */
	private EventListener locationChangeListener = new EventListener() {
		public void onEvent(Event event) {
			LocationButtonController.this.header.getThreadController().post(new Runnable() {
				public void run() {
					LocationButtonController.this.refreshLocation();
				}
			});
		}
	};
	public Signal pressed = new Signal();
	private boolean highlighted = false;
	private AppController app;
	private HeaderBar header;
	private LocationButton button;
	private ImageSprite arrowIcon;
	private TextField infoLabel;
	private ImageSprite searchIcon;

	public LocationButtonController(AppController app, HeaderBar header) {
		UiManager uiManager = app.getViewHolder().getStage().getUiManager();
		float density = uiManager.scale;
		this.app = app;
		this.header = header;
		TextureAtlas atlas = YoApp.current().uiAtlas;
		this.button = new LocationButton(this.header);
		this.button.name = "location-button";
		this.button.setInteractive(true);
		this.button.supportsRtl = true;
		// Left padding is 52 times the UI scale in large-UI mode, otherwise 36; at scale 2 that is
		// 104 or 72.
		this.button.paddingLeft = Constants2.largeUi ? (int)(52.0F * density) : (int)(36.0F * density);
		this.arrowIcon = new ImageSprite(atlas.getRegion("geo-location-arrow"));
		this.button.arrowIcon = this.arrowIcon;
		this.button.addChild(this.arrowIcon);
		this.infoLabel = new TextField(this.header.label);
		// Placeholder text until the refreshLocation call below sets the real name.
		this.infoLabel.setText("?");
		this.button.label = this.infoLabel;
		this.button.addChild(this.infoLabel);
		// The search icon exists only in start mode 1, which is why refreshColors null-checks it.
		if (app.getStartMode() == 1) {
			this.searchIcon = new ImageSprite(atlas.getRegion("search"));
			this.button.addChild(this.searchIcon);
			this.button.searchIcon = this.searchIcon;
		}

		Host.getInstance().getHostModel().getLocationManager().onChange.add(this.locationChangeListener);
		this.refreshLocation();
		this.button.onMotion.add(this.motionListener);
		uiManager.updateEvent.add(this.styleListener);
	}

	public void dispose() {
		Host.getInstance().getHostModel().getLocationManager().onChange.remove(this.locationChangeListener);
		this.button.onMotion.remove(this.motionListener);
		this.app.getViewHolder().getStage().getUiManager().updateEvent.remove(this.styleListener);
	}

	private void onPress(MotionEventWrapper event) {
		this.button.setPressed(true);
	}

	private void onDrag(MotionEventWrapper event) {
		this.button.setPressed(this.button.isHit());
	}

	private void onRelease(MotionEventWrapper e) {
		this.button.setPressed(false);
		if (this.button.isHit()) {
			this.onTap();
		}

	}

	@TargetApi(value = 23)
	private void refreshLocation() {
		// The selected id is resolved to a concrete location id before the lookup. If no info
		// exists for it, the method throws and appends the options dump to the message.
		LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
		String externalId = locationManager.getSelectedId();
		String locationId = locationManager.resolveId(externalId);
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if (info == null) {
			Options options = Options.getInstance();
			String s = options.toString();
			throw new RuntimeException("info missing for locationId=" + locationId + ", options...\n" + s);
		} else {
			// Below API 23 permissions are granted at install time, so the flag stays 1 there.
			int fineLocationPermissionGranted = 1;
			if (Build.VERSION.SDK_INT >= 23) {
				fineLocationPermissionGranted = this.app.getContext().checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ? 1 : 0;
			}

			// The arrow shows only when the home location is selected, both geo-location switches
			// are on and fine location permission is held.
			boolean geoLocationOn = Location.ID_HOME.equals(externalId);
			this.arrowIcon.setVisible(geoLocationOn && locationManager.isGeoLocationEnabled() && locationManager.isAndroidGeoLocationEnabled() && fineLocationPermissionGranted != 0);
			// locationId is reused for the label text: the location's name, or a search prompt
			// while no home location exists.
			locationId = info.getName();
			if (locationManager.getHomeId() == null) {
				locationId = RsLocale.translate("Tap to search for a location");
			}

			this.infoLabel.setText(locationId);
			this.refreshColors();
			this.button.invalidate();
			this.header.invalidate();
		}
	}

	private void refreshColors() {
		UiManager uiManager = this.app.getViewHolder().getStage().getUiManager();
		int color = uiManager.getInt("color");
		float alpha = uiManager.getFloat("alpha");
		this.infoLabel.setColor(color);
		this.infoLabel.setAlpha(alpha);
		this.arrowIcon.setColor(16777215);
		// Icons use a fixed color at 70% of the style alpha, so an alpha of 1.0 gives 0.7.
		this.arrowIcon.setAlpha(alpha * 0.7F);
		if (this.searchIcon != null) {
			this.searchIcon.setColor(16777215);
			this.searchIcon.setAlpha(alpha * 0.7F);
		}

	}

	public void enterInitialSearch() {
		Bundle bundle = new Bundle();
		Host.getInstance().analytics.logEvent("enter_initial_search", bundle);
		this.highlighted = true;
		((HighlightSkin) this.button.getDefaultSkin()).startHighlight();
		this.refreshLocation();
	}

	private void exitInitialSearch() {
		Bundle bundle = new Bundle();
		Host.getInstance().analytics.logEvent("exit_initial_search", bundle);
		// The exit event is logged even when no highlight was active.
		if (!this.highlighted) {
			Log2.error("Not in highlight state");
		} else {
			this.highlighted = false;
			((HighlightSkin) this.button.getDefaultSkin()).stopHighlight();
			this.refreshLocation();
		}
	}

	private void onTap() {
		// The highlight is cleared before pressed fires, so listeners see the normal state.
		if (this.highlighted) {
			this.exitInitialSearch();
		}
		this.pressed.dispatch(null);
	}

	public LocationButton getButton() {
		return this.button;
	}
}
