/*
 * Wraps a JSONObject in a DataHolder that starts as an empty object, exposes getJson/setJson over
 * getData/setData, and renders compact JSON text in toString.
 */
package rs.lib.json;

import org.json.JSONObject;

import rs.lib.validation.DataHolder;

public class JsonHolder extends DataHolder<JSONObject> {

	public JsonHolder() {
		super(new JSONObject());
	}
	
	@Override
	public String toString() {
		return getData() == null ? null : JsonUtil.toJsonString(getData());
	}
	
	public JSONObject getJson() {
		return getData();
	}
	
	
	public void setJson (JSONObject value) {
		setData(value);
	}
	
	
}
