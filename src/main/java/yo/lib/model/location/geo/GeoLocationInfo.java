/*
 * Holds the settings for a geographic location: a location id checked against
 * LocationInfoCollection, coordinates, a landscape, weather provider ids and a season id. Each
 * setter records a change in a pending LocationInfoDelta only when the value really differs. apply
 * then sends that delta through onChange as a "change" ValueEvent and clears it. Callers therefore
 * set values first and call apply afterwards. readJson and writeJson persist the fields. Most
 * methods lock on the instance.
 */
package yo.lib.model.location.geo;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import rs.lib.event.EventDispatcher;
import rs.lib.event.Signal;
import rs.lib.event.ValueEvent;
import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtils;
import rs.lib.util.CoreUtil;

import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDelta;

public class GeoLocationInfo extends EventDispatcher implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private String myLocationId = null;
	/**
	 * Set to the current time whenever setLocationId changes the id, and stored in JSON beside the
	 * id.
	 */
	private Date myLocationIdTimestamp = null;

	public transient Signal onChange = new Signal();
	
	private double myLatitude = Double.NaN;
	private double myLongitude = Double.NaN;
	private String myLandscapeId;
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private String mySeasonId;

	/**
	 * Collects the changes since the last apply. It is null when nothing is pending, and it is not
	 * serialized.
	 */
	private transient LocationInfoDelta myDelta;


	/**
	 * Copies every field through its setter while holding the lock, so all changes land in one
	 * delta. apply then runs outside the lock.
	 */
	public void read(GeoLocationInfo source)
	{
		synchronized (this){
			// Checks the incoming id before any field is written, so an unknown id aborts the read
			// with nothing changed.
			if (source.myLocationId != null && LocationInfoCollection.geti().get(source.myLocationId) == null) throw new RuntimeException("no info for locationId=" + source.myLocationId);
			setLocationId(source.myLocationId);
			setCoordinates(source.myLatitude, source.myLongitude);
			setLandscape(source.myLandscapeId);
			setCurrentProviderId(source.myCurrentProviderId);
			setForecastProviderId(source.myForecastProviderId);
			setSeasonId(source.mySeasonId);
		}
		apply();
	}

	public synchronized void setLocationId(String value) {
		if (!CoreUtil.equalsNullSafe(myLocationId, value)){
			if (value != null && LocationInfoCollection.geti().get(value) == null) throw new RuntimeException("no info for locationId=" + value);
			myLocationId = value;
			myLocationIdTimestamp = DateUtils.now();
			LocationInfoDelta delta = requestDelta();
			delta.all = true;
		}
	}

	public synchronized String getLocationId() {
		return myLocationId;
	}

	public synchronized Date getLocationIdTimestamp() {
		return myLocationIdTimestamp;
	}

	/**
	 * Because NaN != NaN in Java, passing NaN while a coordinate is already NaN still counts as a
	 * change. Coordinate changes create a delta but do not set its all flag.
	 */
	public synchronized void setCoordinates(double latitude, double longitude) {
		if (myLatitude != latitude || myLongitude != longitude){
			myLatitude = latitude;
			myLongitude = longitude;
			requestDelta();
		}
	}

	public synchronized double getLatitude() {
		return myLatitude;
	}
	
	public synchronized double getLongitude() {
		return myLongitude;
	}

	public synchronized void setLandscape(String landscape) {
		if (!CoreUtil.equalsNullSafe(myLandscapeId, landscape)){
			myLandscapeId = landscape;
			LocationInfoDelta delta = requestDelta();
			delta.all = true;
		}
	}

	public synchronized String getLandscape() {
		return myLandscapeId;
	}

	/**
	 * Takes the delta under the lock but dispatches after leaving it, so listeners can call back
	 * into this object. With nothing pending, nothing is sent.
	 */
	public void apply() {
		if (myDelta != null){
			ValueEvent e;
			synchronized (this){
				e = new ValueEvent("change", myDelta);
				myDelta = null;
			}
			onChange.dispatch(e);
		}
	}

	public synchronized LocationInfoDelta requestDelta() {
		if (myDelta == null)
			myDelta = new LocationInfoDelta();
		return myDelta;
	}

	/**
	 * Writes most fields directly, bypassing the setters. It therefore records no delta, except
	 * for setCoordinates, and does not check the location id. The id and its timestamp are read
	 * only when both coordinates are present. Location fields come from jLocation when it is
	 * given, otherwise from jItem.
	 */
	public synchronized boolean readJson(JSONObject jItem, JSONObject jLocation)
	{
		if (jItem == null) return false;
		myLandscapeId = JsonUtil.getString(jItem, "landscape");
		myCurrentProviderId = JsonUtil.getString(jItem, "currentProviderId");
		myForecastProviderId = JsonUtil.getString(jItem, "forecastProviderId");

		if (jLocation == null)
			jLocation = jItem;
		
		double latitude = JsonUtil.getDouble(jLocation, "latitude");
		double longitude = JsonUtil.getDouble(jLocation, "longitude");
		if (!Double.isNaN(latitude) && !Double.isNaN(longitude))
		{
			setCoordinates(latitude, longitude);
			myLocationId = JsonUtil.getString(jLocation, "locationId");
			myLocationIdTimestamp = DateUtils.parseIsoDateTime(JsonUtil.getString(jLocation, "locationIdTimestamp"));
		}
		// Read even when the coordinates are missing, so a season id with no location still loads.
		mySeasonId = JsonUtil.getString(jLocation, "seasonId");

		return true;
	}
	
	public synchronized void writeJson(JSONObject jItem)
	{
		JsonUtil.putDouble(jItem, "latitude", myLatitude);
		JsonUtil.putDouble(jItem, "longitude", myLongitude);
		JsonUtil.putString(jItem, "locationId", myLocationId);
		JsonUtil.putString(jItem, "locationIdTimestamp", DateUtils.formatIsoDateTime(myLocationIdTimestamp));
		
		JsonUtil.putString(jItem, "landscape", myLandscapeId);
		JsonUtil.putString(jItem, "currentProviderId", myCurrentProviderId);
		JsonUtil.putString(jItem, "forecastProviderId", myForecastProviderId);
		JsonUtil.putString(jItem, "seasonId", mySeasonId);
	}

	public synchronized void setCurrentProviderId(String currentProviderId) {
		if (!CoreUtil.equalsNullSafe(myCurrentProviderId, currentProviderId)){
			myCurrentProviderId = currentProviderId;
			LocationInfoDelta delta = requestDelta();
			delta.all = true;
		}
	}

	public synchronized String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	public synchronized void setForecastProviderId(String forecastProviderId) {
		if (!CoreUtil.equalsNullSafe(myForecastProviderId, forecastProviderId)){
			myForecastProviderId = forecastProviderId;
			LocationInfoDelta delta = requestDelta();
			delta.all = true;
		}
	}

	public synchronized String getForecastProviderId() {
		return myForecastProviderId;
	}

	public String getSeasonId() {
		return mySeasonId;
	}

	/**
	 * Not synchronized, unlike the other setters. The change still joins the same pending delta.
	 */
	public void setSeasonId(String seasonId) {
		if (!CoreUtil.equalsNullSafe(mySeasonId, seasonId)){
			mySeasonId = seasonId;
			LocationInfoDelta delta = requestDelta();
			delta.all = true;
		}
	}

	@Override
	public synchronized String toString(){
		return  "locatoinId=" + myLocationId + " latitude=" + myLatitude + "\n longitude=" + myLongitude + 
				"\n landscape=" + getLandscape() + 
				"\ncurrentProviderId=" + myCurrentProviderId + "\nforecastProviderId=" + myForecastProviderId +
				"\nseasonId=" + mySeasonId;
	}

}
