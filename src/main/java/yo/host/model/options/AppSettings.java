/*
 * Reads and writes app-wide settings, most of them flat keys in the root of the Options JSON.
 * Getters fetch the root with getSettingsJson(false) and fall back to a per-key default. Setters
 * fetch it with true, write, then invalidate the main-thread Options instance. Several mark
 * methods return early when their flag is already true, so repeat calls cause no write or
 * invalidation. The launch count and two timestamps are written only to SharedPreferences and read
 * from there first, with the same JSON key as fallback, while several is...Shown methods derive
 * their answer from other settings instead of keys of their own.
 */
package yo.host.model.options;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.AppContext;
import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtils;
import yo.host.Host;

/**
 * Storage for application settings using both shared preferences and JSON file.
 */
public class AppSettings {
	/**
	 * Maximum length of the recent-landscapes array that addRecentLandscape keeps.
	 */
	private static final int RECENT_LANDSCAPES_SIZE = 10;

	public static boolean isTutorialComplete() {
		return JsonUtil.getBoolean(getSettingsJson(false), "tutorialComplete", false);
	}
	
	public static void setTutorialComplete(boolean value) {
		JsonUtil.putBoolean(getSettingsJson(true), "tutorialComplete", value);
		Options.getMainThreadInstance().invalidate();
	}
	
	public static boolean isTutorialInspectorComplete() {
		return JsonUtil.getBoolean(getSettingsJson(false), "tutorialInspectorComplete", false);
	}
	
	public static void setTutorialInspectorComplete(boolean value) {
		JsonUtil.putBoolean(getSettingsJson(true), "tutorialInspectorComplete", value);
		Options.getMainThreadInstance().invalidate();
	}
	
	public static boolean wasHudSwipedDown() {
		return JsonUtil.getBoolean(getSettingsJson(false), "wasHudSwipedDown", false);
	}
	
	/**
	 * Returns early when already set, so only the first swipe writes and invalidates;
	 * markHudSwipedUp and the other check-first mark methods follow the same pattern.
	 */
	public static void markHudSwipedDown() {
		if (wasHudSwipedDown()) return;
		JsonUtil.putBoolean(getSettingsJson(true), "wasHudSwipedDown", true);
		Options.getMainThreadInstance().invalidate();
	}
	
	public static boolean wasHudSwipedUp() {
		return JsonUtil.getBoolean(getSettingsJson(false), "wasHudSwipedUp", false);
	}
	
	public static void markHudSwipedUp() {
		if (wasHudSwipedUp()) return;
		JsonUtil.putBoolean(getSettingsJson(true), "wasHudSwipedUp", true);
		Options.getMainThreadInstance().invalidate();
	}
	
	public static boolean isPhotoLandscapeMade() {
		return JsonUtil.getBoolean(getSettingsJson(false), "photoLandscapeMade", false);
	}
	
	public static void markPhotoLandscapeMade() {
		if (isPhotoLandscapeMade()) return;
		JsonUtil.putBoolean(getSettingsJson(true), "photoLandscapeMade", true);
		Options.getMainThreadInstance().invalidate();
	}
	
	public static void setNextPhotoLandscapeOfferLaunchCount(long nextPhotoOfferLaunchCount) {
		JsonUtil.putLong(getSettingsJson(true), "nextPhotoLandscapeOfferLaunchCount", nextPhotoOfferLaunchCount);
		Options.getMainThreadInstance().invalidate();
	}
	
	public static long getNextPhotoLandscapeOfferLaunchCount() {
		// Defaults to 10 when nothing is stored, as does the offer delta below.
		return JsonUtil.getLong(getSettingsJson(false), "nextPhotoLandscapeOfferLaunchCount", 10);
	}
	
	public static void setPhotoLandscapeOfferLaunchDelta(long delta) {
		JsonUtil.putLong(getSettingsJson(true), "photoLandscapeOfferLaunchDelta", delta);
		Options.getMainThreadInstance().invalidate();
	}

	public static long getPhotoLandscapeOfferLaunchDelta() {
		return JsonUtil.getLong(getSettingsJson(false), "photoLandscapeOfferLaunchDelta", 10);
	}
	
	/**
	 * Defaults to true, so the status bar is shown unless false is stored; no setter in this class
	 * writes the key.
	 */
	public static boolean isStatusBarShown() {
		return JsonUtil.getBoolean(getSettingsJson(false), "showStatusBar", true);
	}

	public static Date getRateClickedDate() {
		// A missing key passes null to parseIsoDateTime, and shouldShowRateOffer treats a null
		// result as never clicked.
		String gmt = JsonUtil.getString(getSettingsJson(false), "rateClickedGmt", null);
		return DateUtils.parseIsoDateTime(gmt);
	}
	
	public static void markRateClicked() {
		// Stores the current time as an ISO date-time string, the format getRateClickedDate parses
		// back.
		String gmt = DateUtils.formatIsoDateTime(DateUtils.now());
		JsonUtil.putString(getSettingsJson(true), "rateClickedGmt", gmt);
		Options.getMainThreadInstance().invalidate();
	}
	
	/**
	 * False when no click date is stored; otherwise true only after strictly more than 24 hours
	 * (86,400,000 ms). Example: a click 25 hours ago gives 90,000,000 ms and true, while one
	 * exactly 24 hours ago gives false.
	 */
	public static boolean shouldShowRateOffer() {
		Date date = getRateClickedDate();
		if (date == null) {
			return false;
		}
		long delta = DateUtils.now().getTime() - date.getTime();
		boolean show = delta > 24 * 60 * 60 * 1000;
		return show;
	}
	
	public static boolean isRateOfferSeen() {
		return JsonUtil.getBoolean(getSettingsJson(false), "rateOfferSeen", false);
	}
	
	public static void setRateOfferSeen(boolean value) {
		JsonUtil.putBoolean(getSettingsJson(true), "rateOfferSeen", value);
		Options.getMainThreadInstance().invalidate();
	}
	
	public static boolean isFeatureSeen(String id) {
		// The null check comes first because concatenation would otherwise build the key
		// "featureSeen_null"; feature "x" maps to "featureSeen_x".
		if (id == null) {
			throw new RuntimeException("featureId is null");
		}
		return JsonUtil.getBoolean(getSettingsJson(false), "featureSeen_" + id, false);
	}
	
	public static void markFeatureSeen(String id) {
		if (id == null) {
			throw new RuntimeException("featureId is null");
		}
		JsonUtil.putBoolean(getSettingsJson(true), "featureSeen_" + id, true);
		Options.getMainThreadInstance().invalidate();
	}
	
	public static int getNextRateOfferLaunchCount() {
		// Defaults to 30 when nothing is stored.
		return JsonUtil.getInt(getSettingsJson(false), "nextRateOfferLaunchCount", 30);
	}
	
	public static void markLandscapeSelected() {
		if (isLandscapeSelected()) return;
		JsonUtil.putBoolean(getSettingsJson(true), "landscapeWasSelected", true);
		Options.getMainThreadInstance().invalidate();
	}
	
	public static boolean isLandscapeSelected() {
		return JsonUtil.getBoolean(getSettingsJson(false), "landscapeWasSelected", false);
	}
	
	/**
	 * Records the id as a true flag in the "landscapesThatWereSelected" object, skipping the write
	 * and invalidation when it is already recorded.
	 */
	public static void markLandscapeThatWasSelected(String id) {
		if (isLandscapeThatWasSelected(id)) return;
		JSONObject json = getLandscapesThatWereSelectedJson(true);
		JsonUtil.putBoolean(json, id, true);
		Options.getMainThreadInstance().invalidate();
	}
	
	public static boolean isLandscapeThatWasSelected(String id) {
		JSONObject json = getLandscapesThatWereSelectedJson(false);
		return JsonUtil.getBoolean(json, id, false);
	}
	
	public static void markLandscapeButtonTapped() {
		if (isLandscapeButtonTapped()) return;
		JsonUtil.putBoolean(getSettingsJson(true), "landscapeButtonTapped", true);
		Options.getMainThreadInstance().invalidate();
	}
	
	public static boolean isLandscapeButtonTapped() {
		return JsonUtil.getBoolean(getSettingsJson(false), "landscapeButtonTapped", false);
	}
	
	public static boolean shouldShowUnlimitedVsFreeAlert() {
		return JsonUtil.getBoolean(getSettingsJson(false), "showUnlimitedVsFreeAlert", true);
	}
	
	public static boolean shouldShowExternalStorageAlert() {
		return JsonUtil.getBoolean(getSettingsJson(false), "showExternalStorageAlert", true);
	}
	
	public static void setShowExternalStorageAlert(boolean value) {
		JsonUtil.putBoolean(getSettingsJson(true), "showExternalStorageAlert", value);
		Options.getMainThreadInstance().invalidate();
	}
	
	/**
	 * Reads "enabled" inside "parallax" with default true; this user setting is separate from the
	 * "debug/parallax" node in DebugSettings, whose enabled flag defaults to false.
	 */
	public static boolean isParallaxEnabled() {
		JSONObject json = getSettingsJson(false);
		json = JsonUtil.getObject(json, "parallax");
		return JsonUtil.getBoolean(json, "enabled", true);
	}
	
	public static void setParallaxEnabled(boolean value) {
		JSONObject json = getSettingsJson(true);
		json = JsonUtil.getObject(json, "parallax", true);
		JsonUtil.putBoolean(json, "enabled", value);
		Options.getMainThreadInstance().invalidate();
	}
	
	public static boolean isAnimatePhotoLandscapes() {
		return JsonUtil.getBoolean(getSettingsJson(false), "animatePhotoLandscapes", false);
	}
	
	public static void setAnimatePhotoLandscapes(boolean value) {
		JSONObject json = getSettingsJson(true);
		JsonUtil.putBoolean(json, "animatePhotoLandscapes", value);
		Options.getMainThreadInstance().invalidate();
	}
	
	/**
	 * Reads the launch count from shared preferences, falling back to the JSON settings.
	 */
	public static long getLaunchCount() {
		// -1 means prefs hold no launch count; then the JSON key is read, with 0 if that is absent
		// too. Example: no prefs entry and a JSON launchCount of 5 give 5.
		long result = AppContext.getInstance().getPrefs().getLong("launchCount", -1);
		if (result == -1) {
			result = JsonUtil.getLong(getSettingsJson(false), "launchCount", 0);
		}
		return result; 
	}
	
	public static void setLaunchCount(long value) {
		android.content.SharedPreferences prefs = AppContext.getInstance().getPrefs();
		android.content.SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("launchCount", value);
		// commit writes synchronously and only prefs are updated, so after any value other than
		// -1, getLaunchCount returns the prefs value and ignores the JSON one.
		editor.commit();
	}
	
	public static int getGmtCorrectionMinutes() {
		return JsonUtil.getInt(getSettingsJson(false), "gmtCorrectionMinutes", 0);
	}
	
	public static void setGmtCorrectionMinutes(int value) {
		JsonUtil.putInt(getSettingsJson(true), "gmtCorrectionMinutes", value);
		Options.getMainThreadInstance().invalidate();
	}
	
	public static Date getAppDestroyTimestamp() {
		// Same prefs-first, JSON-fallback lookup as getLaunchCount, with null as the missing
		// marker; getRemoteConfigLastFetchTimestamp works the same way.
		String s = AppContext.getInstance().getPrefs().getString("appDestroyTimestamp", null);
		if (s == null) {
			s = JsonUtil.getString(getSettingsJson(false), "appDestroyTimestamp", null);
		}
		return DateUtils.parseIsoDateTime(s);
	}
	
	public static void setAppDestroyTimestamp(Date value) {
		android.content.SharedPreferences prefs = AppContext.getInstance().getPrefs();
		android.content.SharedPreferences.Editor editor = prefs.edit();
		editor.putString("appDestroyTimestamp", DateUtils.formatIsoDateTime(value));
		editor.commit();
	}
	
	public static Date getRemoteConfigLastFetchTimestamp() {
		String s = AppContext.getInstance().getPrefs().getString("remoteConfigLastFetchTimestamp", null);
		if (s == null) {
			s = JsonUtil.getString(getSettingsJson(false), "remoteConfigLastFetchTimestamp", null);
		}
		
		return DateUtils.parseIsoDateTime(s);
	}
	
	public static void setRemoteConfigLastFetchTimestamp(Date value) {
		android.content.SharedPreferences prefs = AppContext.getInstance().getPrefs();
		android.content.SharedPreferences.Editor editor = prefs.edit();
		editor.putString("remoteConfigLastFetchTimestamp", DateUtils.formatIsoDateTime(value));
		editor.commit();
	}
	
	public static boolean isImmersiveMode() {
		return JsonUtil.getBoolean(getSettingsJson(false), "immersiveMode", false);
	}
	
	public static void setImmersiveMode(boolean value) {
		JSONObject json = getSettingsJson(true);
		JsonUtil.putBoolean(json, "immersiveMode", value);
		Options.getMainThreadInstance().invalidate();
	}
	
	public static boolean isFunEnabled() {
		// Reads "enabled" inside the "fun" node, defaulting to true.
		return JsonUtil.getBoolean(getFunJson(false), "enabled", true);
	}
	
	public static void setFunEnabled(boolean value) {
		JsonUtil.putBoolean(getFunJson(true), "enabled", value);
		Options.getMainThreadInstance().invalidate();
	}
	
	public static void setClientId(String clientId) {
		JSONObject json = getSettingsJson(true);
		JsonUtil.putString(json, "clientId", clientId);
		Options.getMainThreadInstance().invalidate();
	}
	
	public static String getClientId() {
		return JsonUtil.getString(getSettingsJson(false), "clientId", null);
	}

	public static int getInstallVersionCode() {
		// -1 when no install version code was stored.
		return JsonUtil.getInt(getSettingsJson(false), "installVersionCode", -1);
	}

	public static void setInstallVersionCode(int value) {
		JsonUtil.putInt(getSettingsJson(true), "installVersionCode", value);
		Options.getMainThreadInstance().invalidate();
	}
	
	public static boolean isShakeEnabled() {
		return JsonUtil.getBoolean(getSettingsJson(false), "shakeEnabled", true);
	}

	/**
	 * The intro is shown on the first launch only.
	 */
	public static boolean isIntroShown() {
		// A launch count of 1 or less gives false, and 2 or more gives true.
		return AppSettings.getLaunchCount() > 1;
	}

	/**
	 * The swipe hint is the HUD swipe tutorial, done once the HUD was swiped up and down.
	 */
	public static boolean isSwipeHintShown() {
		return wasHudSwipedUp() && wasHudSwipedDown();
	}

	/**
	 * The time hint is the time swipe tutorial.
	 */
	public static boolean isTimeHintShown() {
		// Shares the tutorialComplete flag, so setTutorialComplete also changes this result.
		return isTutorialComplete();
	}

	/**
	 * The location hint is the initial location search guide, done once a home is picked.
	 */
	public static boolean isLocationHintShown() {
		// True as soon as the location manager reports a non-null home id.
		return Host.getInstance().getHostModel().getLocationManager().getHomeId() != null;
	}

	/**
	 * The version code that the app was installed with, -1 when that was before it was recorded.
	 */
	public static int getLastVersion() {
		return getInstallVersionCode();
	}

	public static boolean isDigestsDiscarded() {
		return JsonUtil.getBoolean(getSettingsJson(false), "digestsDiscarded", false);
	}

	/**
	 * Unlike the check-first mark methods, this writes and invalidates on every call.
	 */
	public static void markDigestsDiscarded() {
		JsonUtil.putBoolean(getSettingsJson(true), "digestsDiscarded", true);
		Options.getMainThreadInstance().invalidate();
	}

	/**
	 * Puts the landscape first in the recent list, which keeps RECENT_LANDSCAPES_SIZE ids.
	 */
	public static void addRecentLandscape(String id) {
		// Builds a new array starting with id, then copies old entries in order, skipping nulls
		// and any earlier copy of id, until RECENT_LANDSCAPES_SIZE entries are reached. Example:
		// ["a","b","c"] plus "b" becomes ["b","a","c"], and a full list of 10 plus a new id keeps
		// the first 9 old entries and drops the last.
		JSONArray array = JsonUtil.getArray(getSettingsJson(true), "recentLandscapes", true);
		JSONArray result = new JSONArray();
		result.put(id);
		for (int i = 0; i < array.length() && result.length() < RECENT_LANDSCAPES_SIZE; i++) {
			String item = array.optString(i, null);
			if (item != null && !item.equals(id)) result.put(item);
		}
		// The new array replaces the stored one under the same key; the old array is not edited in
		// place.
		JsonUtil.putArray(getSettingsJson(true), "recentLandscapes", result);
		Options.getMainThreadInstance().invalidate();
	}

	private static JSONObject getFunJson(boolean doCreate) {
		// The root is fetched with getSettingsJson(false); doCreate applies only to the "fun"
		// child, and the landscapes helper below works the same way.
		JSONObject json = getSettingsJson(false);
		return JsonUtil.getObject(json, "fun", doCreate);
	}
	
	private static JSONObject getLandscapesThatWereSelectedJson(boolean doCreate) {
		JSONObject json = getSettingsJson(false);
		return JsonUtil.getObject(json, "landscapesThatWereSelected", doCreate);
	}

	public static boolean wasPhotoLandscapesUpgradedForYoWindow24() {
		return JsonUtil.getBoolean(getSettingsJson(false), "werePhotoLandscapesUpgradedForYoWindow_2_4", false);
	}

	public static void markPhotoLandscapesUpgradedForYoWindow24() {
		JSONObject json = getSettingsJson(true);
		JsonUtil.putBoolean(json, "werePhotoLandscapesUpgradedForYoWindow_2_4", true);
		Options.getMainThreadInstance().invalidate();
	}

	private static JSONObject getSettingsJson(boolean doCreate) {
		// Every flat key in this class lives in this root object of the Options instance that
		// getInstanceFor picks for doCreate.
		return Options.getInstanceFor(doCreate).getJson();
	}
}
