/*
 * Stores notification preferences as keys of the "notification" object in the Options JSON.
 * Getters look it up with create=false and fall back to a default. Setters look it up with
 * create=true, write, and invalidate the main-thread Options.
 */
package yo.host.model.options;

import android.os.Build;

import org.json.JSONObject;

import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.json.JsonUtil;

import yo.host.Host;

public class NotificationSettings {
	public static boolean isEnabled() {
		return JsonUtil.getBoolean(getNotificationJson(false), "enable", true);
	}

	public static void setEnabled(boolean v) {
		JsonUtil.putBoolean(getNotificationJson(true), "enable", v);
		Options.getMainThreadInstance().invalidate();
	}

	public static boolean isTemperatureEnabled() {
		// The "temperature" flag sits in a nested object, so a missing object and a missing key
		// both read as enabled.
		return JsonUtil.getBoolean(JsonUtil.getObject(getNotificationJson(false), "temperature"), "enabled", true);
	}

	public static void setTemperatureEnabled(boolean v) {
		JsonUtil.putBoolean(JsonUtil.getObject(getNotificationJson(true), "temperature", true), "enabled", v);
		Options.getMainThreadInstance().invalidate();
	}

	public static boolean isEnabledOnLockScreen() {
		return JsonUtil.getBoolean(getNotificationJson(false), "enableOnLockScreen", true);
	}

	public static void setEnabledOnLockScreen(boolean enable) {
		JsonUtil.putBoolean(getNotificationJson(true), "enableOnLockScreen", enable);
		Options.getMainThreadInstance().invalidate();
	}

	private static JSONObject getNotificationJson(boolean create) {
		JSONObject result = JsonUtil.getObject(Options.getInstanceFor(create).getJson(), "notification", create);
		// Invalidates as soon as the object is reached for writing, before the caller stores its
		// value; the setters invalidate again after the write.
		if (create) Options.getMainThreadInstance().invalidate();
		return result;
	}

	public static boolean isForecastEnabled() {
		// A locked feature lock forces false unless Log2.allFeatures is set; the stored value is
		// left untouched and is returned again once the lock opens.
		if	(Host.getInstance().getHostModel().getFeatureLock().isLocked() && !Log2.allFeatures) {
			return false;
		}
		return JsonUtil.getBoolean(getNotificationJson(false), "enableForecast", true);
	}

	public static void setForecastEnabled(boolean enable) {
		JsonUtil.putBoolean(getNotificationJson(true), "enableForecast", enable);
		Options.getMainThreadInstance().invalidate();
	}

	public static String getTheme() {
		JSONObject json = getNotificationJson(false);
		// Matches case-insensitively on the manufacturer, but drops the match when the model
		// contains either listed substring; that model test is case-sensitive, so any model
		// containing a capital Y is excluded.
		boolean isHuawei = Build.MANUFACTURER.toLowerCase().indexOf("Huawei".toLowerCase()) != -1 && Build.MODEL.indexOf("Nexus") == -1 && Build.MODEL.indexOf("Y") == -1;
		boolean ignoreTheme = Constants2.isMiui || isHuawei
				|| Build.MANUFACTURER.toLowerCase().indexOf("Letv".toLowerCase()) != -1
				|| Build.MANUFACTURER.toLowerCase().indexOf("Coolpad".toLowerCase()) != -1
				|| Build.MANUFACTURER.toLowerCase().indexOf("asus".toLowerCase()) != -1
				|| Build.MANUFACTURER.toLowerCase().indexOf("LeMobile".toLowerCase()) != -1
				|| Build.MANUFACTURER.toLowerCase().indexOf("nubia".toLowerCase()) != -1
				;
		String result = JsonUtil.getString(json, "theme", "default");
		// Only a "default" result is replaced on matched devices: an absent key reads as "default"
		// and becomes "day", while any other stored theme is returned as it is.
		if (ignoreTheme && "default".equalsIgnoreCase(result)) {
			result = "day";
		}
		return result;
	}

	public static void setTheme(String theme) {
		JsonUtil.putString(getNotificationJson(true), "theme", theme);
		Options.getMainThreadInstance().invalidate();
	}
	public static boolean isLandscapeNotificationsEnabled() {
		JSONObject json = getNotificationJson(false);
		return JsonUtil.getBoolean(json, "enableLandscapeNotifications", true);
	}

	public static void setLandscapeNotificationsEnabled(boolean enable) {
		JsonUtil.putBoolean(getNotificationJson(true), "enableLandscapeNotifications", enable);
		Options.getMainThreadInstance().invalidate();
	}
}
