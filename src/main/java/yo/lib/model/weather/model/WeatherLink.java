/*
 * Holds the url, text and short text of a weather link, which can be read from a JSON object under
 * the keys "url", "text" and "shortText" or set one by one. toString prints all three quoted,
 * showing null for unset fields.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class WeatherLink {
	private String myUrl = null;
	private String myText = null;
	private String myShortText = null;

	public void readJson(JSONObject obj) {
		// A null object resets all three fields to null.
		if(obj == null) {
			this.myShortText = null;
			this.myText = null;
			this.myUrl = null;
		}

		this.myUrl = JsonUtil.getString(obj, "url");
		this.myText = JsonUtil.getString(obj, "text");
		this.myShortText = JsonUtil.getString(obj, "shortText");
	}

	public void setUrl(String url) {
		this.myUrl = url;
	}

	public String getUrl() {
		return this.myUrl;
	}

	public void setText(String text) {
		this.myText = text;
	}

	public String getText() {
		return this.myText;
	}

	public void setShortText(String text) {
		this.myShortText = text;
	}

	public String getShortText() {
		return this.myShortText;
	}

	@Override
	public java.lang.String toString() {
		return "url=\"" + this.myUrl + "\", text=\"" + this.myText + "\", shortText=\"" + this.myShortText + "\"";
	}
}
