/*
 * Reads and writes the inspector visibility flag in the shared Options JSON under
 * "wallpaper/inspector". Reads default to false when the flag is missing, and each write
 * invalidates the main-thread Options instance.
 */
package yo.wallpaper.config.prefs;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.host.model.options.Options;

public class InspectorSettings {

    public static boolean isVisible() {
        JSONObject inspectorSection = getInspectorSettings(false);
        return JsonUtil.getBoolean(inspectorSection, "visible", false);
    }

    public static void setVisible(boolean visible) {
        JsonUtil.putBoolean(getInspectorSettings(true), "visible", visible);
        Options.getMainThreadInstance().invalidate();
    }

    /**
     * The force flag is passed to both the Options lookup and the section lookup, so reads (force
     * false) do not ask for the section to be created while writes (force true) do. A forced
     * lookup also invalidates Options.
     */
    private static JSONObject getInspectorSettings(boolean force) {
        String path = "wallpaper/inspector";
        JSONObject json = Options.getInstanceFor(force).getJson();
        JSONObject settings = JsonUtil.getObject(json, path, force);
        if (force) {
            Options.getMainThreadInstance().invalidate();
        }
        return settings;
    }
}
