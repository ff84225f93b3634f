/*
 * Describes a weather station read from and written to JSON, with synchronized accessors. It can
 * only be created through fromJson, which returns null when there is no node. setId keeps both a
 * full id and a display id, and marks personal weather stations either through the "pws:" prefix
 * or through a "pws" type.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.riseset.GeoPoint;
import rs.lib.event.EventDispatcher;
import rs.lib.json.JsonUtil;
import rs.lib.util.CoreUtil;

public class StationInfo extends EventDispatcher {
	public static final String TYPE_PWS = "pws";
	public static final String PWS_PREFIX = TYPE_PWS + ":";
	private String myId;
	private String myName;
	private String myCleanId = null;
	private GeoPoint myEarthPosition;
	private boolean myIsPws = false;
	
	
	public synchronized String getName() {
		return myName;
	}

	public synchronized void setName(String name) {
		myName = name;
	}

	/**
	 * An id equal to the current one, null-safe, changes nothing. For example, "pws:ABC" with no
	 * type gives the clean id "ABC" and isPws true. "ABC" with type "pws" gives the clean id "ABC"
	 * and the id "pws:ABC".
	 */
	private synchronized void setId (String id, String type) {
		if (CoreUtil.equalsNullSafe(myId, id)) return;
		
		myId = id;
		int i = myId.indexOf(PWS_PREFIX);
		myCleanId = myId;
		if (i != -1) {
			myCleanId = myId.substring(PWS_PREFIX.length());
			myIsPws = true;
		}
		
		if (CoreUtil.equalsNullSafe(type, TYPE_PWS)) {
			myIsPws = true;
			myId = PWS_PREFIX + myId;
		}
	}

	public synchronized String getId() {
		return myId;
	}
	
	/**
	 * Returns station id available to display. If id contains prefix like "pws:ID", returns only ID part
	 */
	public synchronized String getCleanId() {
		return myCleanId;
	}

	public synchronized GeoPoint getEarthPosition() {
		return myEarthPosition;
	}
	
	private StationInfo () {
		
	}

	public static StationInfo fromJson (JSONObject node) {
		StationInfo out = new StationInfo();
		// readJson returns false only for a null node, so only that case yields null.
		if (!out.readJson(node)) out = null;
		return out;
	}

	public synchronized boolean readJson (JSONObject node) {
		if (node == null) return false;
		
		String id = JsonUtil.getString(node, "id");
		String type = JsonUtil.getString(node, "type");
		setId(id, type);
		
		myName = JsonUtil.getString(node, "name");
		
		float latitude = JsonUtil.getFloat(node, "latitude");
		float longitude = JsonUtil.getFloat(node, "longitude");
		
		// The position is replaced only when both coordinates parse; otherwise any earlier value
		// is kept.
		if (!Float.isNaN(latitude) && !Float.isNaN(longitude)) {
			myEarthPosition = new GeoPoint(latitude, longitude);
		}
		
		return true;
	}
	
	/**
	 * No type is written; the stored id already carries the "pws:" prefix, so a later read still
	 * recognizes the station.
	 */
	public synchronized void writeJson(JSONObject node) {
		JsonUtil.putString(node, "id", myId);
		JsonUtil.putString(node, "name",myName);
		if (myEarthPosition != null) {
			JsonUtil.putString(node, "latitude", Double.toString(myEarthPosition.getLatitude()));
			JsonUtil.putString(node, "longitude", Double.toString(myEarthPosition.getLongitude()));
		}
	}

	/**
	 * Returns true if the station is private weather station (PWS).
	 * If it is, its id has prefix StationInfo.PWS_PREFIX
	 */
	public synchronized boolean isPws() {
		return myIsPws;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("id=").append(myId).append(", ").append("name=").append(myName);
		return sb.toString();
	}
}
