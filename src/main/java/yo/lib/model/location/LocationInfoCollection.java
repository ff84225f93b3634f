/*
 * Keeps a process-wide registry of LocationInfo objects keyed by location id with any "gn:" prefix
 * stripped, reached through geti(), which lazily builds one instance seeded with
 * LocationConstants.OXFORD_INFO. readServerInfo (XML) and readServerInfoFromJson parse a server
 * location, normalize its id and either refresh the existing entry in place and call its apply(),
 * or wrap it in a new LocationInfo and register it. put() dispatches an "added" event, and apply()
 * fires the onChange signal.
 */
package yo.lib.model.location;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

import rs.lib.Log2;
import rs.lib.xml.XmlUtil;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.util.CoreUtil;

/**
 * Holds LocationInfo objects in a hash map by location id. Provides readServerInfo method for parsing locations stored
 * on a server.
 */
public class LocationInfoCollection extends EventDispatcher {
    /**
     * Keys have the "gn:" prefix stripped, though the stored LocationInfo ids may keep it.
     */
    private Map<String, LocationInfo> myMap;
	private static LocationInfoCollection ourInstance;
	public Signal onChange = new Signal();

	/**
	 * A second construction logs an error but still builds a separate collection.
	 */
	public LocationInfoCollection() {
		if (ourInstance != null) {
			Log2.error("LocationInfoCollection() called for the second time");
		}
		myMap = new HashMap<>();
		LocationInfo oxford = LocationConstants.OXFORD_INFO;
		put(oxford);
	}

	/**
	 * A null info is logged and ignored, while a null id throws; "gn:123" is stored under "123",
	 * replacing any entry with that key.
	 */
	public synchronized void put(LocationInfo info) {
		if (info == null) {
			Log2.error("LocationInfoCollection.put(), info missing");
			return;
		}

		String id = info.getId();
		if (id == null) {
			throw new RuntimeException("id is null, info...\n" + info);
		}
		if (id.indexOf("gn:") == 0) {
			id = id.substring("gn:".length());
		}

		myMap.put(id, info);
		dispatchEvent(new Event("added"));
	}

	/**
	 * LocationUtil.idToNumber turns the id into the same prefix-free form used for keys; a null id
	 * gives null.
	 */
	public synchronized LocationInfo get(String id) {
		LocationInfo res;
		if (id == null) res = null;
		else {
			String number = LocationUtil.idToNumber(id);
			res = myMap.get(number);
		}
		return res;
	}

	public synchronized void remove(String id) {
		if (id.indexOf("gn:") == 0) {
			// strip the "gn:" prefix
			id = id.substring("gn:".length());
		}


		// The default location's entry can never be removed, and removal dispatches no event.
		boolean removeForbidden = CoreUtil.equalsNullSafe(id, LocationConstants.ID_NEW_YORK);
		if (!removeForbidden)
            myMap.remove(id);
	}

	public synchronized LocationInfo readServerInfoFromJson(String json) throws JSONException {
		return readServerInfoFromJson(new JSONObject(json));
	}

	/**
	 * A missing id throws with the json text; an existing entry has its server node reread and
	 * then apply() dispatches any pending change.
	 */
	public synchronized LocationInfo readServerInfoFromJson(JSONObject json) throws JSONException {
		String id = JsonUtil.getString(json, "id");
		if (id == null) {
            throw new RuntimeException("location id is null, json...\n" + JsonUtil.toJsonString(json));
		}
		id = LocationUtil.normalizeId(id);
		LocationInfo locationInfo = this.geti().get(id);
		if (locationInfo != null) {
			locationInfo.getServerInfo().readServerNode(json);
			locationInfo.apply();
		} else {
			ServerLocationInfo serverInfo = new ServerLocationInfo(json);
			locationInfo = new LocationInfo(serverInfo);
			this.geti().put(locationInfo);
		}
		return locationInfo;

	}

	/**
	 * Follows the same update-or-create flow as readServerInfoFromJson, taking the id from the
	 * root element's "id" attribute.
	 */
	public synchronized LocationInfo readServerInfo(String xml) {
		Element server = XmlUtil.parseXml(xml).getDocumentElement();
		String id = XmlUtil.getAttribute(server, "id");
		
		id = LocationUtil.normalizeId(id);
		LocationInfo locationInfo = geti().get(id);
		if (locationInfo != null) {
			ServerLocationInfo serverInfo = locationInfo.getServerInfo();
			serverInfo.readServerNode(server);
			locationInfo.apply();
		} else {
			ServerLocationInfo serverInfo = new ServerLocationInfo(server);
			locationInfo = new LocationInfo(serverInfo);
			geti().put(locationInfo);
		}
		return locationInfo;
	}

	public static synchronized LocationInfoCollection geti() {
		if (ourInstance == null) {
			ourInstance = new LocationInfoCollection();
		}
		return ourInstance;
	}

	public synchronized static String getDefaultId() {
		return LocationConstants.ID_NEW_YORK;
	}
	
	/**
	 * Builds a new set of normalized ids, so changing it leaves the map untouched.
	 */
	public synchronized Set<String> cloneCollectedIds() {
		Set<String> res = new HashSet<String>();
		for(String id: myMap.keySet()) {
			res.add(LocationUtil.normalizeId(id));
		}
		return res;
	}

	public void apply() {
		onChange.dispatch(null);
	}

	/**
	 * Returns the backing map itself, so callers see and affect live contents.
	 */
	public Map<String, LocationInfo> getMap() {
		return myMap;
	}
}
