/*
 * Tracks the lowest and highest temperature samples with their times, widening in place as samples
 * arrive. It can also move both times by an hour offset.
 */
package yo.lib.model.location.weather;

import java.util.Date;

import rs.lib.time.DateUtils;
import rs.lib.time.TimeValue;

public class TemperaturePointRange {
	public TemperaturePointRange(TimeValue min, TimeValue max) {
		this.min = min;
		this.max = max;
	}

	/**
	 * NaN samples are skipped. Ties keep the earlier time, so values 3, 5, 5 leave max at the time
	 * of the first 5.
	 */
	public void expand2(Date time, float value) {
		if (Float.isNaN(value)) return;

		if (min == null) {
			min = new TimeValue(time, value);
		}
		else if (value < min.value) {
			min.date = time;
			min.value = value;
		}

		if (max == null) {
			max = new TimeValue(time, value);
		}
		else if (value > max.value) {
			max.date = time;
			max.value = value;
		}
	}

	/**
	 * Assumes both min and max are already set. The Dates are shifted in place.
	 */
	public void toLocalTime(float offsetHours) {
		DateUtils.addHours(min.date, offsetHours);
		// min and max may share one Date instance; shift it only once
		if (min.date != max.date) {
			DateUtils.addHours(max.date, offsetHours);
		}
	}

	public TimeValue min;
	public TimeValue max;

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("min...\n");
		b.append(min);
		b.append("\nmax....\n");
		b.append(max);
		return b.toString();
	}
}
