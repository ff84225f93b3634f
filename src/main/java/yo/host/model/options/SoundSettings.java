/*
 * Stores the sound volume as a float under "sound" in the Options JSON; with no stored value,
 * reads give DEFAULT_VOLUME of 0.5.
 */
package yo.host.model.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class SoundSettings {
	public static float DEFAULT_VOLUME = 0.5f;

	public static float getVolume() {
		JSONObject soundJson = getSoundJson(false);
		// An object that has "enabled" but no "volume" maps to a fixed volume: true gives 0.1,
		// anything else gives 0. Once setVolume writes "volume", "enabled" is no longer read.
		if (soundJson != null && soundJson.has("enabled") && !soundJson.has("volume")) {
			return JsonUtil.getBoolean(soundJson, "enabled", false) ? 0.1f : 0;
		}
		return JsonUtil.getFloat(soundJson, "volume", DEFAULT_VOLUME);
	}

	public static void setVolume(float v) {
		JsonUtil.putDouble(getSoundJson(true), "volume", v);
		Options.getMainThreadInstance().invalidate();
	}

	private static JSONObject getSoundJson(boolean create) {
		JSONObject result = JsonUtil.getObject(Options.getInstanceFor(create).getJson(), "sound", create);
		if (create) Options.getMainThreadInstance().invalidate();
		return result;
	}

}
