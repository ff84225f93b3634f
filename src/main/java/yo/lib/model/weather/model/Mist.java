/*
 * A data entity carrying only a mist type string. SmartVisibility reads it to estimate visibility.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoDataEntity;

public class Mist extends YoDataEntity {

	public String type = null;

	@Override
	public void clear() {
		super.clear();
		type = null;
	}

	public void setContent(Mist mist) {
		super.setDataEntity(mist);
		type = mist.type;
	}

	@Override
	public void reflectJson(JSONObject copy) {
		super.reflectJson(copy);
		// A null copy clears the type rather than keeping the previous one.
		type = copy != null ? JsonUtil.getString(copy, "type") : null;
	}

	@Override
	public String toString() {
		return "type=" + type;
	}

}
