/*
 * Thunderstorm presence flag and rate. The flag is false after clear or a null copy. A change made
 * through setHave also clears the entity's error.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoDataEntity;

public class Thunderstorm extends YoDataEntity{
	private boolean myHave = false;
	public Float rate = Float.NaN;
	
	public Thunderstorm() {
		super();
	}
	
	public void clear() {
		super.clear();
		myHave = false;
		rate = Float.NaN;
	}

	public void setContent(Thunderstorm thunderstorm) {
		super.setDataEntity(thunderstorm);
		// Copies through have() rather than the field.
		myHave = thunderstorm.have();
		rate = thunderstorm.rate;
	}

	@Override
	public void reflectJson(JSONObject copy) {
		super.reflectJson(copy);
		myHave = false;
		// With a null copy the flag stays false.
		if(copy != null) myHave = JsonUtil.getBoolean(copy, "have", true);
		rate = JsonUtil.getFloat(copy, "rate");
	}
	
	/**
	 * Clears the error only when the flag actually changes; setting the same value leaves the
	 * error as it was.
	 */
	public void setHave(boolean value) {
		if(myHave == value) return;
		error = null;
		myHave = value;
	}
	
	public boolean have() {
		return myHave;
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("have=").append(have());
		if(!Float.isNaN(rate)) sb.append(", rate=").append(rate);
		return sb.toString();
	}
	
	
	
	

}
