/*
 * A pressure number that adds a trend and a sea-level value. Both are NaN when absent and are
 * copied and reflected from JSON along with the base number.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoNumber;

public class Pressure extends YoNumber {
	public float trend = Float.NaN;
	public float valueSea = Float.NaN;

	@Override
	public void clear() {
		super.clear();
		trend = Float.NaN;
		valueSea = Float.NaN;
	}

	public void setContent(Pressure pressure) {
		super.setNumber(pressure);
		trend = pressure.trend;
		valueSea = pressure.valueSea;
	}

	@Override
	public void reflectJson(JSONObject copy) {
		super.reflectJson(copy);
		// The sea-level figure is read from the JSON key "valueSea".
		trend = JsonUtil.getFloat(copy, "trend");
		valueSea = JsonUtil.getFloat(copy, "valueSea");
	}
	
	@Override
	public String toString() {
		return super.toString() + ", trend  " + trend + ", valueSea=" + valueSea;
	}


}
