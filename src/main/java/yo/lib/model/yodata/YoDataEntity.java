/*
 * Base class for values read from a JSON object. It holds the shared error and source fields, and
 * subclasses add a typed value and extend clear, copy and parse.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class YoDataEntity {
	public String error = YoError.NOT_PROVIDED;
	public String source;
	
	public void setDataEntity(YoDataEntity d) {
		error = d.error;
		source = d.source;
	}
	
	public void clear() {
		error = YoError.NOT_PROVIDED;
		source = null;
	}
	
	public void reflectJson(JSONObject json) {
		// A null object resets both fields to the not-provided state.
		if (json == null) {
			error = YoError.NOT_PROVIDED;
			source = null;
			return;
		}
		
		error = JsonUtil.getString(json, "error");
		source = JsonUtil.getString(json, "source");
	}
	
	public boolean isProvided() {
		return error != YoError.NOT_PROVIDED;
	}
	
	public String toString() {
		return "YoDataEntity";
	}

}
