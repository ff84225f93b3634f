/*
 * Parses parallax settings from a JSON object, falling back to the class defaults for missing
 * keys, and exposes the result read-only.
 */
package yo.lib.stage.landscape;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.render.Point2;

public class ParallaxInfo {
	private static int QUALITY = 1;
	private static float FOCUS = 0;
	public static float SPEED_RPS = 0.25f;
	private int myQuality = 1;
	private float myFocus = 0.0f;
	private Point2 myRadiusFactor = null;
	private float mySpeedRps = 0.0f;

	public void readJson(JSONObject o) {
		myQuality = JsonUtil.getInt(o, "quality", QUALITY);
		myFocus = JsonUtil.getFloat(o, "focus", FOCUS);
		// Reset first so that a repeated readJson without radiusFactor leaves null instead of the
		// previous value.
		myRadiusFactor = null;
		// radiusFactor is either an {"x", "y"} object or a single number used for both axes
		JSONObject rf = JsonUtil.getObject(o, "radiusFactor");
		if (rf != null) {
			// In the object form both x and y must be numbers; a NaN from either throws, with the
			// whole source JSON in the message.
			float x = JsonUtil.getFloat(rf, "x");
			if(Float.isNaN(x)) throw new NumberFormatException("x is unexpected, json..." + JsonUtil.toPrettyString(o));
			float y = JsonUtil.getFloat(rf, "y");
			if(Float.isNaN(y)) throw new NumberFormatException("y is unexpected, json..." + JsonUtil.toPrettyString(o));
			myRadiusFactor = new Point2(x, y);
		} else {
			// A NaN result leaves the factor null; a plain number fills both axes, e.g. 1.5 gives
			// Point2(1.5, 1.5).
			float factor = JsonUtil.getFloat(o, "radiusFactor", Float.NaN);
			if (!Float.isNaN(factor)) myRadiusFactor = new Point2(factor, factor);
		}


		mySpeedRps = JsonUtil.getFloat(o, "speedRps", SPEED_RPS);
	}

	public int getQuality() {
		return myQuality;
	}

	public float getFocus() {
		return myFocus;
	}

	public Point2 getRadiusFactor() {
		return myRadiusFactor;
	}

	public float getSpeedRps() {
		return mySpeedRps;
	}
}
