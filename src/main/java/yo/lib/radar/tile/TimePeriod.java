/*
 * Holds a single time point as a from/till pair. Because the delta is zero, both bounds equal the
 * constructor argument. It also formats that point for display and for keys. Its toString gives
 * the HH:mm start time, which TileCache puts into its cache keys.
 */
package yo.lib.radar.tile;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimePeriod {
    public static final String HOURS_MINUTES = "HH:mm";
    /**
     * Zero, so myFromTime and myTillTime both equal the time passed to the constructor.
     */
    private static final long TIME_PERIOD_DELTA = 0;
    private static final String FORMATTED_TIME_PERIOD_FORMAT = "%s - %s";
    /**
     * One shared formatter with a Russian locale. DateFormat.format(Object) given a long treats it
     * as epoch milliseconds.
     */
    private static final SimpleDateFormat HOURS_MINUTES_FORMAT = new SimpleDateFormat(HOURS_MINUTES, new Locale("ru"));
    public long myFromTime;
    public long myTillTime;

    public TimePeriod(long time) {
        myFromTime = time - TIME_PERIOD_DELTA;
        myTillTime = time + TIME_PERIOD_DELTA;
    }

    public static String formatAsTimeString(long timestamp) {
        return HOURS_MINUTES_FORMAT.format(timestamp);
    }


    public long getFromTime() {
        return myFromTime;
    }

    public long geTillTime() {
        return myTillTime;
    }

    public String getTimeString() {
        // Example: from=1000 and till=1000 give "1000_1000". Locale.US keeps the digits ASCII
        // whatever the device locale.
        return String.format(Locale.US, "%d_%d", myFromTime, myTillTime);
    }

    @Override
    public int hashCode() {
        return Long.valueOf(myFromTime).hashCode() + Long.valueOf(myTillTime).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        TimePeriod tp = (TimePeriod) o;
        return myFromTime == tp.getFromTime() && myTillTime == tp.geTillTime();
    }

    @Override
    public String toString() {
        return getFormatedTimeString();
    }

    public String getFormatedTimeString() {
        return HOURS_MINUTES_FORMAT.format(myFromTime);
    }

    public long getTime() {
        return myFromTime;
    }

}
