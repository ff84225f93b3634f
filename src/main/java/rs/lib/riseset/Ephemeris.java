/*
 * Computes low precision ecliptic longitude and latitude, in radians, of the Sun and the Moon for
 * a day count tdt on the same scale that JulianDate.getJulianDay produces. Both methods count
 * centuries of 36525 days from day 51544.5, keep mean angles in revolutions reduced by
 * Angles.fractionPart, and add periodic terms given in arcseconds. Results are written into the
 * caller's EclipticCoord, which is then returned.
 */
package rs.lib.riseset;

/**
 * Low precision ecliptic positions of the Sun and the Moon.
 */
public class Ephemeris
{
    public static double sunLongitude(double tdt) {
        double cy, m, l;

        cy = (tdt - 51544.5) / 36525.0;
        // Same expression as the Sun's mean anomaly in moonPosition, turned from revolutions into
        // radians.
        m = 2 * Math.PI * Angles.fractionPart(0.993133 + 99.997361 * cy);
        // The periodic terms are in arcseconds; dividing by 1296000, the number of arcseconds in a
        // full turn, makes them revolutions before the sum is cut to one turn and scaled to
        // radians.
        l = Math.PI * 2 * Angles.fractionPart(0.7859453 + (m / (2 * Math.PI)) + (
            (6893.0 * Math.sin(m) + 72.0 * Math.sin(2 * m) + 6191.2 * cy) /
                                                                                 1296.0e3));

        return l;
    }

    public static EclipticCoord sunPosition(double tdt, EclipticCoord ecl) {
        // The Sun is placed on the ecliptic, which sends EclipticCoord.toEquatorial down its
        // simplified branch.
        ecl.latitude = 0.0;
        ecl.longitude = sunLongitude(tdt);
        return ecl;
    }

    /**
     * Calculates the ecliptic position of the Moon.
     */
    public static EclipticCoord moonPosition(double tdt, EclipticCoord result) {
        double y;

        y = (tdt - 51544.5) / 36525.0;

        // Moon mean longitude, in revolutions
        double Lm = Angles.fractionPart(0.606433 + 1336.855225 * y);

        // Moon mean elongation
        double D = Angles.fractionPart(0.827361 + 1236.853086 * y) * 2 * Math.PI;

        // Sun's mean anomaly
        double M = Angles.fractionPart(0.993133 + 99.997361 * y) * 2 * Math.PI;

        // Moon's mean anomaly
        double Mm = Angles.fractionPart(0.374897 + 1325.552410 * y) * 2 * Math.PI;

        // Moon's argument of latitude
        double F = Angles.fractionPart(0.259086 + 1342.227825 * y) * 2 * Math.PI;

        double sinM = Math.sin(M);
        double sin2F = Math.sin(2 * F);

        // Longitude correction in arcseconds, summed from sines of the mean angles above.
        double Lmm =
            22640 * Math.sin(Mm) - 4586 * Math.sin(Mm - 2 * D) + 2370 * Math.sin(2 * D) +
                769 * Math.sin(2 * Mm) - 668 * sinM - 412 * sin2F -
                212 * Math.sin(2 * Mm - 2 * D) - 206 * Math.sin(Mm + M - 2 * D) +
                192 * Math.sin(2 * D + Mm) - 165 * Math.sin(M - 2 * D) - 125 * Math.sin(D) -
                110 * Math.sin(Mm + M) + 148 * Math.sin(Mm - M) - 55 * Math.sin(2 * F - 2 * D);

        double Bmm = -526 * Math.sin(F - 2 * D) + 44 * Math.sin(Mm + (F - 2 * D)) -
            31 * Math.sin(F - 2 * D - Mm) - 23 * Math.sin(F - 2 * D + M) +
            11 * Math.sin(F - 2 * D - M) - 25 * Math.sin(F - 2 * Mm) +
            21 * Math.sin(F - Mm);

        // 206264.8062 is the number of arcseconds in a radian (180*3600/π), so the latitude comes
        // out in radians; the sine's argument is shifted by part of the longitude terms, converted
        // the same way.
        result.latitude = (Bmm + 18520.0 * Math.sin(F + (Lmm + 412 * sin2F + 541 * sinM) / 206264.8062)) /
            206264.8062;
        // Lmm is added to the mean longitude in revolutions, then wrapped to one turn and scaled
        // to radians.
        result.longitude = Math.PI * 2 * Angles.fractionPart(
            Lm + Lmm / (1296000));
        return result;
    }

}
