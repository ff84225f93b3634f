/*
 * Pairs a date with a float offset; only the date has a getter.
 */
package rs.lib.time;

import java.util.Date;

public class DateOffset {
    private final Date date;
    private final float offset;

    public DateOffset(Date date, float offset) {
        this.date = date;
        this.offset = offset;
    }

    public Date getDate() {
        return date;
    }
}
