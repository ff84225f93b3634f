/*
 * Turns a loaded Weather object into display strings for temperature, feels-like, sky description,
 * wind, dew point, humidity, visibility, pressure, update age and forecast provider, and maps
 * precipitation rates to intensity words. Most weather-based formatters return "?" or a label
 * followed by "?" when the weather is not loaded (have is false) or the value carries an error.
 * Wind and dew point also reject expired data. Temperature rejects expired data only while
 * internet access is not locked. Numbers go through the current UnitSystems system, and labels go
 * through RsLocale, so output follows the active unit system and locale.
 */
package yo.lib.model.weather;

import java.util.Date;

import rs.lib.Log2;
import rs.lib.loader.NetworkLock;
import rs.lib.locale.RsLocale;
import rs.lib.time.DateUtils;
import rs.lib.util.CoreUtil;
import rs.lib.unit.UnitSystems;
import rs.lib.unit.UnitText;

import yo.lib.model.weather.model.Pressure;
import yo.lib.model.weather.model.SkyDescription;
import yo.lib.model.weather.model.Visibility;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.Wind;
import yo.lib.model.yodata.YoNumber;

public class WeatherUtil {
	/**
	 * Returns null for NaN or zero, clamps negatives to zero with a warning, and otherwise
	 * buckets: up to 1 is "light", up to 4 is "regular", above is "heavy" (2.5 gives "regular"). A
	 * null rate throws when it is unboxed.
	 */
	public static String mapRainRateToIntensity(Float rate) {
		String result = null;
		if (!Float.isNaN(rate)) {
			if (rate < 0) {
				Log2.warn("rate < 0");
				rate = 0f;
			}
			if (rate != 0) {
				result = rate <= 1? "light": rate <= 4? "regular": "heavy";
			}
		}
		return result;
	}

	/**
	 * Snow uses the same thresholds as rain.
	 */
	public static String mapSnowRateToIntensity(Float rate) {
		return WeatherUtil.mapRainRateToIntensity(rate);
	}

	public static String formatTemperature(Weather weather, boolean units) {
		return formatTemperature(weather, units, false);
	}

	public static String formatTemperature(Weather weather, boolean units, boolean forceDegree) {
		return formatTemperature(weather, weather.temperature, units, forceDegree);
	}

	public static String formatTemperature(Weather weather, YoNumber number, boolean units, boolean forceDegree) {
		number.getValue();

		// Expired data is still shown while internet access is locked, since no refresh could
		// replace it.
		if (!weather.have || (weather.isExpired() && !NetworkLock.isInternetAccessLocked()) || number.error != null) return "?";

		return formatTemperature(number.getValue(), units, forceDegree);
	}

	/**
	 * Metric values always get the degree sign. Imperial values get it only at exactly zero or
	 * when forced, so 32 shows bare. With units true, the unit postfix replaces the degree sign
	 * entirely.
	 */
	public static String formatTemperature(float t, boolean units, boolean forceDegree) {
		String degreeSign = "\u00B0";

		// imperial values other than zero are shown without the degree sign unless it is forced
		String unitPostfix = "";
		boolean imperialUnit = UnitSystems.getInstance().getSystem().isImperial();
		boolean freezingPointBoundary = t == 0;
		if (forceDegree || !imperialUnit || freezingPointBoundary) {
			unitPostfix = degreeSign;
		}

		if (units) {
			unitPostfix = UnitText.getPostfix(UnitSystems.getInstance().getSystem().getUnit("temperature"));
		}

		return UnitSystems.getInstance().formatValue("temperature", t, false) + unitPostfix;
	}

	/**
	 * Unlike formatTemperature, this always appends a degree sign and ignores expiry.
	 */
	public static String formatFeelsLike (Weather weather) {
		String result = RsLocale.translate("Feels like") + " ";
		YoNumber temp = weather.feelsLikeTemperature;
		if (temp.error == null && weather.have) {
			result += UnitSystems.getInstance().formatValue("temperature", temp.getValue(), false) + "\u00B0";
		}
		else
			result += "?";

		return result;
	}

	/**
	 * Descriptions not flagged noTranslate are looked up in SkyDescriptionLocale before being
	 * returned.
	 */
	public static String formatDescription(Weather weather) {
		String description;
		SkyDescription descriptionObject = weather.sky.description;
		if (descriptionObject.error == null && weather.have) {
			description = descriptionObject.getValue();
			boolean isTranslated = !descriptionObject.isNoTranslate();
			if (isTranslated) {
				description = SkyDescriptionLocale.get(description);
			}
		}
		else {
			description = RsLocale.translate("Description") + " ?";
		}

		return description;
	}

	/**
	 * Error is checked before calm, so expired calm wind still shows "?". Speed and gusts are
	 * shown as absolute values.
	 */
	public static String formatWindSpeed(Weather weather) {
		String text;
		Wind wind = weather.wind;
		float sv = wind.speed.getValue();
		boolean error = !weather.have || weather.isExpired() || wind.error != null;
		if (error) {
			text = "?";
		}
		else if (wind.speed.calm) {
			text = RsLocale.translate("Calm");
		}
		else {
			text = UnitSystems.getInstance().formatValue("wind_speed", Math.abs(sv), false);
			float gv = wind.gustsSpeed.getValue();
			if (!Float.isNaN(gv)) {
				// Gusts are appended as a range, as in "5-8" plus the unit postfix, only when they
				// differ from speed by more than 0.01 and their formatted text also differs.
				boolean displayGusts = Math.abs(Math.abs(sv) - Math.abs(gv)) > 0.01; // no sense to display gusts if they do not differ from wind speed
				if (displayGusts) {
					String gustsText = UnitSystems.getInstance().formatValue("wind_speed", Math.abs(gv), false);
					if (gustsText != text && (gustsText == null || !gustsText.equals(text))) {
						text += "-" + gustsText;
					}
				}
			}
			String postfix = UnitText.getPostfix(UnitSystems.getInstance().getSystem().getUnit("wind_speed"));
			text += " " + postfix;
		}

		return text;
	}

	public static String formatWindDirection(Weather weather) {
		String text;
		Wind wind = weather.wind;
		boolean error = !weather.have || weather.isExpired() || wind.error != null;
		if (error) {
			text = "";
		}
		else {
			if (wind.direction.variable) {
				text = RsLocale.translate("Variable");
			}
			else {
				text = formatWindDirection(wind.direction.getValue(), true, false);
			}
		}
		return text;
	}

	/**
	 * Each sector is 22.5 degrees, centred on its compass point. Without variable, only the eight
	 * 45-degree names are reachable, e.g. 200 passes 191.25 and falls below 236.25, giving south
	 * plus west. With variable set, the 16-point names in between are returned. Short text uses
	 * first letters with no divider, while long text joins full words with "-".
	 */
	public static String formatWindDirection (float d, boolean shortText, boolean variable) {
		String text;
		if (Float.isNaN(d)) {
			return "";
		}
		String locale = RsLocale.normalizeLocale(RsLocale.getCurrentLocale());
		String northText = RsLocale.translate("North");
		if (shortText) {
			northText = northText.substring(0, 1);
			// The "uk" and "hu" locales override the first-letter abbreviations with fixed
			// two-letter forms.
			if ("uk".equals(locale)) northText = "Пн";
		}
		String southText = RsLocale.translate("South");
		if (shortText) {
			southText = southText.substring(0, 1);
			if ("uk".equals(locale)) southText = "Пд";
		}
		String westText = RsLocale.translate("West");
		if (shortText) {
			westText = westText.substring(0, 1);
			if ("hu".equals(locale)) westText = "NY";
		}
		String eastText = RsLocale.translate("East");
		if (shortText) {
			eastText = eastText.substring(0, 1);
		}

		final float az = 22.5f;
		String divider = (shortText) ? "": "-";

		// Negative values also land here as north. Only values of 371.25 and above, or NaN, skip
		// every branch.
		if (d < az / 2f || d > 360 - az / 2f ) return northText;
		if (variable && (d < az / 2f + az) ) return northText + divider + northText + divider + eastText;
		if (d < az / 2f + 2 * az) return northText + divider + eastText;
		if (variable && (d < az / 2f + 3 * az) ) return eastText + divider + northText + divider + eastText;
		if (d < az / 2f + 4 * az) return eastText;
		if (variable && (d < az / 2f + 5 * az) ) return eastText + divider + southText + divider + eastText;
		if (d < az / 2f + 6 * az) return southText + divider + eastText;
		if (variable && (d < az / 2f + 7 * az) ) return southText + divider + southText + divider + eastText;
		if (d < az / 2f + 8 * az) return southText;
		if (variable && (d < az / 2f + 9 * az) ) return southText + divider + southText + divider + westText;
		if (d < az / 2f + 10 * az) return southText + divider + westText;
		if (variable && (d < az / 2f + 11 * az) ) return westText + divider + southText + divider + westText;
		if (d < az / 2f + 12 * az) return westText;
		if (variable && (d < az / 2f + 13 * az) ) return westText + divider + northText + divider + westText;
		if (d < az / 2f + 14 * az) return northText + divider + westText;
		if (variable && (d < az / 2f + 15 * az) ) return northText + divider + northText + divider + westText;
		if (d < az / 2f + 16 * az) return northText;

		// for invalid d make just empty string
		Log2.warn("WindArrow, text not found for direction");
		text = "";

		return text;
	}

	/**
	 * Sources other than "current" or "forecast", or a missing update time, still give the
	 * "Forecast issued" label but with "?" in place of the age.
	 */
	public static String formatUpdateTime(Weather weather) {
		String source = weather.getSource();

		boolean ok = true;
		String text;
		if (CoreUtil.equalsNullSafe(source, "current")) {
			text = RsLocale.translate("Observed");
		}
		else if (CoreUtil.equalsNullSafe(source, "forecast")) {
			text = RsLocale.translate("Forecast issued");
		}
		else {
			text = RsLocale.translate("Forecast issued");
			ok = false;
		}

		long age = getWeatherAgeSec(weather);
		if (age == -1) ok = false;
		text += " " + (ok ? DateUtils.formatTimeAgo(age): "?");

		return text;
	}

	public static String formatDewPoint(Weather weather) {
		YoNumber dewPoint = weather.dewPoint;
		String text = RsLocale.translate("Dew point");
		boolean ok = dewPoint.error == null && weather.have && !weather.isExpired();
		if (ok) {
			String symbol = "°";
			text += " " + UnitSystems.getInstance().formatValue("temperature", dewPoint.getValue(), false) + symbol;
		}
		else {
			text += " ?";
		}
		return text;
	}

	/**
	 * Returns -1 when there is no update time. Otherwise it gives whole seconds rounded down, with
	 * future times clamped to 0, so 90500 ms gives 90.
	 */
	public static long getWeatherAgeSec (Weather weather) {
		Date d = weather.updateTime.value;
		if (d == null) return -1;

		Date now = DateUtils.now();

		long a = (long)Math.floor((now.getTime() - d.getTime()) / 1000f);
		if (a < 0) a = 0;

		return a;
	}

	public static String formatHumidity(Weather weather) {
		String text = RsLocale.translate("Humidity") + " ";
		YoNumber humidity = weather.humidity;
		if (humidity.error != null || !weather.have) {
			text += "?";
		}
		else {
			// Humidity is a fraction: 0.634 becomes 63%.
			text += Math.round(humidity.getValue() * 100) + "%";
		}
		return text;
	}

	public static String formatVisibility(Weather weather) {
		Visibility visibility = weather.visibility.raw;

		String text = RsLocale.translate("Visibility");
		if (visibility.error == null && weather.have) {
			String distanceText;
			if (visibility.isUnlimited()) {
				distanceText = RsLocale.translate("Unlimited");
			}
			else {
				float volume = visibility.getDistance();
				distanceText = UnitSystems.getInstance().formatValue("distance", volume, true);
			}
			text += " " + distanceText;
		}
		else {
			text += " ?";
		}

		return text;
	}

	/**
	 * When the active unit system id is "sea", the sea-level pressure value replaces the raw
	 * reading. No have or error check is made here.
	 */
	public static String formatPressureValue(Weather weather) {
		Pressure pressure = weather.pressure;
		float pv = pressure.getValue();
		String systemId = UnitSystems.getInstance().getSystem().getId();
		if (CoreUtil.equalsNullSafe(systemId, "sea")) {
			pv = pressure.valueSea;
		}
		String text = UnitSystems.getInstance().formatValue("pressure", pv, true);
		return text;
	}

	/**
	 * Unknown or null names give an empty string. Each known id maps to one fixed provider name in
	 * the localized template.
	 */
	public static String formatForecastProvider (String name) {
		String provider = "";
		if ("yrno".equals(name)) {
			provider = RsLocale.format("Forecast from {0}", new String[]{"MET Norway"});
		}
		if ("nws".equals(name)) {
			provider = RsLocale.format("Forecast from {0}", new String[]{"NWS"});
		}
		if ("owm".equals(name)) {
			provider = RsLocale.format("Forecast from {0}", new String[]{"OWM"});
		}
		if ("foreca".equals(name)) {
			provider = RsLocale.format("Forecast from {0}", new String[]{"Foreca"});
		}
		return provider;
	}
}
