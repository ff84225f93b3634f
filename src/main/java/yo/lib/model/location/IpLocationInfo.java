/*
 * Holds a single location id and reads it from, or writes it to, the "locationId" key of a
 * JSONObject. Each accessor is synchronized on the instance.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.util.CoreUtil;

public class IpLocationInfo {

    private String myLocationId = null;

    public synchronized void setLocationId (String value) {
        if (!CoreUtil.equalsNullSafe(myLocationId, value)) {
            myLocationId = value;
        }
    }

    public synchronized String getLocationId () {
        return myLocationId;
    }

    public synchronized boolean readJson (JSONObject jo) {
        // A null object returns false and keeps the current id.
        if (jo == null) return false;

        myLocationId = JsonUtil.getString(jo, "locationId");

        return true;
    }

    public synchronized void writeJson (JSONObject jo) {
        JsonUtil.putString(jo, "locationId", myLocationId);
    }

}
