/*
 * Integer value that defaults to 0. reflectJson stores 0 when the object is null, when the "value"
 * string is missing, or when Integer.parseInt rejects it. setValue and interpolate set error to
 * null.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class YoInt extends YoDataEntity {
	public int value = 0;

	public void clear() {
		super.clear();
		value = 0;
	}
	
	public void setNumber(YoInt d) {
		value = d.getValue();
		error = d.error;
		source = d.source;
	}

	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		if (json == null) {
			value = 0;
		}
		else {
			String s = JsonUtil.getString(json, "value");
			if (s == null) value = 0;
			else try {value = Integer.parseInt(s);}
			catch (NumberFormatException formatException) {
				value = 0;
			}
		}
	}
	
	public String toString() {
		String result;
		if (error == null) result = Float.toString(getValue());
		else {
			StringBuilder sb = new StringBuilder(Integer.toString(getValue()));
			sb.append(", error  ").append(error);
			result = sb.toString();
		}
		
		return result;
	}

	/**
	 * @return the value
	 */
	public int getValue() {
		return value;
	}

	/**
	 * @param d the value to set
	 */
	public void setValue(int d) {
		value = d;
		error = null;
	}

	public void interpolate(YoInt targetEntity, float ps) {
		float t = value;
		float v = targetEntity.getValue();
		float interValue = t;
		
		if (Float.isNaN(t) || Float.isNaN(v)) {
			return;
		}
			
		float a = v - t;
		float b = a * ps;
		// Moves a fraction ps of the way toward the target, then truncates toward zero on the
		// cast: value 10, target 20 and ps 0.25 give 12.5, which is stored as 12.
		float c = t + b;
		interValue = c;

		value = (int)interValue;
		error = null;
	}
}
