package yo.lib.stage.landscape;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class DepthInfo {
	/**
	 * Defaults used whenever the landscape json omits a key; every instance starts from these.
	 */
	private static float NEAR_METERS = 300f;
	private static float FAR_METERS = 1500f;
	/**
	 * Meters or NaN if not set.
	 */
	private static float HORIZON_METERS =  Float.NaN;
	private static float HORIZON_START_DEPTH = 0f;
	private static float HORIZON_GRAPH_SHIFT_X = 5000;
	/**
	 * Instance values stay at the defaults until readJson() runs.
	 */
	private float myNearMeters = NEAR_METERS;
	private float myFarMeters = FAR_METERS;
	private float myHorizonStartDepth = HORIZON_START_DEPTH;
	private float myHorizonMeters = HORIZON_METERS;
	private float myHorizonGraphShiftX = HORIZON_GRAPH_SHIFT_X;

	/**
	 * how far 0 point is from camera in meters
	 */
	public float getNearMeters() {
		return myNearMeters;
	}
	
	/**
	 * how far from 0 point in meters is max depth point
	 */
	public float getFarMeters() {
		return myFarMeters;
	}
	
	public float getHorizonStartDepth() {
		return myHorizonStartDepth;
	}
	
	public float getHorizonMeters() {
		return myHorizonMeters;
	}
	
	public float getHorizonGraphShiftX() {
		return myHorizonGraphShiftX;
	}
	
	/**
	 * Fills properties containing initial depth info.
	 * @param o - landscape json object
	 */
	public void readJson(JSONObject o) {
		// Each missing key falls back to its default, so calling this again resets values that an
		// earlier json set but this one omits.
		myNearMeters = JsonUtil.getFloat(o, "nearMeters", NEAR_METERS);
		myFarMeters = JsonUtil.getFloat(o, "farMeters", FAR_METERS);
		// A missing "horizonMeters" leaves NaN, so callers must test with Float.isNaN rather than
		// ==.
		myHorizonMeters = JsonUtil.getFloat(o, "horizonMeters", HORIZON_METERS);
		myHorizonStartDepth = JsonUtil.getFloat(o, "horizonStartDepth", HORIZON_START_DEPTH);	
		myHorizonGraphShiftX = JsonUtil.getFloat(o, "horizonGraphShiftX", HORIZON_GRAPH_SHIFT_X);
	}
	
	
}
