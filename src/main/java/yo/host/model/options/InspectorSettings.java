/*
 * Stores inspector visibility and a page-changed flag under "ui/inspector" in the options JSON.
 * Visibility defaults to true only in debug or test builds. The node helper invalidates the
 * main-thread Options instance whenever creation is allowed, on top of each setter's own
 * invalidation.
 */
package yo.host.model.options;

import org.json.JSONObject;

import rs.lib.Constants2;
import rs.lib.json.JsonUtil;

public class InspectorSettings {
	public static boolean isInspectorVisible() {
		JSONObject json = getInspectorJson(false);
		return JsonUtil.getBoolean(json, "visible", Constants2.isDebugBuild || Constants2.isTestBuild);
	}
	
	public static void setInspectorVisible(boolean value) {
		JSONObject json = getInspectorJson(true);
		JsonUtil.putBoolean(json, "visible", value);
		Options.getMainThreadInstance().invalidate();
	}

	public static boolean isPageChanged() {
		JSONObject json = getInspectorJson(false);
		return JsonUtil.getBoolean(json, "pageChanged", false);
	}

	public static void markPageChanged() {
		JSONObject json = getInspectorJson(true);
		JsonUtil.putBoolean(json, "pageChanged", true);
		Options.getMainThreadInstance().invalidate();
	}
	
	private static JSONObject getInspectorJson(boolean doCreate) {
		JSONObject json = Options.getInstanceFor(doCreate).getJson();
		json = JsonUtil.getObject(json, "ui/inspector", doCreate);
		if (doCreate) Options.getMainThreadInstance().invalidate();
		return json;
	}
}
