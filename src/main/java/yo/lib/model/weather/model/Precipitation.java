/*
 * Precipitation state: mode, probability, intensity, rate, daily total and a nested snow entity.
 * These can be cleared, copied, or read from JSON. Unset floats are NaN. SmartVisibility reads
 * mode and intensity to estimate visibility.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.util.ObjectUtil;

import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.yodata.YoDataEntity;

public class Precipitation extends YoDataEntity {
	public String mode;
	public float probability;
	public String intensity;
	public float rate;
	public float dailyTotal;
	public Snow snow = new Snow();

	@Override
	public void clear() {
		super.clear();
		mode = null;
		// NaN marks each numeric field as absent; toString skips fields that are NaN.
		probability = Float.NaN;
		intensity = null;
		rate = Float.NaN;
		dailyTotal = Float.NaN;
		snow.clear();
	}

	public void setContent(Precipitation precipitation) {
		super.setDataEntity(precipitation);
		mode = precipitation.mode;
		probability = precipitation.probability;
		intensity = precipitation.intensity;
		rate = precipitation.rate;
		dailyTotal = precipitation.dailyTotal;
		snow.setContent(precipitation.snow);
	}

	@Override
	public void reflectJson(JSONObject copy) {
		super.reflectJson(copy);
		mode = copy != null ? JsonUtil.getString(copy, "mode") : null;
		probability = JsonUtil.getFloat(copy, "probability");
		intensity = copy != null ? JsonUtil.getString(copy, "intensity") : null;
		rate = JsonUtil.getFloat(copy, "rate");
		dailyTotal = JsonUtil.getFloat(copy, "daily_total");

		// The snow entity is always reflected, with whatever getJson returns for the "snow" key.
		snow.reflectJson(JsonUtil.getJson(copy, "snow", false));

	}

	/**
	 * True for any non-null mode other than "no", including modes that are not rain, snow or hail.
	 */
	public boolean have() {
		return mode != null && !ObjectUtil.equal(mode, Cwf.PRECIP_NO);
	}
	
	public boolean isRain() {
		return ObjectUtil.equal(mode, Cwf.PRECIP_RAIN);
	}
	
	public boolean isSnow() {
		return ObjectUtil.equal(mode, Cwf.PRECIP_SNOW);
	}
	
	public boolean isHail() {
		return ObjectUtil.equal(mode, Cwf.PRECIP_HAIL);
	}

    /**
     * Narrower than have(): only the three known modes count.
     */
    public boolean isPrecipitation() {
        return isRain() || isSnow() || isHail();
    }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("mode  ").append(mode).append("\n");
		if (!Float.isNaN(probability)) {
			sb.append("probability  ").append(probability).append("\n");
		}
		if (intensity != null) {
			sb.append("intensity  ").append(intensity).append("\n");
		}
		if (!Float.isNaN(rate)) {
			sb.append("rate  ").append(rate).append("\n");
		}
		if (!Float.isNaN(dailyTotal)) {
			sb.append("dailyTotal  ").append(dailyTotal).append("\n");
		}
		// Nested snow is printed only when it is provided.
		YoDataEntity snow = this.snow;
		if (snow.isProvided()) {
			sb.append("snow  ").append(snow.toString());
		}
		return sb.toString();
	}

}
