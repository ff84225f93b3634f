/*
 * Keeps weather provider ids in the "weather" object of the Options JSON. The getters return
 * stored values only when Log2.allFeatures is set. The setters always write and invalidate the
 * main-thread Options.
 */
package yo.host.model.options;

import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.json.JsonUtil;

public class WeatherProviderSettings {
	public static String getCurrentProviderId() {
		// Without Log2.allFeatures this returns null whatever is stored; with it, a missing key
		// also gives null.
		return Log2.allFeatures ? JsonUtil.getString(getWeatherJson(false), "currentProviderId", (String)null) : null;
	}

	public static void setCurrentProviderId(String id) {
		JsonUtil.putString(getWeatherJson(true), "currentProviderId", id);
		Options.getMainThreadInstance().invalidate();
	}

	public static String getForecastProviderId() {
		return Log2.allFeatures ? JsonUtil.getString(getWeatherJson(false), "forecastProviderId", (String)null) : null;
	}

	public static void setForecastProviderId(String id) {
		JsonUtil.putString(getWeatherJson(true), "forecastProviderId", id);
		Options.getMainThreadInstance().invalidate();
	}

	public static String getUsaForecastProviderId() {
		// The US forecast provider falls back to "nws" both when the flag is off and when no id is
		// stored.
		return !Log2.allFeatures ? "nws" : JsonUtil.getString(getWeatherJson(false), "usaForecastProviderId", "nws");
	}

	public static void setUsaForecastProviderId(String id) {
		JsonUtil.putString(getWeatherJson(true), "usaForecastProviderId", id);
		Options.getMainThreadInstance().invalidate();
	}

	private static JSONObject getWeatherJson(boolean create) {
		JSONObject result = JsonUtil.getObject(Options.getInstanceFor(create).getJson(), "weather", create);
		if (create) Options.getMainThreadInstance().invalidate();
		return result;
	}
}
