/*
 * Reads and writes debug flags kept under the "debug" node of the options JSON, with parallax
 * tuning values one level lower under "debug/parallax". Getters fetch their node with creation off
 * and fall back to per-key defaults, false for every boolean flag. Setters fetch it with creation
 * on, write, then invalidate the main-thread Options instance. The two node helpers also post an
 * invalidation to the main thread controller when creation is allowed, so each setter causes one
 * direct invalidation and one posted one.
 */
package yo.host.model.options;

import org.json.JSONObject;

import rs.lib.AppContext;
import rs.lib.json.JsonUtil;
import rs.lib.render.Point2;

/**
 * Debug options stored in JSON file.
 */
public class DebugSettings {
	/** The parallax settings, as the debug panel reaches them. */
	public static final ParallaxSettings parallax = new ParallaxSettings();
	
	public static boolean isPanelVisible() {
		JSONObject json = getDebugJson(false);
		return JsonUtil.getBoolean(json, "panel", false);
	}
	
	public static void setPanelVisible(boolean value) {
		JSONObject json = getDebugJson(true);
		JsonUtil.putBoolean(json, "panel", value);
		Options.getMainThreadInstance().invalidate();
	}
	
	public static boolean isVisible() {
		JSONObject json = getDebugJson(false);
		return JsonUtil.getBoolean(json, "visibility", false);
	}
	
	public static void setVisible(boolean value) {
		JSONObject json = getDebugJson(true);
		JsonUtil.putBoolean(json, "visibility", value);
		Options.getMainThreadInstance().invalidate();
	}
	
	public static boolean isFpsCounterEnabled() {
		JSONObject json = getDebugJson(false);
		return JsonUtil.getBoolean(json, "fpsCounter", false);
	}
	
	public static void setFpsCounterEnabled(boolean value) {
		JSONObject json = getDebugJson(true);
		JsonUtil.putBoolean(json, "fpsCounter", value);
		Options.getMainThreadInstance().invalidate();
	}
	
	public static boolean isVirtualRealityEnabled() {
		JSONObject json = getDebugJson(false);
		return JsonUtil.getBoolean(json, "virtualReality", false);
	}
	
	public static boolean isCustomFlag() {
		JSONObject json = getDebugJson(false);
		return JsonUtil.getBoolean(json, "c", false);
	}
	
	public static boolean isEnabled() {
		JSONObject json = getDebugJson(false);
		return JsonUtil.getBoolean(json, "on", false);
	}
	
	public static void setEnabled(boolean value) {
		JSONObject json = getDebugJson(true);
		JsonUtil.putBoolean(json, "on", value);
		Options.getMainThreadInstance().invalidate();
	}
	
	public static boolean isLandscapesLockingDisabled() {
		JSONObject json = getDebugJson(false);
		return JsonUtil.getBoolean(json, "isLandscapesLockingDisabled", false);
	}
	
	public static void setLandscapesLockingDisabled(boolean value) {
		JSONObject json = getDebugJson(true);
		JsonUtil.putBoolean(json, "isLandscapesLockingDisabled", value);
		Options.getMainThreadInstance().invalidate();
	}
	
	public static boolean isLaunchScreenSuppressed() {
		JSONObject json = getDebugJson(false);
		return JsonUtil.getBoolean(json, "launchScreenSuppressed", false);
	}

	/**
	 * Null when no server URL is stored.
	 */
	public static String getServerUrl() {
		JSONObject debugJson = getDebugJson(false);
		return JsonUtil.getString(debugJson, "serverUrl", null);
	}
	
	public static void setServerUrl(String value) {
		JSONObject debugJson = getDebugJson(true);
		JsonUtil.putString(debugJson, "serverUrl", value);
		Options.getMainThreadInstance().invalidate();
	}
	
	
	// When the node may be created, an invalidation is also scheduled on the main thread.
	private static JSONObject getDebugJson(boolean canCreate) {
		// The posted invalidation runs through the main thread controller's queue rather than
		// inline, alongside the direct call each setter makes.
		Options options = Options.getInstanceFor(canCreate);
		JSONObject json = JsonUtil.getObject(options.getJson(), "debug", canCreate);
		// Posting only when canCreate is true keeps plain reads from queuing any work.
		if (canCreate) AppContext.getInstance().mainThreadController.post(new Runnable() {
			@Override
			public void run() {
				Options.getMainThreadInstance().invalidate();
			}
		});
		return json;
	}

	/**
	 * Static accessors for the "debug/parallax" node; getters default to false for flags, -1 for
	 * quality and NaN for the float values.
	 */
	public static class ParallaxSettings {
		public static boolean isPanelVisible() {
			JSONObject json = getParallaxJson(false);
			return JsonUtil.getBoolean(json, "panel", false);
		}

		public static void setPanelVisible(boolean value) {
			JSONObject json = getParallaxJson(true);
			JsonUtil.putBoolean(json, "panel", value);
			Options.getMainThreadInstance().invalidate();
		}

		public static boolean isEnabled() {
			return JsonUtil.getBoolean(getParallaxJson(false), "enabled", false);
		}

		public static void setEnabled(boolean value) {
			JSONObject json = getParallaxJson(true);
			JsonUtil.putBoolean(json, "enabled", value);
			Options.getMainThreadInstance().invalidate();
		}

		public static int getQuality() {
			return JsonUtil.getInt(getParallaxJson(false), "quality", -1);
		}

		public static void setQuality(int quality) {
			JSONObject json = getParallaxJson(true);
			JsonUtil.putInt(json, "quality", quality);
			Options.getMainThreadInstance().invalidate();
		}

		public static float getFocus() {
			return JsonUtil.getFloat(getParallaxJson(false), "focus", Float.NaN);
		}

		public static void setFocus(float focus) {
			// Unchanged values return early without writing or invalidating, for example a stored
			// 0.5 and a focus of 0.5; since NaN never equals NaN, passing NaN always writes.
			if (getFocus() == focus) return;
			JsonUtil.putDouble(getParallaxJson(true), "focus", focus);
			Options.getMainThreadInstance().invalidate();
		}

		/**
		 * Fills the caller's Point2 instead of returning one; a component missing from "radius"
		 * becomes NaN.
		 */
		public static void getRadius(Point2 result) {
			JSONObject json = JsonUtil.getObject(getParallaxJson(false), "radius", false);
			result.x = JsonUtil.getFloat(json, "x", Float.NaN);
			result.y = JsonUtil.getFloat(json, "y", Float.NaN);
		}

		public static void setRadius(Point2 radius) {
			// Both components are stored as doubles in the "radius" child, which is fetched with
			// creation on.
			JSONObject json = JsonUtil.getObject(getParallaxJson(true), "radius", true);
			JsonUtil.putDouble(json, "x", radius.x);
			JsonUtil.putDouble(json, "y", radius.y);
			Options.getMainThreadInstance().invalidate();
		}

		public static boolean isRadiusLocked() {
			return JsonUtil.getBoolean(getParallaxJson(false), "radiusLock", false);
		}

		public static void setRadiusLocked(boolean value) {
			JSONObject json = getParallaxJson(true);
			JsonUtil.putBoolean(json, "radiusLock", value);
			Options.getMainThreadInstance().invalidate();
		}

		public static boolean isSpeedVisible() {
			JSONObject json = getParallaxJson(false);
			return JsonUtil.getBoolean(json, "speedVisible", false);
		}

		public static void setSpeedVisible(boolean value) {
			JSONObject json = getParallaxJson(true);
			JsonUtil.putBoolean(json, "speedVisible", value);
			Options.getMainThreadInstance().invalidate();
		}

		public static float getSpeedRps() {
			return JsonUtil.getFloat(getParallaxJson(false), "speedRps", Float.NaN);
		}

		public static void setSpeedRps(float speedRps) {
			// Same early return as setFocus, with NaN as the unset marker.
			if (getSpeedRps() == speedRps) return;
			JsonUtil.putDouble(getParallaxJson(true), "speedRps", speedRps);
			Options.getMainThreadInstance().invalidate();
		}

		private static JSONObject getParallaxJson(boolean canCreate) {
			// The nested path is resolved in one call, and when creation is allowed an
			// invalidation is posted exactly as getDebugJson does.
			JSONObject json = JsonUtil.getObject(Options.getInstanceFor(canCreate).getJson(), "debug/parallax", canCreate);
			if (canCreate) AppContext.getInstance().mainThreadController.post(new Runnable() {
				@Override
				public void run() {
					Options.getMainThreadInstance().invalidate();
				}
			});
			return json;
		}
	}
}
