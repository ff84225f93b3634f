/*
 * Finds when a body crosses its event altitude during one local day and reports the times as
 * hours, formatted strings or Dates. The constructor does all the work: it samples the sine of the
 * altitude each hour through altitudeAt, subtracts the Altitudes value, fits a parabola through
 * each three consecutive samples and takes its roots as crossings. The getters only read the
 * stored results, and the Date forms are built on localDate by toDate.
 */
package rs.lib.riseset;

import java.util.Date;

public class RiseSetCalculator {

    /**
     * Crossing times in hours from local midnight, between 0 and 24; both stay 0 when no crossing
     * is found, so only the flags tell a real 0 apart.
     */
    private double riseTime;
    private double setTime;
    private boolean hasRise, hasSet;
    private final Date localDate;

    /**
     * Samples the altitude every hour across one local day and finds where it crosses the event
     * altitude of the body. utcOffset is in hours; body is an Altitudes event type, and
     * Altitudes.MOON_RISE_SET selects the Moon while any other type follows the Sun.
     */
    public RiseSetCalculator(GeoPoint geo, Date date, double utcOffset, String body) {
        double utcTime = new JulianDate(date).getJulianDay();
        // The given instant shifted by utcOffset hours; toDate copies it and overwrites the hour
        // and minute.
        this.localDate = new Date(date.getTime() + (long)(utcOffset * 3600000));
        double bodyObserverLatitude = Angles.toRadians(geo.getLatitude());
        double bodyObserverLongitude = Angles.toRadians(geo.getLongitude());
        double latCos = Math.cos(bodyObserverLatitude);
        double latSin = Math.sin(bodyObserverLatitude);

        // altitude relative to the event altitude at local midnight
        double midnight = Math.floor(utcTime + utcOffset / 24) - utcOffset / 24;
        double valLeft = altitudeAt(body, midnight, 0, bodyObserverLongitude,
                                    latCos,
                                    latSin) - Altitudes.getAltitude(body);

        // scan through interval to find rise and set
        this.hasRise = false;
        this.hasSet = false;
        double root1 = 0.0;
        double root2 = 0.0;

        // fit a parabola through every three hourly samples
        for (int hour = 1; hour < 25; hour += 2) {
            double valMid = altitudeAt(body, midnight, hour,
                                       bodyObserverLongitude, latCos, latSin) -
                Altitudes.getAltitude(body);
            double valRight = altitudeAt(body, midnight, hour + 1,
                                         bodyObserverLongitude, latCos, latSin) -
                Altitudes.getAltitude(body);
            // Parabola y = a x² + b x + valMid through (-1, valLeft), (0, valMid) and (1,
            // valRight); apexX and apexY locate its turning point.
            double a = 0.5 * (valRight + valLeft) - valMid;
            double b = 0.5 * (valRight - valLeft);
            double apexX = -b / (2 * a);
            double apexY = (a * apexX + b) * apexX + valMid;
            double discriminant = b * b - 4.0 * a * valMid;
            double roots = 0;
            if ( discriminant >= 0 ) {
                // Assumes a is non-zero; three collinear samples give division by zero.
                double halfWidth = Math.sqrt(discriminant) * 0.5 / Math.abs(a);
                // halfWidth is positive, so root1 is always the smaller root; only roots inside
                // [-1, 1] fall in this window.
                root1 = apexX - halfWidth;
                root2 = apexX + halfWidth;
                if ( Math.abs(root1) <= 1.0 ) roots++;
                if ( Math.abs(root2) <= 1.0 ) roots++;
                // When the lower root lies left of the window, the one counted root is root2, so
                // root1 is set to it for the single-root case below.
                if ( root1 < -1.0 ) root1 = root2;
            }
            // Example: samples -0.1, 0.05 and 0.1 give a = -0.05, b = 0.1 and roots -0.414 and
            // 2.414; only the first is in range and valLeft is negative, so a rise is stored at
            // hour - 0.414.
            if ( roots == 1 ) {
                // Starting below the event altitude means the single crossing goes upward, a rise;
                // otherwise it is a set.
                if ( valLeft < 0 ) {
                    this.riseTime = hour + root1;
                    this.hasRise = true;
                }
                else {
                    this.setTime = hour + root1;
                    this.hasSet = true;
                }
            }
            else if ( roots == 2 ) {
                // With two crossings, a turning point below zero means the body dips under and
                // comes back: the set is the earlier root and the rise the later one.
                if ( apexY < 0 ) {
                    this.riseTime = hour + root2;
                    this.setTime = hour + root1;
                }
                else {
                    this.riseTime = hour + root1;
                    this.setTime = hour + root2;
                }
                this.hasRise = true;
                this.hasSet = true;
            }
            // Until both are found, a later window overwrites an earlier rise or set.
            if ( this.hasRise && this.hasSet ) break;
            valLeft = valRight;
        }
    }

    public Date getRiseDate() {
        return this.hasRise ? toDate(riseTime) : null;
    }

    public Date getSetDate() {
        return this.hasSet ? toDate(setTime) : null;
    }

    /**
     * Returns 0 when no rise was found; getRiseDate returning null tells that case apart.
     */
    public double getRiseHours() {
        return this.riseTime;
    }

    public double getSetHours() {
        return this.setTime;
    }

    /**
     * Aliases of the rise and set getters; they serve any body, not only the Sun.
     */
    public Date getSunrise() {
        return getRiseDate();
    }

    public Date getSunset() {
        return getSetDate();
    }

    public double getRise() {
        return getRiseHours();
    }

    public double getSet() {
        return getSetHours();
    }

    public String getRiseString() {
        return this.hasRise ? formatHours(riseTime) : "none";
    }

    public String getSetString() {
        return this.hasSet ? formatHours(setTime) : "none";
    }

    /**
     * Returns the sine of the body's altitude at hour hours after julianDay, from sin φ sin δ +
     * cos φ cos δ cos H, which is why the Altitudes table also holds sines.
     */
    private double altitudeAt(String body, double julianDay, int hour,
                              double bodyObserverLongitude, double latCos, double latSin) {
        double time = julianDay + hour / 24.0;

        EclipticCoord ecl = new EclipticCoord(0.0, 0.0);
        // Only the Moon type selects the Moon; every other type uses the Sun.
        if ( Altitudes.MOON_RISE_SET.equals(body) )
            Ephemeris.moonPosition(time, ecl);
        else
            Ephemeris.sunPosition(time, ecl);

        EquatorialCoord eq = new EquatorialCoord(0.0, 0.0);
        ecl.toEquatorial(eq);

        time = JulianDate.greenwichSiderealTime(time);
        double alpha = time + bodyObserverLongitude - eq.rightAscension;
        double val = latSin * Math.sin(eq.declination) +
            latCos * Math.cos(eq.declination) *
                Math.cos(alpha);

        return val;
    }

    private static String formatHours(double hours) {
        // Rounds to the nearest minute, then adds 0.00001 hours so the int casts below do not lose
        // a minute to floating error; 6.25 gives hour 6, minute 15 and "06 15".
        hours = Math.floor(hours * 60 + 0.5) / 60 + 0.00001;
        // Negative hours print without a sign.
        hours = Math.abs(hours);
        int hour = (int)hours;
        int minute = (int)((hours - hour) * 60);
        String fix_s = hour < 10 ? "0" : "";
        // Hour and minute are joined by a space, each padded to two digits.
        fix_s += hour + " ";
        fix_s += (minute < 10 ? "0" : "") + minute;
        return fix_s;
    }

    /**
     * Puts the time of day on the computed local day, and sets hours past 24 to the next day.
     */
    private Date toDate(double hours) {
        // Same rounding to the nearest minute as formatHours.
        hours = Math.floor(hours * 60 + 0.5) / 60 + 0.00001;
        hours = Math.abs(hours);
        int hour = (int)hours;
        int minute = (int)((hours - hour) * 60);
        Date d = (Date) localDate.clone();
        // The hour and minute are set on the copied date in the JVM default time zone.
        d.setHours(hour);
        d.setMinutes(minute);
        d.setSeconds(0);
        return d;
    }

    @Override
    public String toString() {
        return "rise  " + getRiseString() + "\nset  " + getSetString();
    }
}
