/*
 * Owns the app's Location, built on the host's LocationManager, and its main MomentModel with live
 * astro tracking. dispose releases them in reverse order of creation and nulls both, so the
 * getters return null afterwards. setAutoUpdate switches auto updating of current and forecast
 * weather together, and Log2.debugMode always forces it off.
 */
package yo.app.model;

import rs.lib.Log2;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.LocationWeather;

public class ModelHolder {
	private Location location;
	private MomentModel momentModel;
	
	public ModelHolder () {
		LocationManager lm = Host.getInstance().getHostModel().getLocationManager();
		location = new Location(lm, "app");
		location.weather.current.presentationSafeExpirationAge = true;
		momentModel = new MomentModel(location, "main moment model");

		momentModel.astro.setLiveTracking(true);
	}
	

	public void dispose()
	{
		momentModel.dispose();
		momentModel = null;
		location.dispose();
		location = null;
	}
	
	public Location getLocation()
	{
		return location;
	}
	
	public MomentModel getMomentModel()
	{
		return momentModel;
	}

	public void setAutoUpdate(boolean value) {
		if (Log2.debugMode) value = false;
		
		LocationWeather weather = location.weather;
		weather.current.setAutoUpdate(value);
		weather.forecast.setAutoUpdate(value);
	}
}
