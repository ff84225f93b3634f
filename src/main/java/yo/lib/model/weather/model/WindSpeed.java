/*
 * Numeric wind speed plus a calm flag. When the JSON has "calm" set to true, the value is forced
 * to SPEED_CALM (0), whatever number was read before.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoNumber;

public class WindSpeed extends YoNumber {
	private static float SPEED_CALM = 0.0F;
	public boolean calm = false;

	@Override
	public void clear() {
		super.clear();
		this.calm = false;
	}

	public final void setContent(WindSpeed speed) {
		super.setNumber(speed);
		this.calm = speed.calm;
	}

	@Override
	public void reflectJson(JSONObject obj) {
		super.reflectJson(obj);

		// Reset before checking so a calm flag from an earlier read does not persist.
		this.calm = false;
		if(obj != null && JsonUtil.getBoolean(obj, "calm", false)) {
			this.calm = true;
			this.setValue(SPEED_CALM);
		}
	}
}
