/*
 * Fills a MomentModel's Weather for the model's moment from the location's current and forecast
 * weather, optionally overlaid by a debug weather. Location, moment and debug-weather changes call
 * invalidate, which clears the valid flag and flags weather in the host's pending delta. The
 * host's validate later calls apply, which recomputes only while the controller is invalid. update
 * chooses current weather, forecast, a blend of the two, or an empty result, depending on how far
 * the moment lies from now. It then applies the debug overrides and finally calls myWeather.apply.
 */
package yo.lib.model.location.moment;

import java.util.Date;

import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.DateUtils;
import rs.lib.util.CoreUtil;

import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Clouds;
import yo.lib.model.weather.model.Weather;

public class MomentWeatherController {
    private Weather myWeather;
    private Weather myDebugWeather;
    private MomentModel myHost;
    private EventListener onLocationChange = new EventListener() {
		public void onEvent(Event event) {
			invalidate();
		}
	};
    /**
     * A moment change also sets the delta's moment flag, not just weather.
     */
    private EventListener onMomentChange = new EventListener() {
		public void onEvent(Event event) {
			myHost.requestDelta().moment = true;
            invalidate();
		}
	};
    
    private EventListener onLocationWeatherTaskLaunch= new EventListener() {
		public void onEvent(Event event) {
		}
	};

    private EventListener onDebugWeatherChange = new EventListener() {
		public void onEvent(Event event) {
			invalidate();
		}
	};

    private boolean myIsValid = false;
    private boolean myIsEnabled = false;
    /**
     * Number of days after which weather is marked limited; -1 turns limiting off.
     */
    private int myLimitedDaysCount = -1;

    public MomentWeatherController(MomentModel host, Weather weather) {
        myHost = host;
        myWeather = weather;
    }

    public void dispose() {
    	setEnabled(false);
		myWeather = null;
		if (myDebugWeather != null) {
			myDebugWeather.onChange.remove(onDebugWeatherChange);
			myDebugWeather = null;
		}
    }

    public void setEnabled(boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		// Both enabling and disabling require the location to have a weather object, since a
		// listener is added to or removed from its onNewTask.
		if (myHost.location.weather == null) {
			throw new RuntimeException("myHost.location.weather is null");
		}
		if (!value) {
			myHost.location.onChange.remove(onLocationChange);
			myHost.location.weather.onNewTask.remove(onLocationWeatherTaskLaunch);
			myHost.moment.changeSignal.remove(onMomentChange);
		} else {
			myHost.location.onChange.add(onLocationChange);
			myHost.location.weather.onNewTask.add(onLocationWeatherTaskLaunch);
			myHost.moment.changeSignal.add(onMomentChange);
			// Enabling forces a recompute at the next validation.
			invalidate();
		}
	}
    
    public void invalidate() {
        myIsValid = false;
        myHost.requestDelta().weather = true;
    }

    public void apply() {
        if (!myIsValid) {
            update();
            // Set after update, so a failing update leaves the controller invalid for the next
            // apply.
            myIsValid = true;
        }
    }

    private void update() {
        updateWeather();
        debugOverrideWeather();
        myWeather.apply();
    }

    private void updateWeather() {
        LocationWeather locationWeather = myHost.location.weather;
        Date forecastMomentTime = myHost.moment.getEffectiveGmt();
        Date now = DateUtils.now();
        Date dayStart = myHost.moment.getDayStart();
        Date momentTime = myHost.moment.getEffectiveLocal();

		// With -1 the weather is never limited. Otherwise it is limited once the day difference
		// between the moment's local time and its day start reaches the count.
		myWeather.setLimited(myLimitedDaysCount == -1 ? false : DateUtils.differenceInDays(momentTime, dayStart) >= myLimitedDaysCount);
        
        // A live moment always shows current weather.
        if (myHost.moment.isLive()) {
        	reflectCurrent();
        }
        else {
		    // Hours from now to the moment, negative for the past. For example, a moment 90
		    // minutes ahead gives 1.5.
		    float deltaTime = (forecastMomentTime.getTime() - now.getTime())/1000f/60f/60f;
		    if (deltaTime <= 0) {
		        // Past moments within the current-weather radius still show current weather; older
		        // ones get no weather.
		        if (Math.abs(deltaTime) < Weather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS) {
		            reflectCurrent();
		        }
		        else {
		        	myWeather.clear();
		        }
		    }
		    else {
		        ForecastWeather f =  locationWeather.forecast;
		        WeatherPoint forecast = f.findForecastPointForGmt(forecastMomentTime);
		        float currentAdvantageRadiusHours = Weather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS;
		        float interpolateHours = Weather.DEFAULT_CLOUD_TRANSITION_TIME_HOURS;
		        // In the near future, current weather is shown when no forecast point matches. It
		        // is also kept until the radius minus the cloud transition time, then blended
		        // toward the forecast point over that final window.
		        if (Math.abs(deltaTime) < currentAdvantageRadiusHours) {
		            if (forecast == null) reflectCurrent();
		            else {
		                float interpolateStartHours = currentAdvantageRadiusHours - interpolateHours;
		                if (deltaTime < interpolateStartHours) {
		                    reflectCurrent();
		                }
		                else {
		                    long time1 = forecastMomentTime.getTime();
		                    long time2 = (long)(now.getTime() + interpolateStartHours * 3600 * 1000);
		                    long time3 = (long)(now.getTime() + currentAdvantageRadiusHours * 3600 * 1000);
		                    
		                    long timeD = time3 - time2;
		                    // t runs from 0 at now + interpolateStartHours to 1 at now + the
		                    // radius, so a moment midway between them gives 0.5. The window length
		                    // in minutes drives the cloud and visibility timing.
		                    float t = (float)(time1 - time2) / timeD;
		                    long interpolateTimeMinutes = (long)(timeD / (double)60000);
		                    interpolateBetweenCurrentAndForecast(t, forecast, interpolateTimeMinutes);
		                }
		            }
		        }
		        else {
		        	// Beyond the radius, a moment earlier than the first forecast point, with no
		        	// matching point, falls back to current weather. With no forecast data or no
		        	// matching point, the weather is cleared; otherwise the matched point is used.
		        	WeatherPoint firstForecastPoint = null;
		        	if (f.forecastPoints.size() != 0) firstForecastPoint = f.forecastPoints.get(0);
		            boolean gmtBeforeStartOfForecast =
		            	forecast == null &&
	            		firstForecastPoint != null &&
	            		forecastMomentTime.getTime() < firstForecastPoint.getStart().getTime();
		            
		            if (gmtBeforeStartOfForecast) {
		            	reflectCurrent();
		            }
		            else if (!f.have()) {
		            	myWeather.clear();
		            }
		            else if (forecast == null) {
		            	myWeather.clear();
		            }
		            else {
		            	reflectForecast(forecastMomentTime, forecast);
		            } 
		        }
		    }
		}
	}

	private void interpolateBetweenCurrentAndForecast(float t, WeatherPoint forecast, long interpolateTimeMinutes) {
		reflectCurrent();
		Weather forecastWeather = forecast.getWeather();
		interpolateWeather(t, myWeather, forecastWeather, interpolateTimeMinutes);
	}

	private void reflectCurrent() {
		LocationWeather locationWeather = myHost.location.weather;
		CurrentWeather current = locationWeather.current;
		
		myWeather.setContent(current.getWeather());
		myWeather.setExpired(current.isExpired());
		myWeather.setSource("current");
		myWeather.providerId= current.getLastResponseProviderId();
		myWeather.link = current.getWeatherLink();
	}
	
	private void reflectForecast(Date forecastMomentTime, WeatherPoint forecast) {
		LocationWeather locationWeather = myHost.location.weather;
		ForecastWeather f =  locationWeather.forecast;
		RsError error = f.error;
		// A forecast error is recorded, but the point's content is still applied.
		if (error != null)
		{
			myWeather.setError(error.getId(), error.getMessage());
		}

        myWeather.setContent(forecast.getWeather());
        myWeather.apply();
		myWeather.setExpired(false);
		myWeather.updateTime.value = f.getUpdateTime();
        myWeather.setSource("forecast");
		myWeather.providerId = f.getDataProviderId();
		myWeather.link = f.getWeatherLink();

        // Without a next point, the point's weather is used as is. Otherwise t is how far the
        // moment lies through this point, blended toward the next point over the point's length in
        // minutes. For example, 45 minutes into a 3-hour point gives 0.25.
        if(forecast.getNext() != null)
        {
            long forecastPointLengthInMillis = forecast.getEnd().getTime() - forecast.getStart().getTime();
            float t = (float)(forecastMomentTime.getTime() - forecast.getStart().getTime()) / forecastPointLengthInMillis;

            Weather forecastWeather = forecast.getNext().getWeather();
            long interpolateTimeMinutes = (long)(forecastPointLengthInMillis / (double)60000);
            interpolateWeather(t, myWeather, forecastWeather, interpolateTimeMinutes);
        }
	}

	/**
	 * Numeric fields blend linearly by t over the whole interval. Visibility and clouds use a
	 * separate t that only advances within the final 40 minutes.
	 */
	private void interpolateWeather(float t, Weather target, Weather source, long interpolateTimeMinutes) {
		target.temperature.interpolate(source.temperature, t);
		target.wind.speed.interpolate(source.wind.speed, t);
		target.wind.gustsSpeed.interpolate(source.wind.gustsSpeed, t);
		target.wind.direction.interpolate(source.wind.direction, t);
		target.pressure.interpolate(source.pressure, t);
		target.humidity.interpolate(source.humidity, t);
		// visibility and clouds only change during the last 40 minutes of the interval
		long interpolateTimeStartMoment = (long)(interpolateTimeMinutes * t);
		float duration = 40;
		// Elapsed minutes are re-based to the 40-minute tail. A 180-minute interval at t=0.9 gives
		// 162 elapsed and (162-140)/40 = 0.55. At t=0.5 it gives -1.25, and visibility and clouds
		// stay unchanged. Intervals shorter than 40 minutes start with a t above 0.
		t = (interpolateTimeStartMoment - (interpolateTimeMinutes - duration)) / duration;
		if (t > 1) t = 1;
		if (t >= 0) {
			target.visibility.interpolate(source.visibility, t);
			Clouds cloudsTo = target.sky.clouds;
			Clouds cloudsFrom = source.sky.clouds;
			// Clouds are not blended numerically. When the two values differ, the target keeps its
			// clouds and gets the other value as cloudsNext, with t as the transition phase.
			if (!CoreUtil.equalsNullSafe(cloudsTo.getValue(), cloudsFrom.getValue())) {
				target.sky.setCloudsTransitionPhase(t);
				target.sky.cloudsNext.setString(cloudsFrom);
			}
		}
	}

    private void debugOverrideWeather()
    {
        if (myDebugWeather == null) {
        	return;
        }
    	
        Weather weatherTo = myWeather;
        Weather weatherFrom = myDebugWeather;        
        
        // Only the fields the debug weather provides override the computed ones.
        if (weatherFrom.have) weatherTo.have = true;
        
		if (weatherFrom.temperature.isProvided()) weatherTo.temperature.setNumber(weatherFrom.temperature);
		
        if (weatherFrom.sky.clouds.getValue() != null) weatherTo.sky.clouds.setString(weatherFrom.sky.clouds);
        	
        if (weatherFrom.sky.precipitation.isProvided()) {
			weatherTo.sky.precipitation.setContent(weatherFrom.sky.precipitation);
			// Debug precipitation clears visibility, which a debug visibility below may set again.
			weatherTo.visibility.clear();
        }

        if (weatherFrom.sky.thunderstorm.isProvided()) {
			weatherTo.sky.thunderstorm.setContent(weatherFrom.sky.thunderstorm);
        	weatherTo.sky.description.setValue("Thunderstorm");
        	// An active debug thunderstorm also forces overcast clouds, overriding any debug
        	// clouds copied above.
        	if (weatherFrom.sky.thunderstorm.have()) {
        		weatherTo.sky.clouds.setValue("overcast");
        	}
        }
        
        if (weatherFrom.wind.speed.isProvided()) {
			weatherTo.wind.speed.setNumber(weatherFrom.wind.speed);
			weatherTo.wind.speed.calm = weatherFrom.wind.speed.calm;
			weatherTo.wind.gustsSpeed.setNumber(weatherFrom.wind.gustsSpeed);
        }
		
        if (weatherFrom.wind.direction.isProvided()) {
        	weatherTo.wind.direction.setNumber(weatherFrom.wind.direction);
        	weatherTo.wind.direction.variable = weatherFrom.wind.direction.variable;
        }
        
        if (weatherFrom.visibility.isProvided()) {
			weatherTo.visibility.set(weatherFrom.visibility);
        }
		
        if(weatherFrom.humidity.isProvided()) {
			weatherTo.humidity.setNumber(weatherFrom.humidity);
        }
    }

    public void setDebugWeather(Weather value) {
        // Subscribes to the new debug weather so its changes invalidate the controller. Passing
        // null removes the overrides at the next update.
        myDebugWeather = value;
        if (myDebugWeather != null) {
        	myDebugWeather.onChange.add(onDebugWeatherChange);
        }
        invalidate();
    }
    
    public void setLimitedDaysCount(int value) {
    	if (myLimitedDaysCount == value) return;
    	myLimitedDaysCount = value;
    	invalidate();
    }

    /**
     * On first request, creates and subscribes an empty debug weather without invalidating. Later
     * edits to it trigger invalidate through its onChange.
     */
    public Weather getDebugWeather() {
        if (myDebugWeather == null) {
            myDebugWeather = new Weather();
            myDebugWeather.onChange.add(onDebugWeatherChange);
        }
        return myDebugWeather;
    }
}
