/*
 * Date value. reflectJson lets the base fill error and source, then parses the "value" string as
 * an ISO date-time, or stores null when the object itself is null.
 */
package yo.lib.model.yodata;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtils;

public class YoDate extends YoDataEntity {
	public Date value = null;
	
	public void clear() {
		super.clear();
		value = null;
	}
	
	public void setDate(YoDate d) {
		value = d.value;
		error = d.error;
		source = d.source;
	}

	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		value = (json == null) ? null : DateUtils.parseIsoDateTime(JsonUtil.getString(json, "value"));
	}
	
	public String toString() {
		return ""+value;
	}
}
