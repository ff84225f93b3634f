/*
 * Static helpers that find the forecast weather for a GMT date and turn its cloud cover into a
 * level from 1 to 3. Each level maps to a fixed background color, with a darker variant for every
 * level; unknown weather falls back to the level-1 color.
 */
package yo.widget.forecast;

import java.util.Date;

import rs.lib.util.CoreUtil;

import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;

public class ForecastWeatherSelector {
	public static Weather getWeatherForDate(ForecastWeather forecast, Date dateGmt) {
		WeatherPoint point = forecast.findForecastPointForGmt(dateGmt);
		// Returns null when the forecast has no point for that time.
		return point == null ? null : point.getWeather();
	}

	public static int getWeatherColor(Weather sample) {
		if (sample == null) {
			// Missing weather gets the same color as level 1.
			return 0xff3c73aa;
		}

		int level = ForecastWeatherSelector.getCloudinessLevel(sample);
		switch(level) {
			case 3:
				return 0xff838c97;
			case 2:
				return 0xff4b7d94;
			default:
				return 0xff3c73aa;
		}
	}
	
	/**
	 * Returns cloudiness level.
	 * Levels:
	 * 1 - neither mostly cloudy nor overcast;
	 * 2 - mostly cloudy;
	 * 3 - overcast.
	 * @return cloudiness level
	 */
	public static int getCloudinessLevel(Weather weather) {
		String cloudsValue = weather.sky.clouds.getValue();
		int level = 1;
		// The mostlyCloudy value is checked first, so it yields level 2 even when the sky would
		// also count as overcast.
		boolean isMostlyCloudy = CoreUtil.equalsNullSafe(cloudsValue, "mostlyCloudy");
		if (isMostlyCloudy) {
			level = 2;
		}
		else if (weather.sky.isOvercast()) {
			level = 3;
		}

		return level;
	}

	/**
	 * The plain colors match getWeatherColor, and any level other than 2 or 3 uses the level-1
	 * pair.
	 */
	public static int getColorForLevel(int level, boolean darker) {
		switch (level) {
			case 2:
				return darker ? 0xff31444a : 0xff4b7d94;
			case 3:
				return darker ? 0xff3b4143 : 0xff838c97;
			default:
				return darker ? 0xff222f55 : 0xff3c73aa;
		}
	}
}
