/*
 * Reads and writes the daydream options in the shared Options JSON, under a "dream" object with
 * volume in a nested "sound" object. Getters fetch with ownIt false and fall back to defaults:
 * volume 0, fullscreen and night mode off. Setters fetch with ownIt true, write the value and
 * invalidate the main-thread Options. apply() is left to the caller, as the settings screen does.
 */
package yo.daydream;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.host.model.options.Options;

public class DreamSettings {

    public static float getVolume() {

        JSONObject soundOptions = getSoundSettings(false);

        // Volume is stored as a fraction. The settings screen shows it on a 0 to 100 slider, so
        // 0.35 appears as 35.
        float result = JsonUtil.getFloat(soundOptions, "volume", 0.0f);

        return result;
    }

    public static void setVolume(float value) {
        JSONObject soundOptions = getSoundSettings(true);
        JsonUtil.putDouble(soundOptions, "volume", value);

        Options.getMainThreadInstance().invalidate();
    }

    public static void setFullscreen(boolean value) {
        JSONObject options = getDreamSettings(true);

        JsonUtil.putBoolean(options, "fullscreen", value);

        Options.getMainThreadInstance().invalidate();
    }

    public static boolean isFullscreen() {
        JSONObject options = getDreamSettings(false);

        boolean result = JsonUtil.getBoolean(options, "fullscreen", false);

        return result;
    }

    public static void setNightMode(boolean value) {
        JSONObject options = getDreamSettings(true);

        JsonUtil.putBoolean(options, "nightMode", value);

        Options.getMainThreadInstance().invalidate();
    }

    public static boolean isNightMode() {
        JSONObject options = getDreamSettings(false);

        boolean result = JsonUtil.getBoolean(options, "nightMode", false);

        return result;
    }

    private static JSONObject getSoundSettings(boolean ownIt) {
        JSONObject options = getDreamSettings(ownIt);
        JSONObject result = JsonUtil.getObject(options, "sound", ownIt);

        return result;
    }

    /**
     * The same ownIt flag picks the Options instance and is passed on when fetching the "dream"
     * object.
     */
    private static JSONObject getDreamSettings(boolean ownIt) {
        Options options = Options.getInstanceFor(ownIt);
        JSONObject j = options.getJson();
        JSONObject result = JsonUtil.getObject(j, "dream", ownIt);

        return result;
    }
}
