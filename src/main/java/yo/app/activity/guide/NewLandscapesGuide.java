/*
 * After the timed wait, switches to the home location if needed and shows a 'New landscapes added'
 * hint on the header's landscape button, built on the GL thread.
 */
package yo.app.activity.guide;

import android.os.Bundle;

import rs.lib.AppContext;
import rs.lib.locale.RsLocale;

import yo.app.AppController;
import yo.app.activity.MainFragment;
import yo.app.view.hud2.PlaceController;
import yo.app.view.hud2.PlaceModel;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;

public class NewLandscapesGuide extends TimedGuide {

	public NewLandscapesGuide(GuideController2 controller) {
		super(controller);
	}

	@Override
	protected void launch() {
		getAppScreen().glThreadController.post(new Runnable() {
			@Override
			public void run() {
				if (isActivityBusy()) {
					return;
				}
				showPlace();
			}
			
		});
	}
	
	private void showPlace() {
		final MainFragment mainFragment = activity.getHostActivity();
		AppController appController = mainFragment.getAppController();
		LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
		// The hint is about the home location's landscapes, so the selected location is moved to
		// home first.
		if (!Location.ID_HOME.equals(locationManager.getSelectedId())) {
			appController.atomicSelectLocation(Location.ID_HOME, true);
		}
		PlaceModel placeModel = appController.getViewHolder().stageView.getHeaderPanel().getLandscapeController();
		PlaceController placeController = new PlaceController(placeModel);
		placeController.setText(RsLocale.translate("New landscapes added"));
		// Runs when the hint is used: on the main thread it marks every home landscape notified,
		// so startNextGuide no longer finds new ones, and opens the landscape organizer with
		// extra_show_new set. postHide is called right away, without waiting for that post.
		placeController.callback = new Runnable() {
			@Override
			public void run() {
				AppContext.getInstance().mainThreadController.post(new Runnable() {
					@Override
					public void run() {
						if (isActivityBusy()) {
							return;
						}
						LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
						locationManager.markAllLandscapesNotified(locationManager.getHomeId());
	
						Bundle args = new Bundle();
						args.putBoolean("extra_show_new", true);
						mainFragment.openLandscapeOrganizer(args);
					}
				});
				postHide();
			}
		};
		placeController.attach();
	}
}
