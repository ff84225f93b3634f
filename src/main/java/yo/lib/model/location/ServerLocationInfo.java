/*
 * Holds a location's details as the server describes them and keeps them thread-safe through
 * synchronized accessors. readServerNode fills the fields from either a JSON object or an XML
 * element. readJson adds the provider ids and the station to that, and writeJson writes the same
 * JSON keys back so the data can be read again. The provider and station setters and discardDigest
 * raise an invalid flag that only apply() clears. onUpdated is fired through dispatchChange, which
 * ServerLocationInfoLoadTask calls after the landscape list changes.
 */
package yo.lib.model.location;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

import rs.lib.Log2;
import rs.lib.xml.XmlUtil;
import rs.lib.riseset.GeoPoint;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.time.DateUtils;
import rs.lib.json.JsonUtil;
import rs.lib.util.CoreUtil;

import yo.lib.model.location.climate.SeasonMap;

public class ServerLocationInfo {
	/**
	 * Fired only by dispatchChange, with a null event; nothing in this class fires it on its own.
	 */
	public Signal onUpdated = new Signal();
	private String myIcao;
	private String myId;
	private String myName;
	private String myPath;
	private String myYrnoPath;
	private GeoPoint myEarthPosition;
	/**
	 * Starts at 0, not NaN, and the readers only overwrite it with a parsed number, so a missing
	 * zone keeps the earlier value.
	 */
	private float myTimeZone;
	private String myDigest;
	private SeasonMap mySeasonMap;
	private String myLandscapeId;
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private LandscapeItem[] myLandscapeItems;
	private StationInfo myStationInfo;

	/**
	 * Set by discardDigest, by setCurrentProviderId, by setForecastProviderId and by
	 * setStationInfo; cleared by apply(); the readers leave it untouched.
	 */
	private boolean myIsInvalid;
	
	/**
	 * One landscape offered for this location; items are matched by shortId alone, and
	 * ServerLocationInfoLoadTask relies on this through List.indexOf to pair old and new items.
	 */
	public static class LandscapeItem {
		//it is short id, use it for landscape url
		public String shortId;
		
		//location name
		public String name;
		
		//for geoname id follow normalized location policy (LocationUtil.normalizeId())
		public String geonameId;
		
		//this is version of the landscape
		public int version = 1;
		
		@Override
		public int hashCode () {
			return shortId.hashCode();
		}
		
		@Override
		public boolean equals (Object obj)
		{
			if (obj == null) return false;
			if (this == obj) return true;
			
			LandscapeItem other = (LandscapeItem)obj;
			
			// When either shortId is null the items are unequal, even if both are null, unless
			// they are the same instance.
			if (shortId != null && other.shortId != null) {
				return shortId.equals(other.shortId);
			}
			return false;
		}
	}
	
	public ServerLocationInfo() {
		// Passing null skips reading, so every reference field stays null and the time zone stays
		// 0, leaving isComplete() false.
		this((JSONObject)null);
	}
	
	public ServerLocationInfo(JSONObject locationNode) {
		if (locationNode != null)
			readServerNode(locationNode);
	}
	
	public ServerLocationInfo(Element locationNode) {
		if (locationNode != null)
			readServerNode(locationNode);
	}
	
	public synchronized String getId() {
		return myId;
	}
	
	public synchronized String getName() {
		return myName;
	}
	
	public synchronized String getPath() {
		return myPath;
	}
	
	public synchronized String getIcao() {
		return myIcao;
	}
	
	public synchronized void setIcao(String value) {
		if (myIcao == value) return;
		myIcao = value;
	}
	
	public synchronized String getYrnoPath() {
		return myYrnoPath;
	}
	
	public synchronized GeoPoint getEarthPosition() {
		return myEarthPosition;
	}
	
	public synchronized float getTimeZone() {
		return myTimeZone;
	}
	
	public synchronized void setTimeZone(float value) {
		myTimeZone = value;
	}
	
	public synchronized String getDigest() {
		return myDigest;
	}
	
	/**
	 * Marks the info invalid until apply() is called, in the same way as the setters below.
	 */
	public synchronized void discardDigest() {
		myDigest = "";
    	myIsInvalid = true;
	}
	
	public synchronized SeasonMap getSeasonMap() {
		return mySeasonMap;
	}
	
	/**
	 * Needs a name, a position, a season map and a numeric time zone; a freshly built empty
	 * instance fails on the name check.
	 */
	public synchronized boolean isComplete() {
		return !Float.isNaN(getTimeZone()) && getName() != null && getEarthPosition() != null && getSeasonMap() != null;
	}
	
	/**
	 * Returns false when latitude or longitude is missing; by then id, name and path are already
	 * overwritten, while the position, zone, season map, ICAO, digest and landscapes keep their
	 * earlier values.
	 */
	public synchronized boolean readServerNode(JSONObject locationNode) {
		myId = LocationUtil.normalizeId(JsonUtil.getString(locationNode, "id"));
		myName = JsonUtil.getString(locationNode, "name");
		myPath = JsonUtil.getString(locationNode, "path");
		
		float latitude = JsonUtil.getFloat(locationNode, "latitude");
		float longitude = JsonUtil.getFloat(locationNode, "longitude");
		if (Float.isNaN(latitude) || Float.isNaN(longitude)) {
			return false;
		}
		myEarthPosition = new GeoPoint(latitude, longitude);
		
		// An unparsable or absent zone gives NaN, and the stored offset is then kept.
		String s = JsonUtil.getString(locationNode, "e_time_zone");
		float timeZone = DateUtils.parseOffsetHours(s);
		if (!Float.isNaN(timeZone)) myTimeZone = timeZone;
		
		// The hemisphere default reads myEarthPosition, so the position must be stored before this
		// step.
		s = JsonUtil.getString(locationNode, "season_map");
		if (s == null) {
			s = getDefaultSeasonMapText ();
		}
		mySeasonMap = new SeasonMap(s);
		
		// "icao_id" takes precedence, and "icao" is the fallback key.
		myIcao = JsonUtil.getString(locationNode,"icao_id");
		if (myIcao == null) {
			myIcao = JsonUtil.getString(locationNode, "icao");
		}
		myYrnoPath = JsonUtil.getString(locationNode, "yrno_path");
		myDigest = JsonUtil.getString(locationNode, "e_digest");
		
		// Replaced on every read, and set to null when the node has no landscapes. myLandscapeId
		// comes from the first item whose normalized geoname id equals this id: for id "gn:45675",
		// an item with geoname_id "45675" normalizes to "gn:45675" and matches. With no match, the
		// previous myLandscapeId stays.
		myLandscapeItems = readJsonLandscapes(JsonUtil.getObject(locationNode, "landscapes"));
		if (myLandscapeItems != null) {
			for (LandscapeItem item:myLandscapeItems) {
				if (CoreUtil.equalsNullSafe(item.geonameId, myId)) {
					myLandscapeId = item.shortId;
					break;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * The XML form also accepts lat/lon, timeZone, seasonMap and digest as fallback names, but it
	 * does not read landscapes, so the landscape items and id keep their earlier values.
	 */
	public synchronized boolean readServerNode(Element locationNode) {
		myId = LocationUtil.normalizeId(XmlUtil.getString(locationNode, "id"));
		myName = XmlUtil.getString(locationNode,"name");
		myPath = XmlUtil.getString(locationNode, "path");
		
		float latitude = XmlUtil.getFloat(locationNode, "latitude");
		float longitude = XmlUtil.getFloat(locationNode, "longitude");
		
		if (Float.isNaN(latitude) || Float.isNaN(longitude)) {
			latitude = XmlUtil.getFloat(locationNode, "lat");
			longitude = XmlUtil.getFloat(locationNode, "lon");
		}
		
		if (Float.isNaN(latitude) || Float.isNaN(longitude)) {
			return false;
		}
		myEarthPosition = new GeoPoint(latitude, longitude);
		
		String s = XmlUtil.getString(locationNode, "e_time_zone");
		float timeZone = DateUtils.parseOffsetHours(s);
		if (Float.isNaN(timeZone)) {
			timeZone = DateUtils.parseOffsetHours(XmlUtil.getString(locationNode, "timeZone"));			
		}
		
		if (!Float.isNaN(timeZone)) myTimeZone = timeZone;
		
		s = XmlUtil.getString(locationNode, "season_map");
		if (s == null) {
			s = XmlUtil.getString(locationNode, "seasonMap");
		}
		if (s == null) {
			s = getDefaultSeasonMapText ();
		}
		
		mySeasonMap = new SeasonMap(s);
		
		myIcao = XmlUtil.getString(locationNode, "icao_id");
		myYrnoPath = XmlUtil.getString(locationNode, "yrno_path");
		if (myIcao == null) {
			myIcao = XmlUtil.getString(locationNode, "icao");
		}
		myDigest = XmlUtil.getString(locationNode,"e_digest");
		if (myDigest == null) {
			myDigest = XmlUtil.getString(locationNode, "digest");
		}
		return true;
	}
	
	/**
	 * Reads the persisted form. The provider ids and station are read even when readServerNode
	 * returns false, and that result is what gets returned. StationInfo.fromJson yields null when
	 * "station" is absent, which clears the station.
	 */
	public synchronized boolean readJson(JSONObject jo) {
		boolean out = readServerNode(jo);
		myCurrentProviderId = JsonUtil.getString(jo, "currentProviderId");
		myForecastProviderId = JsonUtil.getString(jo, "forecastProviderId");
		
		myStationInfo = StationInfo.fromJson(JsonUtil.getObject(jo, "station"));
		
		return out;
	}
	
	/**
	 * Writes the keys that readJson reads back. mySeasonMap must already be set, which a
	 * successful read guarantees. Coordinates are stored as decimal strings.
	 */
	public synchronized void writeJson(JSONObject jo) {
		JsonUtil.putString(jo, "id", myId);
		JsonUtil.putString(jo, "name",myName);
		JsonUtil.putString(jo, "path", myPath);
		if (myEarthPosition != null) {
			JsonUtil.putString(jo, "latitude", Double.toString(myEarthPosition.getLatitude()));
			JsonUtil.putString(jo, "longitude", Double.toString(myEarthPosition.getLongitude()));
		}
		JsonUtil.putString(jo, "e_time_zone", DateUtils.formatOffset(getTimeZone()));
		JsonUtil.putString(jo, "season_map", mySeasonMap.toString());
		JsonUtil.putString(jo, "icao_id", myIcao);
		JsonUtil.putString(jo, "e_digest", myDigest);
		JsonUtil.putString(jo, "currentProviderId", myCurrentProviderId);
		JsonUtil.putString(jo, "forecastProviderId", myForecastProviderId);
		if (myStationInfo != null) {
			// The "station" object is replaced rather than merged, so no stale station fields
			// survive.
			JSONObject o = JsonUtil.replaceObject(jo, "station");
			myStationInfo.writeJson(o);
		}
		writeJsonLandscapes(jo);
	}
	
	/**
	 * "l" may hold an array or, when there is a single landscape, a lone object, which is wrapped
	 * into a one-element array. If any element fails to parse, the whole result is null.
	 */
	private LandscapeItem[] readJsonLandscapes (JSONObject landscapes) {
		Object o = JsonUtil.getValue(landscapes, "l");
		if (o == null) return null;
		
		JSONArray array;
		if (o instanceof JSONArray) {
			array = (JSONArray)o;
		}
		else {
			//in case if landscape is only one
			JSONObject item = (JSONObject)o;
			array = new JSONArray();
			array.put(item);
		}
		ArrayList<LandscapeItem> list = new ArrayList<LandscapeItem>();
		
		int n = array.length();
		for (int i = 0; i < n; i++) {
			try {
				JSONObject item = array.getJSONObject(i);
				LandscapeItem li = new LandscapeItem();
				li.shortId = JsonUtil.getString(item, "id");
				li.name = JsonUtil.getString(item, "name");
				li.geonameId = LocationUtil.normalizeId(JsonUtil.getString(item, "geoname_id"));
				
				// Items without "v" count as version 1, which is the baseline that version bumps
				// are compared against.
				li.version = JsonUtil.getInt(item, "v", 1);
				
				list.add(li);
			} catch (JSONException e) {
				Log2.error(e);
				return null;
			}
		}
		
		LandscapeItem[] rawout = new LandscapeItem[list.size()];
		return list.toArray(rawout);
	}
	
	/**
	 * Appends to "landscapes.l", creating both if they are absent; unlike reading, an item that
	 * fails is logged and skipped, and the rest are still written.
	 */
	private void writeJsonLandscapes (JSONObject jo) {
		if (myLandscapeItems == null) return;
		
		JSONObject landscapes = JsonUtil.getObject(jo, "landscapes", true);
		JSONArray array = JsonUtil.getArray(landscapes, "l", true);
		
		int n = myLandscapeItems.length;
		for (int i = 0; i < n; i++) {
			LandscapeItem item = myLandscapeItems[i];
			try {
				JSONObject itemnode = new JSONObject();
				JsonUtil.putString(itemnode, "id", item.shortId);
				JsonUtil.putString(itemnode, "name", item.name);
				JsonUtil.putString(itemnode, "geoname_id", item.geonameId);
				JsonUtil.putInt(itemnode, "v", item.version);
				
				array.put(itemnode);
			} catch (Exception e) {
				Log2.error(e);
			}
		}
	}
	
	/**
	 * Returns default season map string for the hemisphere of the location
	 */
	private String getDefaultSeasonMapText() {
		// Latitude 0 counts as northern, so a point on the equator gets the northern text.
		boolean isNorth = getEarthPosition().getLatitude() >= 0 ? true:false;
		String seasonMapText = isNorth ?
			"03.10:spring/06.01:summer/10.01:autumn/11.05:winter" :
			"03.10:autumn/06.01:winter/08.01:spring/11.05:summer";
		
		return seasonMapText;
	}
	
	public synchronized void setCurrentProviderId(String id) {
		// Invalidates only on a real change; the comparison treats two nulls as equal.
		if (!CoreUtil.equalsNullSafe(myCurrentProviderId, id)) {
			myCurrentProviderId = id;
			myIsInvalid = true;
		}
	}
	
	public synchronized String getCurrentProviderId() {
		return myCurrentProviderId;
	}
	
	public synchronized void setForecastProviderId(String id) {
		if (!CoreUtil.equalsNullSafe(myForecastProviderId, id)) {
			myForecastProviderId = id;
			myIsInvalid = true;
		}
	}

	public synchronized String getForecastProviderId() {
		return myForecastProviderId;
	}
	
	public synchronized StationInfo getStationInfo() {
		return myStationInfo;
	}

	public synchronized void setStationInfo(StationInfo value) {
		// The same instance, or a station with the same id, is ignored, so a renamed station with
		// an unchanged id is not stored. Setting null over an existing station does invalidate.
		if (myStationInfo == value) return; 
		
		if (myStationInfo != null && value != null && CoreUtil.equalsNullSafe(myStationInfo.getId(), value.getId()))
			return;
		
		myStationInfo = value;
		myIsInvalid = true;
	}

	public synchronized String getLandscapeId() {
		return myLandscapeId;
	}
	
	public synchronized LandscapeItem[] getLandscapeItems () {
		return myLandscapeItems;
	}
	
	public synchronized boolean isInvalid() {
		return myIsInvalid;
	}

	public synchronized void apply() {
		myIsInvalid = false;
	}
	
	/**
	 * Not synchronized, so listeners run without this object's lock held.
	 */
	public void dispatchChange () {
		onUpdated.dispatch((Event) null);
	}
}
