/*
 * Holds a span between two dates and tests whether a date falls inside it by day differences.
 */
package rs.lib.time;

import java.util.Date;

import rs.lib.Log2;

public class DateRange {
    public Date start;
    public Date end;

    public DateRange(Date start, Date end) {
        // Bad arguments are only logged; the checks go on, and the dates are stored as given.
        if (start == null || end == null) {
            Log2.error("DateRange(), parameters are missing");
        }
        if (start.getTime() > end.getTime()) {
            Log2.error("DateRange(), \"start\" is more than \"end\"");
        }
        this.start = start;
        this.end = end;
    }

    public boolean contains(Date time) {
        // Both bounds rest on DateUtils.differenceInDays, so how fine the test is follows that
        // method; a zero difference at either end counts as inside.
        long toStart = DateUtils.differenceInDays(time, start);
        long toEnd = DateUtils.differenceInDays(time, end);
        return toStart >= 0 && toEnd <= 0;
    }

    public String toString() {
        return DateUtils.formatIsoDateTimeZone(start, Float.NaN) + " - " + DateUtils.formatIsoDateTimeZone(end, Float.NaN);
    }

}
