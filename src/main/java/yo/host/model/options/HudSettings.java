/*
 * Reads and writes the "visible" flag of objects under "ui/" in the shared Options JSON, and a
 * missing object or key reads as visible. The setter reaches the object with create=true, writes,
 * then invalidates the main-thread Options.
 */
package yo.host.model.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class HudSettings {
	public static boolean isHudVisible() {
		return JsonUtil.getBoolean(getHudJson(false), "visible", true);
	}

	public static void setHudVisible(boolean value) {
		JsonUtil.putBoolean(getHudJson(true), "visible", value);
		Options.getMainThreadInstance().invalidate();
	}

	public static boolean isUiElementVisible(String name) {
		return JsonUtil.getBoolean(JsonUtil.getObject(Options.getInstance().getJson(), "ui/" + name, false), "visible", true);
	}

	private static JSONObject getHudJson(boolean create) {
		return JsonUtil.getObject(Options.getInstanceFor(create).getJson(), "ui/hud", create);
	}
}
