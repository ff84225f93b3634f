/*
 * A data entity holding a snow level, NaN when absent. It is nested inside Precipitation.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoDataEntity;

public class Snow extends YoDataEntity {
	public float level;

	@Override
	public void clear() {
		super.clear();
		level = Float.NaN;
	}

	public void setContent(Snow snow) {
		super.setDataEntity(snow);
		level = snow.level;
		
	}

	@Override
	public void reflectJson(JSONObject copy) {
		super.reflectJson(copy);
		// Read from the JSON key "level".
		level = JsonUtil.getFloat(copy, "level");
		
	}
	
	@Override
	public String toString() {
		return "level= " + level;
	}
	

}
