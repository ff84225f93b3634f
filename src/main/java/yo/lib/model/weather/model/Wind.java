/*
 * Holds wind speed, gust speed and direction, read from a JSON object or copied from another Wind.
 * Gust speed is accepted either as a nested number object or as a plain value under "gusts.speed".
 * toString prints only the provided values that are not NaN, with speeds rounded.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoDataEntity;

public class Wind extends YoDataEntity {
	public static float WIND_SPEED_CALM = 0.0F;
	public WindSpeed speed = new WindSpeed();
	public WindSpeed gustsSpeed = new WindSpeed();
	public WindDirection direction = new WindDirection();

	@Override
	public void clear() {
		super.clear();
		this.speed.clear();
		this.gustsSpeed.clear();
		this.direction.clear();
	}

	public final void setContent(Wind wind) {
		super.setDataEntity(wind);
		this.speed.setContent(wind.speed);
		// Gust speed is copied with setNumber, so only its number is copied and its calm flag is
		// not.
		this.gustsSpeed.setNumber(wind.gustsSpeed);
		this.direction.setContent(wind.direction);
	}

	@Override
	public void reflectJson(JSONObject obj) {
		super.reflectJson(obj);
		if(obj != null) {
			this.speed.reflectJson(JsonUtil.getObject(obj, "speed", false));
			// Cleared first, so a report without "gusts" does not keep a gust speed from an
			// earlier read.
			this.gustsSpeed.clear();
			JSONObject gustsObj = JsonUtil.getObject(obj, "gusts", false);
			if(gustsObj != null) {
				// "gusts.speed" may be a plain value instead of an object
				String gustsSpeedValue = JsonUtil.getStringByPath(obj, "gusts", "speed");
				// The plain value is read as a float directly and the error is reset, since
				// reflectJson is not run for this form.
				if(gustsSpeedValue != null) {
					float windSpeed = JsonUtil.getFloat(gustsObj, "speed");
					this.gustsSpeed.setValue(windSpeed);
					this.gustsSpeed.error = null;
				} else {
					this.gustsSpeed.reflectJson(gustsObj);
				}
			}

			this.direction.reflectJson(JsonUtil.getObject(obj, "direction", false));
		}
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		if(this.speed.isProvided()) {
			sb.append("speed  ").append(Math.round(this.speed.getValue())).append("\n");
		}

		if(this.gustsSpeed.isProvided() && !Float.isNaN(this.gustsSpeed.getValue())) {
			sb.append("gustsSpeed  ").append(Math.round(this.gustsSpeed.getValue())).append("\n");
		}

		if(this.direction.isProvided() && !Float.isNaN(this.direction.getValue())) {
			sb.append("direction  ").append(this.direction).append("\n");
		}

		return sb.toString();
	}
}
