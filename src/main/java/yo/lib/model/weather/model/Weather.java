/*
 * Holds one weather report as a set of data entities (temperature, sky, wind, water, humidity,
 * pressure, visibility, UV index, update time) plus provider, station, source, error and status
 * flags. It is filled by copying another Weather with setContent or by reading JSON with
 * reflectJson. Every public mutator here calls invalidate. A later apply() revalidates the derived
 * entities (feels-like, visibility, dew point) and dispatches onChange once. Those derived
 * entities hold references to temperature, humidity, wind and sky, so they read the current values
 * of those fields.
 */
package yo.lib.model.weather.model;

import java.util.Iterator;

import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.util.StringUtil;

import yo.lib.model.yodata.YoDataEntity;
import yo.lib.model.yodata.YoInt;

public final class Weather {
	public static float CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS = 2;
	public static float DEFAULT_CLOUD_TRANSITION_TIME_HOURS = (float)0.5;
	/**
	 * True when the report holds any weather data; reflectJson derives it from the JSON keys, and
	 * an object holding only "error" counts as no weather.
	 */
	public boolean have = false;
	public yo.lib.model.yodata.YoNumber temperature = new yo.lib.model.yodata.YoNumber();
	public WeatherSky sky = new WeatherSky();
	public Wind wind = new Wind();
	public Water water = new Water();
	public yo.lib.model.yodata.YoNumber humidity = new yo.lib.model.yodata.YoNumber();
	public Pressure pressure = new Pressure();
	/**
	 * Assigned in the constructor rather than inline because it is built over the temperature and
	 * humidity instances.
	 */
	public DewPoint dewPoint;
	public FeelsLikeTemperature feelsLikeTemperature;
	/**
	 * Shares this.sky, so visibility follows later changes to the sky entity; assigning a new
	 * WeatherSky to sky would leave visibility on the old one.
	 */
	public SmartVisibility visibility = new SmartVisibility(this.sky);
	public YoInt ultraVioletIndex = new YoInt();
	public yo.lib.model.yodata.YoDate updateTime = new yo.lib.model.yodata.YoDate();
	public String providerId = null;
	public String stationId = null;
	public Signal onChange = new Signal();
	public WeatherLink link;
	private java.lang.String mySource;
	private boolean myExpired = false;
	private rs.lib.RsError myError;
	private boolean myLimited = false;
	/**
	 * Starts true, so apply() on a fresh instance dispatches nothing until something invalidates
	 * it.
	 */
	private boolean myIsValid = true;

	public Weather() {
		// Field initializers have already run, so temperature, humidity and wind are non-null
		// here.
		dewPoint = new DewPoint(this.temperature, this.humidity);
		feelsLikeTemperature = new FeelsLikeTemperature(temperature, humidity, wind);
	}

	public void dispose() {
	}

	public final void clear() {
		// Invalidating first makes the next apply() recompute derived values and notify listeners;
		// providerId, stationId, error, limited and expired are left as they were.
		this.invalidate();
		
		this.temperature.clear();
		this.feelsLikeTemperature.clear();
		this.sky.clear();
		this.wind.clear();
		this.water.clear();
		this.humidity.clear();
		this.pressure.clear();
		this.visibility.raw.clear();
		this.ultraVioletIndex.clear();
		this.mySource = null;
		this.updateTime.clear();
		this.have = false;
	}

	public final void setContent(Weather weather) {
		// Values are copied into this instance's own entities rather than by swapping references,
		// so dewPoint, feelsLikeTemperature and visibility stay bound to the fields they were
		// built on.
		this.invalidate();
		
		this.temperature.setNumber(weather.temperature);
		
		this.feelsLikeTemperature.setContent(weather.feelsLikeTemperature);
		this.sky.setContent(weather.sky);
		this.wind.setContent(weather.wind);
		this.water.setContent(weather.water);
		this.humidity.setNumber(weather.humidity);
		this.pressure.setContent(weather.pressure);
		this.visibility.clear();
		// Only the raw visibility is copied; the derived part is recomputed by validate() on the
		// next apply().
		this.visibility.raw.set(weather.visibility.raw);
		this.ultraVioletIndex.setNumber(weather.ultraVioletIndex);
		this.mySource = weather.getSource();
		this.providerId = weather.providerId;
		this.stationId = weather.stationId;
		this.updateTime.setDate(weather.updateTime);
		this.have = weather.have;
		// The error is copied into a new RsError because setError mutates an existing one in
		// place, which would otherwise change both reports.
		this.myError = weather.myError == null?null:new RsError(weather.myError);
	}

	public final void reflectJson(JSONObject obj) {
		this.invalidate();
		if(obj == null) {
			this.clear();
		} else {
			this.temperature.reflectJson(JsonUtil.getObject(obj, "temperature"));
			// A feels-like value from JSON goes into the custom value, not the computed one.
			this.feelsLikeTemperature.getCustomValue().reflectJson(JsonUtil.getObject(obj, "feelsLike"));
			this.sky.reflectJson(JsonUtil.getObject(obj, "sky"));
			this.wind.reflectJson(JsonUtil.getObject(obj, "wind"));
			this.water.reflectJson(JsonUtil.getObject(obj, "water"));
			this.humidity.reflectJson(JsonUtil.getObject(obj, "humidity"));
			this.pressure.reflectJson(JsonUtil.getObject(obj, "pressure"));
			this.visibility.raw.reflectJson(JsonUtil.getObject(obj, "visibility"));
			this.ultraVioletIndex.reflectJson(JsonUtil.getObject(obj, "ultraVioletIndex"));
			this.updateTime.reflectJson(JsonUtil.getObject(obj, "updateTime"));
			JSONObject providerObj = JsonUtil.getObject(obj, "provider");
			
			this.providerId = JsonUtil.getString(providerObj, "id");
			JSONObject stationObj = JsonUtil.getObject(obj, "station");
			
			this.stationId = JsonUtil.getString(stationObj, "id");
			this.have = JsonUtil.hasKeys(obj);
			boolean hasError = obj.has("error");
			
			// Reset on every read so an error from an earlier report does not stay.
			this.myError = null;
			if(hasError) {
				// weather is present only if there are keys besides "error"
				this.have = false;
				// Counts keys and stops at the second one; for example {"error":…} gives i=1 then
				// ends, so have stays false, while {"error":…,"temperature":…} reaches i=2 and
				// sets have to true.
				int i = 0;
				Iterator keyIt = obj.keys();

				while(keyIt.hasNext()) {
					if(++i > 1) {
						this.have = true;
						break;
					}

					keyIt.next();
				}

				JSONObject errorObj = JsonUtil.getObject(obj, "error");
				String id = JsonUtil.getString(errorObj, "id");
				String message = JsonUtil.getString(errorObj, "message");
				this.myError = new RsError(id, message);
			}

		}
	}

	public final void setLimited(boolean value) {
		this.myLimited = value;
		this.invalidate();
	}

	public final boolean getLimited() {
		return this.myLimited;
	}

	public final yo.lib.model.yodata.YoNumber getTemperature1() {
		return this.temperature;
	}

	public final yo.lib.model.yodata.YoNumber getTemperature2() {
		return this.temperature;
	}

	/**
	 * Notifies only when something invalidated the report since the last apply, so several setter
	 * calls in a row produce a single onChange.
	 */
	public final void apply() {
		if(!this.myIsValid) {
			this.validate();
			this.onChange.dispatch(null);
		}
	}

	private void validate() {
		// The flag is set before the derived entities recompute.
		this.myIsValid = true;
		this.feelsLikeTemperature.validate();
		this.visibility.validate();
		this.dewPoint.validate();
	}

	public final void invalidate() {
		this.myIsValid = false;
	}

	public final void setSource(String source) {
		this.mySource = source;
		this.invalidate();
	}

	public final String getSource() {
		return this.mySource;
	}

	public final void setError(String id, String message) {
		// Reuses the existing RsError when there is one, so holders of getError() see the new id
		// and message.
		if(this.myError == null) {
			this.myError = new RsError(id, message);
		} else {
			this.myError.set(id, message);
		}

		this.invalidate();
	}

	public final RsError getError() {
		return this.myError;
	}

	public final void setExpired(boolean value) {
		this.myExpired = value;
		this.invalidate();
	}

	public final boolean isExpired() {
		return this.myExpired;
	}

	@Override
	public final java.lang.String toString() {
		StringBuilder sb = new StringBuilder();
		if(!this.have) {
			sb.append("no weather").append("\n");
		}

		if(this.temperature.isProvided()) {
			sb.append("temperature: " + Math.round(this.temperature.getValue())).append("\n");
		}
		
		if(this.feelsLikeTemperature.isProvided()) {
			sb.append("feels like: " + Math.round(this.feelsLikeTemperature.getValue())).append("\n");
		}
		java.lang.Object arg = this.sky;
		if(((YoDataEntity)this.sky).isProvided()) {
			sb.append("sky:\n" + StringUtil.indent("" + (YoDataEntity)arg)).append("\n");
		}

		arg = this.wind;
		if(this.wind.isProvided()) {
			sb.append("wind:\n" + StringUtil.indent("" + (YoDataEntity)arg)).append("\n");
		}

		arg = this.water;
		if(this.water.isProvided()) {
			sb.append("water: " + (YoDataEntity)arg).append("\n");
		}

		arg = this.humidity;
		if(this.humidity.isProvided()) {
			sb.append("humidity: " + (YoDataEntity)arg).append("\n");
		}

		arg = this.pressure;
		if(this.pressure.isProvided()) {
			sb.append("pressure: " + (YoDataEntity)arg).append("\n");
		}
		
		arg = this.dewPoint;
		if(this.dewPoint.isProvided()) {
			sb.append("dew point: " + (YoDataEntity)arg).append("\n");
		}

		arg = this.visibility.raw;
		if(this.visibility.raw.isProvided()) {
			sb.append("visibility: " + (YoDataEntity)arg).append("\n");
		}

		arg = this.ultraVioletIndex;
		if(this.ultraVioletIndex.isProvided()) {
			sb.append("uv:" + (YoDataEntity)arg).append("\n");
		}

		if(this.myError != null) {
			sb.append("error: " + this.myError).append("\n");
		}

		if(this.mySource != null) {
			sb.append("source: " + this.mySource).append("\n");
		}

		arg = this.updateTime;
		if(this.updateTime.isProvided()) {
			sb.append("update time:" + (YoDataEntity)arg).append("\n");
		}

		sb.append("\n");
		return sb.toString();
	}
}
