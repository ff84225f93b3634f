/*
 * Turns a Weather model into an icon index in two steps. pickWeatherId reduces mist, visibility,
 * thunder, precipitation and cloud data to a string id, and convertForDayTime maps that id to a
 * WeatherIcon constant, choosing night variants where they exist. A null id becomes -1, and any id
 * it does not recognise becomes UNSUPPORTED. convertForDayTime never returns DUST, HAZE, SMOKE or
 * the cloud, lock or bounds frames.
 */
package yo.lib.ui.weather;

import rs.lib.Log2;

import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherSky;

public class WeatherIconPicker {

	
	public void dispose() {
	}

	/**
	 * WeatherIcon.selectWeather calls this through the app instance.
	 */
	public int pickForDayTime (Weather weather, boolean isNight) {
		String id = pickWeatherId(weather);
		return convertForDayTime(id, isNight);
	}

	public int convertForDayTime (String id, boolean isNight) {

		// A null id comes from a missing weather, and -1 makes WeatherIcon hide itself.
		if (id == null) {
			return -1;
		}
		// Only the four cloud-cover ids have night variants. All other ids map to the same icon by
		// day and by night.
		if ("clear".equals(id))
			return isNight ? WeatherIcon.CLEAR_NIGHT : WeatherIcon.CLEAR;
		if ("fair".equals(id))
			return isNight ? WeatherIcon.FAIR_NIGHT : WeatherIcon.FAIR;
		if ("partlyCloudy".equals(id))
			return isNight ? WeatherIcon.PARTLY_CLOUDY_NIGHT : WeatherIcon.PARTLY_CLOUDY;
		if ("mostlyCloudy".equals(id))
			return isNight ? WeatherIcon.MOSTLY_CLOUDY_NIGHT : WeatherIcon.MOSTLY_CLOUDY;
		if ("cloudy".equals(id))
			return WeatherIcon.OVERCAST;
		// The "mist" id is shown as the FOG frame.
		if ("mist".equals(id))
			return WeatherIcon.FOG;
		if ("thickMist".equals(id))
			return WeatherIcon.THICK_MIST;
		if ("thunderstorm".equals(id))
			return WeatherIcon.THUNDERSTORM;
		if ("lightRain".equals(id))
			return WeatherIcon.LIGHT_RAIN;
		if ("rain".equals(id))
			return WeatherIcon.RAIN;
		if ("heavyRain".equals(id))
			return WeatherIcon.HEAVY_RAIN;
		if ("lightSnow".equals(id))
			return WeatherIcon.LIGHT_SNOW;
		if ("snow".equals(id))
			return WeatherIcon.SNOW;
		if ("heavySnow".equals(id))
			return WeatherIcon.HEAVY_SNOW;
		if ("unsupported".equals(id))
			return WeatherIcon.UNSUPPORTED;
		return WeatherIcon.UNSUPPORTED;
	}

	public String pickWeatherId (Weather w) {
		String id;
		// Missing or empty weather yields null, which becomes -1.
		if (w==null || !w.have) {
			return null;
		}

		WeatherSky sky = w.sky;

		String baseStateId = sky.clouds.getValue();
		String precipMode = sky.precipitation.mode;
		String mistMode = sky.mist.type;
		boolean thunder = sky.thunderstorm.have();


		// Checks run in a fixed order: any mist type, then visibility under 1000, then thunder,
		// and only then precipitation or cloud cover. For example, mist together with heavy rain
		// still gives "mist".
		if (mistMode != null) {
			id = "mist";
		}
		else {
			float visibility = w.visibility.raw.getDistance();

			// A NaN visibility skips this test. A visibility of 800 with thunder gives
			// "thickMist", while 1000 or more falls through.
			if(!Float.isNaN(visibility) && visibility < 1000) id = "thickMist";
			else if (thunder) {
				id = "thunderstorm";
			}
			else if (precipMode == null || "no".equals(precipMode)) {
				if ("clear".equals(baseStateId)) {
					id = "clear";
				}
				else if ("fair".equals(baseStateId)) {
					id = "fair";
				}
				else if ("partlyCloudy".equals(baseStateId)) {
					id = "partlyCloudy";
				}
				else if ("mostlyCloudy".equals(baseStateId)) {
					id = "mostlyCloudy";
				}
				else if ("overcast".equals(baseStateId)) {
					// The model's "overcast" becomes the id "cloudy", which maps to OVERCAST.
					id = "cloudy";
				}
				else {
					id = "unsupported";
				}
			}
			
			else {
				// determine precipitation intensity
				String precipIntensity = sky.precipitation.intensity;
				// Hail is shown with the rain icons.
				if ("rain".equals(precipMode) || "hail".equals(precipMode)) {
					if ("light".equals(precipIntensity)) {
						id = "lightRain";
					}
					else if ("regular".equals(precipIntensity)
						|| "unknown".equals(precipIntensity)
					)
					{
						id = "rain";
					}
					else if ("heavy".equals(precipIntensity)) {
						id = "heavyRain";
					}
					else
					{
						// Only a null intensity is logged. Any other unrecognised intensity string
						// quietly becomes "unsupported".
						if(precipIntensity == null) Log2.log("SkyBitmapPicker, rain intensity missing");

						id = "unsupported";
					}
				}
				else if ("snow".equals(precipMode)) {
					if ("light".equals(precipIntensity)) {
						id = "lightSnow";
					}
					else if ("regular".equals(precipIntensity)
						|| "unknown".equals(precipIntensity)
					)
					{
						id = "snow";
					}
					else if ("heavy".equals(precipIntensity)) {
						id = "heavySnow";
					}
					else
					{
						if(precipIntensity == null) Log2.log("SkyBitmapPicker, rain intensity missing");
						id = "unsupported";
					}
				}
				else {
					// Any mode other than null, "no", rain, hail or snow lands here.
					Log2.error("WeatherIconPicker, precipMode missing");
					id = "unsupported";
				}
			}
		}

		return id;
	}
	
}
