/*
 * Keeps a set of named items in the "skyEraser" object of the Options JSON, where a key reading as
 * true counts as enabled, and converts that set to and from an Android Bundle.
 */
package yo.host.model.options;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class SkyEraserSettings {

	private static JSONObject getSkyEraserJson(boolean create) {
		JSONObject result = JsonUtil.getObject(Options.getInstanceFor(create).getJson(), "skyEraser", create);
		if (create) Options.getMainThreadInstance().invalidate();
		return result;
	}

	public void enableItem(String name) {
		JsonUtil.putBoolean(getSkyEraserJson(true), name, true);
		Options.getMainThreadInstance().invalidate();
	}

	public List<String> getEnabledItems() {
		JSONObject json = getSkyEraserJson(true);
		List<String> result = new ArrayList<String>();
		Iterator<String> names = json.keys();
		while (names.hasNext()) {
			String name = names.next();
			// Keys whose value does not read as true, including an explicit false, are left out of
			// the result.
			if (JsonUtil.getBoolean(json, name, false)) {
				result.add(name);
			}
		}
		return result;
	}

	public Bundle toBundle() {
		List<String> enabledItems = getEnabledItems();
		Bundle result = new Bundle();
		for (String name: enabledItems) {
			result.putBoolean(name, true);
		}
		return result;
	}

	public void applyBundle(Bundle data) {
		// Only true entries are applied and nothing is disabled, so a bundle {a:true, b:false}
		// enables a and leaves any stored b as it was.
		for (String name: data.keySet() ) {
			if (data.getBoolean(name, false)) {
				enableItem(name);
			}
		}
	}
}
