/*
 * Float value that uses NaN as its empty marker: clear, a null object, a missing "value" string or
 * a parse failure all leave NaN. setValue and interpolate set error to null, so toString then
 * prints only the number.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class YoNumber extends YoDataEntity {
	public float value = Float.NaN;

	public void clear() {
		super.clear();
		value = Float.NaN;
	}
	
	public void setNumber(YoNumber d) {
		value = d.getValue();
		error = d.error;
		source = d.source;
	}

	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		if (json == null) {
			value = Float.NaN;
		}
		else {
			String s = JsonUtil.getString(json, "value");
			if (s == null) value = Float.NaN;
			else try {value = Float.parseFloat(s);}
			catch (NumberFormatException e) {
				value = Float.NaN;
			}
		}
	}
	
	public String toString() {
		String result;
		if (error == null) result = Float.toString(getValue());
		else {
			StringBuilder sb = new StringBuilder(Float.toString(getValue()));
			sb.append(", error  ").append(error);
			result = sb.toString();
		}
		
		return result;
	}

	/**
	 * @return the value
	 */
	public float getValue() {
		return value;
	}

	/**
	 * @param d the value to set
	 */
	public void setValue(float d) {
		value = d;
		error = null;
	}

	public void interpolate(YoNumber targetEntity, float ps) {
		float t = value;
		float v = targetEntity.getValue();
		float interValue = t;
		
		// If either side is NaN, value and error stay unchanged. Otherwise value 2, target 4 and
		// ps 0.5 give 3.
		if (Float.isNaN(t) || Float.isNaN(v)) {
			return;
		}
			
		float a = v - t;
		float b = a * ps;
		float c = t + b;
		interValue  = c;

		value = interValue;
		error = null;
	}
}
