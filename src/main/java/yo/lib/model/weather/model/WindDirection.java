/*
 * Numeric wind direction plus a variable flag, read from the "variable" JSON key. That key
 * defaults to false, and a null object also gives false.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoNumber;

public class WindDirection extends YoNumber {
	public boolean variable = false;

	@Override
	public void clear() {
		super.clear();
		this.variable = false;
	}

	public final void setContent(WindDirection value) {
		super.setNumber(value);
		this.variable = value.variable;
	}

	@Override
	public void reflectJson(JSONObject obj) {
		super.reflectJson(obj);
		this.variable = obj != null && JsonUtil.getBoolean(obj, "variable", false);
	}
}
