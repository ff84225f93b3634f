/*
 * Pairs a date with a float value, such as one sample of a series over time.
 */
package rs.lib.time;

import java.util.Date;

public class TimeValue {
    public Date date = null;
    public float value;

    public TimeValue(Date date, float value) {
        this.date = date;
        this.value = value;
    }

    public String toString() {
        return "time: " + date + ", number=" + value;
    }

}
