/*
 * Holds the notification's own Location named "Notification", a MomentModel built over it, and a
 * separate Moment assigned from the model's moment, which the controller moves to selected times.
 * dispose releases the model, then the location, and nulls both.
 */
package yo.host.notification;

import rs.lib.time.Moment;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

public class OngoingNotificationModel {
	private Moment moment = new Moment();
	private Location location = new Location(Host.getInstance().getHostModel().getLocationManager(), "Notification");
	private MomentModel model;

	public OngoingNotificationModel() {
		location.weather.current.presentationSafeExpirationAge = true;
		model = new MomentModel(location, "Notification moment model");
		// apply runs before assign, so the Moment starts from the applied model state.
		model.apply();
		moment.assign(model.moment);		
	}

	public void dispose() {
		model.dispose();
		model = null;
		location.dispose();
		location = null;
	}

	public Location getLocation() {
		return location;
	}

	public MomentModel getModel() {
		return model;
	}

	public Moment getMoment() {
		return moment;
	}


}
