/*
 * Holds an ecliptic latitude and longitude in radians and rotates them into right ascension and
 * declination. toEquatorial writes into an EquatorialCoord the caller supplies and returns it, so
 * callers such as SunMoonCalculator can reuse one object across calls.
 */
package rs.lib.riseset;

public class EclipticCoord
{
    public double latitude, longitude;

    public EclipticCoord(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * convert ecliptic coordinate to geocentric equatorial
     *
     * @return geocentric equatorial coordinate
     */

    public EquatorialCoord toEquatorial(EquatorialCoord result) {
        // Radians
        double ra, dec;
        // Cosine and sine of the fixed tilt between the ecliptic and equatorial frames; the
        // rotation turns about the x axis the two frames share, so x is unchanged.
        final double coso = 0.917482062;
        final double sino = 0.3977771559;
        // With zero latitude zeq is 0 and the full formulas reduce to this branch, which
        // Ephemeris.sunPosition always takes because it sets latitude to 0.
        if ( this.latitude == 0.0 ) {
            // latitude is 0, formulas get simplified
            ra = Math.atan2(coso * Math.sin(longitude), Math.cos(longitude));
            // atan2 returns a value in (-π, π]; adding 2π to negative values keeps right ascension
            // in [0, 2π).
            if ( ra < 0 ) ra += Math.PI * 2;
            // The second atan2 argument is a square root and never negative, so declination stays
            // within [-π/2, π/2].
            dec = Math.atan2(sino * Math.sin(longitude), Math.sqrt(
                Math.cos(longitude) * Math.cos(longitude) +
                    (coso * Math.sin(longitude)) * (coso * Math.sin(longitude))));
        }
        else {
            // full formulas
            double xeq = Math.cos(latitude) * Math.cos(longitude);
            double yeq = Math.cos(latitude) * Math.sin(longitude);
            double zeq = Math.sin(latitude);
            ra = Math.atan2(coso * yeq - sino * zeq, xeq);
            if ( ra < 0 ) ra += Math.PI * 2;
            dec = Math.atan2(sino * yeq + coso * zeq, Math.sqrt(
                xeq * xeq + (coso * yeq - sino * zeq) * (coso * yeq - sino * zeq)));
        }

        result.rightAscension = ra;
        result.declination = dec;
        return result;
    }

}
