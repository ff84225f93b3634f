/*
 * String value. reflectJson copies the "value" string or null, setValue also sets error to null,
 * and toString returns the raw value, which may be null.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class YoString extends YoDataEntity {
	private String myValue = null;

	public void clear() {
		super.clear();
		myValue = null;
	}
	
	public void setString(YoString d) {
		myValue = d.getValue();
		error = d.error;
		source = d.source;
	}

	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		myValue = (json == null) ? null : JsonUtil.getString(json, "value");
	}
	
	public String toString() {
		return myValue;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return myValue;
	}

	/**
	 * @param d the value to set
	 */
	public void setValue(String d) {
		myValue = d;
		error = null;
	}
}
