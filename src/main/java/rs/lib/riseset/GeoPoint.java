/*
 * Immutable latitude and longitude in degrees; copy and clone both return a new point with the
 * same values, and toString prints "Missing" when either value is NaN.
 */
package rs.lib.riseset;

public class GeoPoint
{
    @Override
    public Object clone() {
        return this.copy();
    }

    private double latitude;  // in degrees
    private double longitude; // in degrees

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public GeoPoint copy() {
        return new GeoPoint(latitude, longitude);
    }

    @Override
    public String toString() {
        String result;

        if ( !Double.isNaN(latitude) && !Double.isNaN(longitude) )
            result = "(lat=" + latitude + ", lon=" + longitude + ")";
        else
            result = "Missing";
        return result;
    }
}
