/*
 * Thunderstorm demo step that finishes through TimedDelay once its delay has passed. Its scene is
 * built in updateTimer, which DemoStep.start calls while play is paused. updateTimer requests the
 * spring season on the oriental landscape and overrides the date, shifted by the location's time
 * zone. It then installs thunderstorm current weather and the summer forecast, and pushes the
 * changes through the location and the location manager.
 */
package yo.app.demo;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.time.DateUtils;

import yo.app.model.ModelHolder;
import yo.host.Host;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;

public class ThunderstormDemo extends TimedDelay {

	public ThunderstormDemo(DemoController controller, long delayMillis) {
		super(controller, delayMillis);
	}
	
	protected void updateTimer() {
		ModelHolder modelHolder = controller.getApp().getModel();
		Location location = modelHolder.getLocation();
		MomentModel momentModel = modelHolder.getMomentModel();
		float timezone = momentModel.moment.getTimeZone();
		
		setSeason("com.yowindow.oriental", SeasonMap.SEASON_SPRING);
		Date date = DateUtils.cloneDate(new Date(116, 4, 5, 12, 0, 0));
		date.setHours((int)(date.getHours() - location.getInfo().getTimeZone()));
		DateUtils.setOverrideDate(date);
		
		Date now = DateUtils.now();
		JSONObject json = controller.loadDebugJson("currentThunderstorm");
		DebugWeatherUtil.adjustCurrentDomStartTime(json, now);
		location.weather.current.setDebugJson(json);
		
		//set forecast
		json = controller.loadDebugJson("forecastSummer");
		DebugWeatherUtil.adjustForecastDomStartTime(json, timezone);
		location.weather.forecast.setDebugJson(json);

		//set location name
		if (!enabled) location.getInfo().setName(controller.options.getLocalizedName(4));
		
		location.requestDelta().all = true;
		location.apply();
		LocationManager lm = Host.getInstance().getHostModel().getLocationManager();
		lm.invalidate();
		lm.apply();
	}
}
