/*
 * Scripted demo that sets up a fixed date and debug weather, then fast-forwards the local clock to
 * a target day and hour before finishing. doStart overrides the date, requests the summer season,
 * sets the moment live and installs debug current and forecast weather JSON. It then pushes the
 * changes through the location and the location manager. Each timer event calls advanceDemo with
 * the stage ticker's deltaTime. advanceDemo is a state machine on stage that resets
 * startTimeMillis on every transition, so each wait is measured from the last stage change.
 */
package yo.app.demo;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.thread.Deferrer;
import rs.lib.thread.ThreadManager;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;

import yo.app.AppController;
import yo.app.model.ModelHolder;
import yo.host.Host;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentWeatherController;
import yo.lib.model.weather.model.Weather;

public class DemoSequence extends DemoStep {
	private long startTimeMillis;
	private int stage;

	public DemoSequence(DemoController demoController) {
		super(demoController);
	}
	
	protected void doStart() {
		stage=0;
		startTimeMillis = System.currentTimeMillis();
		
		ModelHolder modelHolder = controller.getApp().getModel();
		Location location = modelHolder.getLocation();
		MomentModel momentModel = modelHolder.getMomentModel();
		float timezone = momentModel.moment.getTimeZone();
		
		//set date
		Date date = DateUtils.cloneDate(new Date(117, 3, 15, 4, 0, 0));
		DateUtils.setOverrideDate(date);
		date.setHours((int)(date.getHours() - location.getInfo().getTimeZone()));

		setSeason("com.yowindow.village", SeasonMap.SEASON_SUMMER);
		momentModel.moment.setLive();
		
		//set current weather 
		Date now = DateUtils.now();
		JSONObject json = controller.loadDebugJson("currentForPromo");
		DebugWeatherUtil.adjustCurrentDomStartTime(json, now);
		location.weather.current.setDebugJson(json);
		
		//set forecast
		json = controller.loadDebugJson("forecastSummer");
		DebugWeatherUtil.adjustForecastDomStartTime(json, timezone);
		location.weather.forecast.setDebugJson(json);

		//set location name
		if (!enabled) location.getInfo().setName(controller.options.getLocalizedName(0));
		
		location.requestDelta().all = true;
		location.apply();
		LocationManager lm = Host.getInstance().getHostModel().getLocationManager();
		lm.invalidate();
		lm.apply();
	}
	
	protected void doFinish() {
	}

	@Override
	protected void onTimer(Event event) {
		super.onTimer(event);
		
		float deltaTime = controller.getApp().getViewHolder().stageView.yoStage.getModel().ticker.deltaTime;
		advanceDemo(deltaTime);
	}
	
	private void advanceDemo(float deltaTime)
	{
		AppController app = controller.getApp();
		long time = System.currentTimeMillis();
		long passedTime = time - startTimeMillis;
		MomentModel momentModel = app.getModel().getMomentModel();
		Moment moment = momentModel.moment;
		
		if (stage == 0) {
			stage = 1;
		}
		else if (stage == 4) {
			// Stage 4 waits 1.5 s (scaled) and then forces mostly cloudy, regular snow as debug
			// weather. Stage 5 clears it after 0.5 s and returns to stage 1.
			if (passedTime < 1500.0 * Log2.timeScale) return;

			Weather weather = new Weather();
			weather.sky.clouds.setValue("mostlyCloudy");
			weather.sky.precipitation.mode = "snow";
			weather.sky.precipitation.error = null;
			weather.sky.precipitation.intensity = "regular";
			MomentWeatherController weatherController = controller.getApp().getModel().getMomentModel().weatherController;
			weatherController.setDebugWeather(weather);
			weatherController.apply();
			
			stage = 5;
			startTimeMillis = System.currentTimeMillis();
		}
		else if (stage == 5) {
			if (passedTime < 500.0 * Log2.timeScale) return;
			
			MomentWeatherController weatherController = controller.getApp().getModel().getMomentModel().weatherController;
			weatherController.setDebugWeather(null);
			weatherController.apply();

			stage = 1;
			startTimeMillis = System.currentTimeMillis();
		}
		else if (stage == 1) {
			if (passedTime < 0.5 * 1000 * Log2.timeScale) return;
		
			stage = 2;
			startTimeMillis = System.currentTimeMillis();
		}
		else if (stage == 2) {
			float speed = 10f;
			// With deltaTime 16 and timeScale 1, this gives 10 × 16 / 1000 × 60 = 9.6, truncated
			// to 9. The seconds field then grows by 540, so the clock moves 9 minutes this tick. A
			// deltaTime below about 1.7 gives 0, and the clock does not advance.
			long dt = (long)(speed * deltaTime/1000f *  60 / Log2.timeScale);
			
			Date date = moment.getLocalSnapshot();
			date.setSeconds((int)(date.getSeconds() + 60 * dt));
			moment.setLocalTime(date);
			moment.notifyChanged();
			momentModel.invalidateAll();
			momentModel.apply();
			
			// Fast-forwarding stops once the day of month is past 16 and the hour reaches 23.
			// Stage 3 then waits 2 s (scaled) before finishing and invalidating the stage view.
			if (date.getDate() > 16 && date.getHours() >= 23) {
				stage = 3;
				startTimeMillis = System.currentTimeMillis();
			}
		}
		else if (stage == 3) {
			if (passedTime < 2 * 1000 * Log2.timeScale) return;
			
			finish();
			app.getViewHolder().stageView.invalidate();

			Deferrer deferrer = ThreadManager.getCurrent().getDeferrer();
			deferrer.schedule();
		}
	}
}
