/*
 * Describes what to ask the server for, either a location id or a pair of coordinates, plus a flag
 * that bypasses caching. ServerLocationInfoLoadTask reads it to build its URL, where a non-null id
 * takes precedence over the coordinates.
 */
package yo.lib.model.location;

import android.support.annotation.MainThread;

import rs.lib.Log2;

public class ServerLocationInfoRequest {
	public static final String AUTO = "auto";
	private String myId;
	private float myLatitude = Float.NaN;
	private float myLongitude = Float.NaN;
	private boolean myIsValid = false;
	private boolean myIsForceUpdate = false;
	
	/**
	 * Creates request object for the location id
	 */
	@MainThread
	public ServerLocationInfoRequest (String locationId) {
		// A leading "gn " with a space is stripped, so "gn 123" becomes "123"; the home id must be
		// resolved to a real id before this point. A request built here is always marked valid,
		// even with a null id.
		if (locationId != null && locationId.indexOf("gn ") == 0) {
			locationId = locationId.substring("gn ".length());
		}
		if(Location.ID_HOME.equals(locationId)) throw new RuntimeException("Unexpected locationId: " + locationId);
		
		myId = locationId;
		myIsValid = true;
	}
	
	public String getId () {
		return myId;
	}
	
	public void setCoordinates(float latitude, float longitude) {
		// A NaN argument is logged and ignored, so any earlier coordinates and the validity flag
		// stay as they were.
		if (Float.isNaN(latitude) || Float.isNaN(longitude)) {
			Log2.severe("setCoordinates(), unexpected params, lat=" + latitude + ", lon=" + longitude);
			return;
		}
		myLatitude = latitude;
		myLongitude = longitude;
		myIsValid = true;
	}
	
	public boolean haveCoordinates() {
		// Coordinates start at NaN, so this is false until setCoordinates is called.
		return !Float.isNaN(myLatitude) && !Float.isNaN(myLongitude);
	}
	
	public float getLatitude () {
		return myLatitude;
	}
	
	public float getLongitude () {
		return myLongitude;
	}
	
	public boolean isValid() {
		return myIsValid;
	}
	
	public void setForceUpdate (boolean value) {
		myIsForceUpdate = value;
	}
	
	public boolean isForceUpdate () {
		return myIsForceUpdate;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The id takes precedence; coordinates are printed if either one is set, and otherwise
		// only the validity flag.
		if (myId != null) {
			sb.append("id  \"").append(myId).append("\"");
		}
		else if (!Float.isNaN(myLatitude) || !Float.isNaN(myLongitude)) {
			sb.append("lat=").append(myLatitude).append(", ").append("lon=").append(myLongitude);
		}
		else {
			sb.append("valid=").append(myIsValid);
		}
		
		return sb.toString();
	}
}
