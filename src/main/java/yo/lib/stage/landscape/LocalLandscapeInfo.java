/*
 * Holds the local flags of one landscape (unlocked, new, notified), keyed by its id, and
 * round-trips them through JSON with the same four keys. fromJson and toJson use matching keys, so
 * an object written and read back keeps its field values.
 */
package yo.lib.stage.landscape;

import android.support.annotation.NonNull;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class LocalLandscapeInfo {
	@NonNull
	private String myId;
	private boolean myIsNew;
	private boolean myIsUnlocked = false;
	/**
	 * Defaults to true, matching the fromJson default, so a landscape whose flag is absent counts
	 * as already notified.
	 */
	private boolean myIsNotified = true;

	public LocalLandscapeInfo(@NonNull String id) {
		myId = id;
	}

	/**
	 * Missing boolean keys fall back to false for unlocked and new, and to true for notified; the
	 * id is read without a default.
	 */
	public static LocalLandscapeInfo fromJson(JSONObject json) {
		String id = JsonUtil.getString(json, "id");
		boolean isUnlocked = JsonUtil.getBoolean(json, "unlocked", false);
		boolean isNew = JsonUtil.getBoolean(json, "new", false);
		boolean isNotified = JsonUtil.getBoolean(json, "notified", true);

		LocalLandscapeInfo result = new LocalLandscapeInfo(id);
		result.myIsUnlocked = isUnlocked;
		result.myIsNew = isNew;
		result.myIsNotified = isNotified;
		return result;

	}

	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		JsonUtil.putString(result, "id", myId);
		JsonUtil.putBoolean(result, "unlocked", myIsUnlocked);
		JsonUtil.putBoolean(result, "new", myIsNew);
		JsonUtil.putBoolean(result, "notified", myIsNotified);
		return result;
	}

	@NonNull
	public String getId() {
		return myId;
	}

	public boolean isUnlocked() {
		return myIsUnlocked;
	}

	public void setUnlocked(boolean isUnlocked) {
		myIsUnlocked = isUnlocked;
	}

	public boolean isNew() {
		return myIsNew;
	}

	public void setNew(boolean isNew) {
		myIsNew = isNew;
	}

	public boolean isNotified() {
		return myIsNotified;
	}

	public void setNotified(boolean isNotified) {
		myIsNotified = isNotified;
	}
}
