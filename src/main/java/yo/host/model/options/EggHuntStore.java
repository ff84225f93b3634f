/*
 * Loads an egg hunt model from the "eggHunt" node of the options JSON and saves it back. Loading
 * reads welcomeSeen, then uses each egg node's "id" as an index into the model's egg list, lets
 * that egg read the node and sets its found flag. Nodes without an id, or with an index past the
 * list end, are logged and skipped. Saving discards the old node, writes welcomeSeen and one node
 * for each non-null egg, and invalidates the main-thread Options instance.
 */
package yo.host.model.options;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.json.JsonUtil;

import yo.lib.effects.eggHunt.Egg;
import yo.lib.effects.eggHunt.EggHuntModel;

public class EggHuntStore {
	public static void loadEggHunt(EggHuntModel model) {
		ArrayList<Egg> eggs = model.getEggs();
		JSONObject json = getEggHuntJson(false);
		if (json != null) {
			model.welcomeSeen = JsonUtil.getBoolean(json, "welcomeSeen", false);
			
			JSONObject eggNode = null;
			JSONArray array = JsonUtil.getArray(json, "egg");
			for(int i = 0; i < array.length(); i++) {
				try {
					eggNode = array.getJSONObject(i);
				} catch (JSONException e) {
					Log2.logException(e);
				}
				// -1 is the default for a missing id; with 5 eggs, ids 0 to 4 load and id 5 is
				// logged.
				int id = JsonUtil.getInt(eggNode, "id", -1);
				if (id == -1) {
					Log2.severe("id not found for egg, node...\n" + eggNode);
				}
				else {
					// Ids must be less than the size of the model's egg list.
					if (id > eggs.size() - 1) {
						Log2.severe("unexpected egg id");
					}
					else {
						Egg egg = eggs.get(id);
						egg.readJson(eggNode);
						Boolean found = JsonUtil.getBoolean(eggNode, "found", false);
						egg.setFound(found);
					}
				}
			}
		}
	}
	
	public static void saveEggHunt(EggHuntModel model) {
		ArrayList<Egg> eggs = model.getEggs();
		JSONObject optionsJson = Options.getMainThreadInstance().getJson();
		JsonUtil.removeByPath(optionsJson, "eggHunt");
		JSONObject eggHuntRoot = new JSONObject();
		try {
			optionsJson.put("eggHunt", eggHuntRoot);
		} catch (JSONException e) {
			Log2.logException(e);
		}
		JSONArray array = new JSONArray();
		try {
			// The array is attached before the loop fills it, so the appended eggs end up in the
			// options tree.
			eggHuntRoot.put("egg", array);
		} catch (JSONException e) {
			Log2.logException(e);
		}
		JsonUtil.putBoolean(eggHuntRoot, "welcomeSeen", model.welcomeSeen);
		for(int i = 0; i < eggs.size(); i++) {
			Egg egg = eggs.get(i);
			if (egg == null) {
				continue;
			}
			JSONObject eggJson = new JSONObject();
			egg.writeJson(eggJson);
			array.put(eggJson);
		}
		Options.getMainThreadInstance().invalidate();
	}
	
	private static JSONObject getEggHuntJson(boolean doCreate) {
		Options options = Options.getInstanceFor(doCreate);
		return JsonUtil.getObject(options.getJson(), "eggHunt", doCreate);
	}
}
