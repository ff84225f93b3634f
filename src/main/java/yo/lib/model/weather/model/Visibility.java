/*
 * Visibility stored as a string that is either the unlimited code or a number of metres. An
 * unlimited flag and a parsed distance are derived from it. setDistance changes the distance and
 * error but not the string. setUnlimited writes the unlimited code.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.yodata.YoString;

public class Visibility extends YoString {
    private boolean myIsUnlimited = false;
    private float myDistance = Float.NaN;

    public Visibility() {
        super();
    }

    public void clear() {
        super.clear();
        myIsUnlimited = false;
        myDistance = Float.NaN;
    }

    public boolean isUnlimited() {
        return myIsUnlimited;
    }

    /**
     * Drops any distance and clears the error.
     */
    public void setUnlimited(boolean unlimited) {
        setValue(Cwf.VISIBILITY_UNLIMITED);
        myIsUnlimited = unlimited;
        myDistance = Float.NaN;
        error = null;
    }

    /**
     * A NaN distance marks the value as not provided.
     */
    public void setDistance(float distance) {
        myIsUnlimited = false;
        myDistance = distance;
        error = Float.isNaN(distance) ? "notProvided" : null;
    }

    /**
     * Text that is neither "unlimited" nor a parseable float leaves the distance NaN and sets an
     * error.
     */
    @Override
    public void reflectJson(JSONObject copy) {
        super.reflectJson(copy);
        myDistance = Float.NaN;
        myIsUnlimited = false;
        String v = getValue();
        if (v == null) error = "notProvided";
        else {
            if (Cwf.VISIBILITY_UNLIMITED.equals(v)) myIsUnlimited = true;
            else {
                try {
                    myDistance = Float.parseFloat(v);
                } catch (NumberFormatException e) {
                    error = "notProvided";
                }
            }
        }
    }

    public void set(Visibility other) {
        super.setString(other);
        myIsUnlimited = other.myIsUnlimited;
        myDistance = other.myDistance;
    }

    /**
     * Returns 50000 for unlimited, otherwise the stored distance, which may be NaN.
     */
    public float resolveDistance() {
        return myIsUnlimited ? Cwf.VISIBILITY_UNLIMITED_DISTANCE : myDistance;
    }

    public float getDistance() {
        return myDistance;
    }

}
