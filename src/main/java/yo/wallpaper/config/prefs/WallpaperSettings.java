/*
 * Static accessors for the wallpaper preferences kept in the shared Options JSON. Every value
 * lives under the "wallpaper" object, and shift and sound settings sit in nested "shift" and
 * "sound" objects. Each getter looks sections up with force false and falls back to its own
 * default. Each setter looks them up with force true, so missing sections may be created, and then
 * invalidates the main-thread Options instance. getWallpaperSettings is the single entry point
 * that the section helpers and accessors all go through.
 */
package yo.wallpaper.config.prefs;

import android.support.annotation.NonNull;

import org.json.JSONObject;

import rs.lib.device.DeviceProfile;
import rs.lib.json.JsonUtil;

import yo.host.model.options.Options;

public class WallpaperSettings {

    public static void setSelectedLandscapeId(@NonNull String id) {
        JsonUtil.putString(getWallpaperSettings(true), "selectedLandscapeId", id);
        Options.getMainThreadInstance().invalidate();
    }

    public static String getSelectedLandscapeId() {
        return JsonUtil.getString(getWallpaperSettings(false), "selectedLandscapeId", null);
    }

    public static void setDynamic(boolean value) {
        JsonUtil.putBoolean(getWallpaperSettings(true), "dynamic", value);
        Options.getMainThreadInstance().invalidate();
    }

    public static boolean isDynamic() {
        // Unlike most flags here, dynamic defaults to true when it has never been stored.
        return JsonUtil.getBoolean(getWallpaperSettings(false), "dynamic", true);
    }

    public static boolean isParallaxEnabled() {
        // The parallax section is read without the force flag, so a missing section leaves the
        // default of false in place.
        JSONObject parallaxSection = JsonUtil.getObject(getWallpaperSettings(false), "parallax");
         return JsonUtil.getBoolean(parallaxSection, "enabled", false);
    }

    public static void setParallaxEnabled(boolean v) {
        // Here the nested "parallax" section is fetched with force true so the flag has an object
        // to go into.
        JSONObject parallaxSection = JsonUtil.getObject(getWallpaperSettings(true), "parallax", true);
         JsonUtil.putBoolean(parallaxSection, "enabled", v);
         Options.getMainThreadInstance().invalidate();
    }

    public static void setShiftEnabled(boolean v) {
        JSONObject shiftSection = getShiftSettings(true);
        JsonUtil.putBoolean(shiftSection, "enabled", v);
        Options.getMainThreadInstance().invalidate();
    }

    public static boolean isShiftEnabled() {
        JSONObject shiftSection = getShiftSettings(false);
        // When no value is stored, the default comes from the device profile rather than a
        // constant, so it can differ between devices.
        return JsonUtil.getBoolean(shiftSection, "enabled", DeviceProfile.getInstance().isShiftEnabledByDefault());
    }

    public static int getShiftPx() {
        JSONObject shiftSection = getShiftSettings(false);
        // -1 means no explicit shift was stored. The layout controllers' computeTopOffset treats
        // -1 as "use the device profile's default shift".
        int px = JsonUtil.getInt(shiftSection, "px", -1);
        return px;
    }

    /**
     * @return volume level 0..1
     */
    public static float getVolume() {
        // Older settings kept only an "enabled" boolean. When that key exists and "volume" does
        // not, the volume is derived from it: enabled true gives 0.1 and false gives 0. Once
        // setVolume has written a "volume" key, this branch is skipped.
        JSONObject soundSection = getSoundSettings(false);
        if (soundSection != null && soundSection.has("enabled") && !soundSection.has("volume")) {
            // convert old settings with "enabled" to new volume
           boolean enabled = JsonUtil.getBoolean(soundSection, "enabled", false);
           return enabled ? 0.1f: 0;
        }
        // With no sound section or no stored volume, the result is 0, which means muted.
        return JsonUtil.getFloat(soundSection, "volume", 0);
    }

    public static void setVolume(float value) {
       JSONObject soundSection = getSoundSettings(true);
        // The float is stored as a double. getVolume reads it back with getFloat.
        JsonUtil.putDouble(soundSection, "volume", value);
        Options.getMainThreadInstance().invalidate();
    }

    public static boolean isShowWidgetsBox() {
        // The widgets box is shown by default. The layout controllers also require that the
        // wallpaper is not a preview and that no widgets exist.
        return JsonUtil.getBoolean(getWallpaperSettings(false), "showWidgetsBox", true);
    }

    public static void setShowWidgetsBox(boolean v) {
        JsonUtil.putBoolean(getWallpaperSettings(true), "showWidgetsBox", v);
        Options.getMainThreadInstance().invalidate();
    }

    public static boolean isWereWidgetsOffered() {
        return JsonUtil.getBoolean(getWallpaperSettings(false), "wereWidgetsOffered", false);
    }

    public static void setWereWidgetsOffered(boolean v) {
        JsonUtil.putBoolean(getWallpaperSettings(true), "wereWidgetsOffered", v);
        Options.getMainThreadInstance().invalidate();
    }

    public static boolean isCentered() {
         return JsonUtil.getBoolean(getWallpaperSettings(false), "centered", false);
    }

    public static void setCentered(boolean v) {
        JsonUtil.putBoolean(getWallpaperSettings(true), "centered", v);
        Options.getMainThreadInstance().invalidate();
    }

    public static boolean isDarkGlass() {
        return JsonUtil.getBoolean(getWallpaperSettings(false), "darkGlass", false);
    }

    public static void setDarkGlass(boolean v) {
        JsonUtil.putBoolean(getWallpaperSettings(true), "darkGlass", v);
        Options.getMainThreadInstance().invalidate();
    }

    /**
     * Shares getWallpaperSettings' force semantics, so a forced call can create both "wallpaper"
     * and "wallpaper/shift".
     */
    private static JSONObject getShiftSettings(boolean force) {
        return JsonUtil.getObject(getWallpaperSettings(force), "shift", force);
    }

    private static JSONObject getSoundSettings(boolean force) {
        return JsonUtil.getObject(getWallpaperSettings(force), "sound", force);
    }

    /**
     * Central lookup of the "wallpaper" object. A forced call uses the Options instance chosen for
     * writing and invalidates the main-thread instance, which is in addition to the invalidate
     * each setter performs after writing.
     */
    private static JSONObject getWallpaperSettings(boolean force) {
        JSONObject json = Options.getInstanceFor(force).getJson();
        JSONObject settings = JsonUtil.getObject(json, "wallpaper", force);
        if (force) {
            Options.getMainThreadInstance().invalidate();
        }
        return settings;
    }
}
