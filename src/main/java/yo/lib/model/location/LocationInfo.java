/*
 * Wraps a server-supplied ServerLocationInfo with local overrides: name, ICAO code, landscape,
 * provider ids, season, station and demo flag. Getters return the override when set and otherwise
 * fall back to the server data. The country id is derived from the path and cached, and the
 * traffic side is derived from the country id. Most setters do not notify listeners directly; they
 * flag a shared pending LocationInfoDelta through requestDelta(), and apply() later sends it once
 * as a "change" ValueEvent on onChange, so several edits arrive as a single event. readJson and
 * writeJson persist the overrides, with the server data nested under a "server" node.
 */
package yo.lib.model.location;

import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.riseset.GeoPoint;
import rs.lib.event.ValueEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.event.Signal;
import rs.lib.time.DateUtils;
import rs.lib.util.CoreUtil;
import rs.lib.json.JsonUtil;

import yo.lib.model.location.climate.SeasonMap;

public class LocationInfo extends EventDispatcher {
	private ServerLocationInfo myServerInfo;
	/**
	 * Change flags gathered since the last apply(); null means nothing is pending.
	 */
	private LocationInfoDelta myDelta;
	private boolean myIsAutoDetected;
	/**
	 * Local override; null means getName() falls back to the server name.
	 */
	private String myName;
	private String myIcao;
	private String myLandscapeId;
	/**
	 * Cache filled by getCountryId() from the path prefix.
	 */
	private String myCountryId;
	
	/**
	 * Set to true for a demo location.
	 */
	private boolean myIsDemo = false;
	private String myCurrentProviderId;
	/**
	 * Cached result of getTrafficSide(); 0 means it has not been computed yet.
	 */
	private int myTrafficSide;

	private String myForecastProviderId;

	private String mySeasonId;

	private StationInfo myStationInfo;

	public Signal onChange;

	/**
	 * serverInfo may be null, in which case isComplete() is false and getters that delegate to it
	 * need readJson() to create one first.
	 */
	public LocationInfo(ServerLocationInfo serverInfo) {
		myServerInfo = serverInfo;
		onChange = new Signal();
	}

	public synchronized ServerLocationInfo getServerInfo() {
		return myServerInfo;
	}

	public synchronized boolean isComplete() {
		return myServerInfo != null;
	}

	public synchronized String getId() {
		return myServerInfo.getId();
	}

	/**
	 * Does not flag the delta, so changing this alone never produces a change event.
	 */
	public synchronized void setIsAutoDetected(boolean isAutoDetected) {
		if (myIsAutoDetected != isAutoDetected) {
			myIsAutoDetected = isAutoDetected;
		}
	}

	public synchronized boolean isAutoDetected() {
		return myIsAutoDetected;
	}

	public synchronized String getName() {
		if (myName != null) return myName;
		return myServerInfo.getName();
	}

	/**
	 * Passing null restores the server name through getName(); listeners hear of it only on the
	 * next apply().
	 */
	public synchronized void setName(String name) {
		myName = name;
		LocationInfoDelta delta = requestDelta();
		delta.all = true;
	}
	
	public synchronized void setIcao(String icao) {
		myIcao = icao;
		LocationInfoDelta delta = requestDelta();
		delta.all = true;
	}
	
	/**
	 * Unlike getIcao(), which returns only the local override and may be null, this falls back to
	 * the server ICAO.
	 */
	public synchronized String getResolvedIcao() {
		return myIcao != null? myIcao: myServerInfo.getIcao();
	}
	
	public synchronized String getIcao() {
		return myIcao;
	}

	public synchronized String getPath() {
		return myServerInfo.getPath();
	}

	public synchronized String getYrnoPath() {
		return myServerInfo.getYrnoPath();
	}

	public synchronized GeoPoint getEarthPosition() {
		return myServerInfo.getEarthPosition();
	}

	public synchronized float getTimeZone() {
		return myServerInfo.getTimeZone();
	}

	public synchronized SeasonMap getSeasonMap() {
		return myServerInfo.getSeasonMap();
	}

	public synchronized void setLandscapeId(String landscapeId) {
		myLandscapeId = landscapeId;
		LocationInfoDelta delta = requestDelta();
		delta.all = true;
	}

	/**
	 * A local landscape id is returned as is; a server short id is formatted into "/l/<id>" under
	 * a fixed base, and a missing server id gives null.
	 */
	@Nullable
	public synchronized String getLandscapeId() {
		String res;
		if (myLandscapeId != null) res = myLandscapeId; else {
			String landscapeId = myServerInfo.getLandscapeId();
			res = landscapeId == null?
				null:
				"http://landscape.example" + String.format("/l/%s", landscapeId);
		}
		return res;
	}

	/**
	 * Shifts the current instant by the location's time zone in hours; a NaN time zone means
	 * unknown and gives null.
	 */
	public synchronized Date getTime () {
		float timeZone = myServerInfo.getTimeZone();
		Date res = Float.isNaN(timeZone)? null: DateUtils.addHours(new Date(), timeZone);
		return res;
	}

	/**
	 * The country id is the path segment before the first "/", so path "a/b/c" gives "a"; it is
	 * cached after the first success, while a null path or one without a slash logs an error,
	 * returns null and is retried on the next call.
	 */
	public synchronized String getCountryId() {
		String countryId;
		if (myCountryId != null) countryId = myCountryId; else {
			int i = getPath() != null? getPath().indexOf("/"): -1;
			if (i == -1) {
				Log2.error("LocationInfo.getCountryId(), country id missing");
				countryId = null;
			} else {
				myCountryId = getPath().substring(0, i);
				countryId = myCountryId;
			}
		}

		return countryId;
	}

	public synchronized boolean isUsa() {
		return CoreUtil.equalsNullSafe(getCountryId(), LocationConstants.ID_GN_US);
	}

	/**
	 * True when the country id matches any of four LocationConstants ids; the repeated
	 * getCountryId() call in isUkraine() hits the cache.
	 */
	public synchronized boolean isCis () {
		String countryId = getCountryId();
		boolean result = 
			CoreUtil.equalsNullSafe(countryId, LocationConstants.ID_GN_RUSSIA) ||
			isUkraine() ||
			CoreUtil.equalsNullSafe(countryId, LocationConstants.ID_GN_BELARUS) ||
			CoreUtil.equalsNullSafe(countryId, LocationConstants.ID_GN_KAZAKHSTAN);

		return result;
	}
	
	public boolean isUkraine() {
		return CoreUtil.equalsNullSafe(getCountryId(), LocationConstants.ID_GN_UKRAINE);
	}
	
	public synchronized void setCurrentProviderId(String providerId) {
		// Returns early when unchanged, so no delta is flagged and no empty change event follows.
		if (CoreUtil.equalsNullSafe(myCurrentProviderId, providerId)) return;
		myCurrentProviderId = providerId;
		LocationInfoDelta delta = requestDelta();
		delta.all = true;
	}
	
	public synchronized String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	public synchronized void setForecastProviderId(String providerId) {
		if (CoreUtil.equalsNullSafe(myForecastProviderId, providerId)) return;
		myForecastProviderId = providerId;
		LocationInfoDelta delta = requestDelta();
		delta.all = true;
	}
	
	public synchronized String getForecastProviderId() {
		return myForecastProviderId;
	}

	public String getSeasonId() {
		return mySeasonId;
	}

	/**
	 * Does not flag the delta, unlike the provider setters.
	 */
	public void setSeasonId(String value) {
		mySeasonId = value;
	}

	public StationInfo getStationInfo() {
		return myStationInfo;
	}

	public void setStationInfo(StationInfo value) {
		// Compares by identity, and sets only the stationInfo flag rather than all, so listeners
		// can tell station-only changes apart.
		if (myStationInfo == value) return;

		myStationInfo = value;
		LocationInfoDelta delta = requestDelta();
		delta.stationInfo = true;
	}

	/**
	 * @return 1 for left-hand traffic, 2 for right-hand traffic
	 */
	public int getTrafficSide () {
		if (myTrafficSide != 0) return myTrafficSide;

		String countryId = getCountryId();
		// The left-hand traffic list is matched against the numeric form of the country id.
		String code = LocationUtil.idToNumber(countryId);

		// Defaults to right-hand (2) and switches to left-hand (1) only on a match; either result
		// is cached.
		myTrafficSide = 2;
		if (Arrays.asList(LocationConstants.LEFT_HAND_TRAFFIC_COUNTRIES).contains(code)) {
			myTrafficSide = 1;
		}
		return myTrafficSide;
	}

	public boolean isDemo() {
		return myIsDemo;
	}

	public void setDemo (boolean value) {
		if (myIsDemo == value) return;

		myIsDemo = value;
	}

	/**
	 * The delta is taken and cleared under the lock, but dispatched outside it, so listeners run
	 * without holding this object's monitor, and any setter they call starts a fresh delta.
	 */
	public void apply() {
		if (myDelta != null) {
			ValueEvent e;
			synchronized (this) {
				e = new ValueEvent("change", myDelta);
				myDelta = null;
			}
			onChange.dispatch(e);
		}
	}

	/**
	 * Repeated calls before apply() return the same object, so flags set by several setters
	 * accumulate into one event.
	 */
	public synchronized LocationInfoDelta requestDelta() {
		if (myDelta == null) myDelta = new LocationInfoDelta();
		return myDelta;
	}

	/**
	 * Returns false when the server node fails to read, before any override is touched; on success
	 * every override is overwritten from json and the all flag is set, but nothing is dispatched
	 * until apply().
	 */
	public synchronized boolean readJson(JSONObject json) {
		if (myServerInfo == null) myServerInfo = new ServerLocationInfo();

		JSONObject serverNode = (JSONObject)JsonUtil.getValue(json, "server", false);
		if (!myServerInfo.readJson(serverNode)) return false;

		myIsAutoDetected = JsonUtil.getBoolean(json, "auto", false);
		myName = JsonUtil.getString(json, "name");
		myIcao = JsonUtil.getString(json, "icao");
		myLandscapeId = JsonUtil.getString(json, "landscape");

		myCurrentProviderId = JsonUtil.getString(json, "currentProviderId");
		myForecastProviderId = JsonUtil.getString(json, "forecastProviderId");
		
		mySeasonId = JsonUtil.getString(json, "seasonId");
		myIsDemo = JsonUtil.getBoolean(json, "demo", false);

		JSONObject stationNode = JsonUtil.getObject(json, "station");
		myStationInfo = StationInfo.fromJson(stationNode);

		LocationInfoDelta delta = requestDelta();
		delta.all = true;

		return true;
	}

	public synchronized void writeJson(JSONObject json) {
		JSONObject serverNode = (JSONObject)JsonUtil.getValue(json, "server", true);
		myServerInfo.writeJson(serverNode);

		// "auto" is written only when true; readJson reads it with default false, so absence
		// round-trips as false.
		if (myIsAutoDetected) JsonUtil.putString(json, "auto", "true");

		JsonUtil.putString(json, "name", myName);
		JsonUtil.putString(json, "icao", myIcao);
		JsonUtil.putString(json, "landscape", myLandscapeId);
		JsonUtil.putString(json, "currentProviderId", myCurrentProviderId);
		JsonUtil.putString(json, "forecastProviderId", myForecastProviderId);
		JsonUtil.putString(json, "seasonId", mySeasonId);
		JsonUtil.putBoolean(json, "demo", myIsDemo);

		// With no station the json's existing "station" entry is left as is.
		if (myStationInfo != null) {
			JSONObject stationNode = JsonUtil.replaceObject(json, "station");
			myStationInfo.writeJson(stationNode);
		}
	}

	/**
	 * Multi-line dump for logging; landscape items, when present, follow one per tab-indented
	 * line.
	 */
	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("name  \"").append(getName()).append("\"").append("\n");
		sb.append("coordinates=").append(getEarthPosition()).append("\n");
		sb.append("timeZone=").append(getTimeZone()).append("\n");
		sb.append("sm=").append(getSeasonMap()).append("\n");
		sb.append("path=").append(getPath()).append("\n");
		sb.append("server.digest=").append(getServerInfo().getDigest()).append("\n");
		if (getLandscapeId() != null) {
			sb.append("landscape=").append(getLandscapeId()).append("\n");
		}
		if (myCurrentProviderId != null) {
			sb.append("currentProviderId=").append(myCurrentProviderId).append("\n");
		}
		if (myForecastProviderId != null) {
			sb.append("forecastProviderId=").append(myForecastProviderId).append("\n");
		}

		ServerLocationInfo.LandscapeItem[] landscapeItems = myServerInfo.getLandscapeItems();
		if (landscapeItems != null) {
			sb.append("landscapes").append("\n");
			for (ServerLocationInfo.LandscapeItem item: landscapeItems) {
				sb.append("\n").append("\t").append("landscape id=" + item.shortId + ", name=" + item.name);
			}
		}

		return sb.toString();
	}
}
