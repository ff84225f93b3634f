/*
 * Holds right ascension and declination in radians and converts them to azimuth and altitude in
 * degrees for an observer at a GeoPoint at day count tdt. The conversion goes through
 * JulianDate.greenwichSiderealTime and writes into a HorizontalCoord the caller supplies, which it
 * returns.
 */
package rs.lib.riseset;

/**
 * Celestial coordinate system.
 *
 */
public class EquatorialCoord
{
    public EquatorialCoord(double right_ascension, double declination) {
        this.rightAscension = right_ascension;
        this.declination = declination;
    }

    // position, specified in right ascension and declination (in radians)
    public double rightAscension, declination;

    /**
     * Convert equatorial to horizontal coordinates, azimuth and altitude in degrees.
     */
    public HorizontalCoord toHorizontal(GeoPoint geo, double tdt, HorizontalCoord result) {
        tdt = JulianDate.greenwichSiderealTime(tdt);
        double phi = Angles.toRadians(geo.getLatitude());
        double longW = Angles.toRadians(geo.getLongitude());
        double coso = Math.cos(phi);
        double sino = Math.sin(phi);
        // Hour angle: sidereal time plus the observer's longitude in radians, minus right
        // ascension.
        double alpha = tdt + longW - this.rightAscension;
        double beta = Math.cos(this.declination) * Math.cos(alpha);
        double gamma = Math.cos(this.declination) * Math.sin(alpha);
        double delta = Math.sin(this.declination);
        double omega = beta * sino - delta * coso;

        // Example: a body on the meridian (alpha 0) south of the observer gives gamma 0 and a
        // positive omega, so atan2 yields 0 and adding π reports an azimuth of 180 degrees.
        double azim = Math.atan2(gamma, omega);
        azim = azim > Math.PI * 1 ? azim - Math.PI : azim + Math.PI;
        // The square root is never negative, so the altitude stays within ±90 degrees.
        double height = Math.atan2(beta * coso + delta * sino,
            Math.sqrt(gamma * gamma + omega * omega));

        result.azimuth = Angles.toDegrees(azim);
        result.altitude = Angles.toDegrees(height);
        result.elevation = result.altitude;
        return result;
    }

}
