/*
 * Turns a java.util.Date into a local calendar date and time of day, then into a day count used by
 * Ephemeris and greenwichSiderealTime. setDate refreshes the fields only when the minute changes,
 * and getJulianDay caches its result until setDate or clearCache resets it. The public fields may
 * be edited directly, as SunMoonCalculator does with day, but the cache must then be cleared by
 * hand.
 */
package rs.lib.riseset;

import java.util.Date;

import rs.lib.util.NumberUtil;

public class JulianDate {

    /**
     * Local days and minutes since 1970, compared by setDate to skip work when it sees the same
     * minute or day again.
     */
    public int dayNumber;
    public int minuteNumber;

    public double year = 0;
    public double month = 0;
    public double day = 0;
    public double hour = 0;
    public double minute = 0;
    public double second = 0;

    private double cachedJulianDay = Double.NaN;

    public JulianDate(Date date) {
        if ( date != null ) setDate(date);
    }

    public void setDate(Date date) {
        // get millis
        long dateMillis = date.getTime() - (date.getTimezoneOffset() * 60 * 1000L);

        // minutes changed?
        int pd = (int)(dateMillis / 60000);
        // The same minute again returns early, leaving every field and the cached day count as
        // they were.
        if ( this.minuteNumber != pd ) {
            this.minuteNumber = pd;
        }
        else {
            // nothing changed
            return;
        }

        // days changed?
        pd = (int)(dateMillis / 86400000);
        if ( this.dayNumber != pd ) {
            this.dayNumber = pd;

            // extract yyyy-mm-dd
            this.year = date.getYear() + 1900;
            this.month = date.getMonth() + 1;
            this.day = date.getDate();
        }

        // extract hour and minutes from millis
        dateMillis = dateMillis % 86400000;
        this.hour = (int)(dateMillis / 3600000);
        dateMillis -= this.hour * 3600000;
        this.minute = (int)(dateMillis / 60000);
        dateMillis -= this.minute * 60000;
        this.second = 0;

        this.cachedJulianDay = Double.NaN;
    }

    public double getJulianDay() {
        if ( !Double.isNaN(cachedJulianDay) ) return cachedJulianDay;

        double m = this.month; // 1-12
        double y = this.year;
        // January and February count as months 13 and 14 of the previous year, so the leap day
        // falls at the end of the counted year.
        if ( m <= 2 ) {
            y--;
            m += 12;
        }

        double d = 365 * y - 679004 + NumberUtil.truncate(y / 400) - NumberUtil.truncate(y / 100) +
            NumberUtil.truncate(y / 4) + NumberUtil.truncate(306001 * (m + 1) / 10000) + this.day;
        // Adds the time of day as a fraction of a day; 18:30 adds 18.5 / 24 = 0.7708.
        d += (this.hour + this.minute / 60) / 24;
        cachedJulianDay = d;
        return d;
    }

    public static double greenwichSiderealTime(double tdt) {
        double tdf = Math.floor(tdt);
        double t = (tdt - 51544.5) / 36525.0;
        double tf = (tdf - 51544.5) / 36525.0;

        // theta is in seconds of time: a term for the whole day, the time into the day scaled by a
        // rate factor, and a small century term.
        double theta = tf * 8640184.812866 + 24110.54841 + (tdt - tdf) * 86400.0 *
            1.0027379093 + (0.093104 - 0.0000062*t) * t*t;
        // Cut to one day of 86400 seconds, then scaled to radians; tdt 51544.5 gives about 67310.6
        // s, or 4.895 rad.
        theta = positiveModulo(theta, 3600*24);
        theta *= Math.PI * 2 / (24*3600.0);

        return theta;
    }

    private static double positiveModulo(double a, double b) {
        double c = a / b;
        c -= NumberUtil.truncate(c);
        return c * b;
    }

    public void clearCache() {
        this.cachedJulianDay = Double.NaN;
    }

    @Override
    public String toString() {
        // The fields are doubles, so the values print with a decimal part, and minutes below 10
        // get a leading zero.
        StringBuilder sb = new StringBuilder();
        sb.append(this.year).append("-");
        sb.append(this.month).append("-");
        sb.append(this.day).append(" ");
        sb.append(this.hour).append(" ");
        if ( this.minute < 10 ) {
            sb.append("0");
        }
        sb.append(this.minute);
        return sb.toString();
    }

}
