/*
 * Holds one weather reading for a time span, with a Weather object created at construction, and an
 * optional link to the next point. toString prints this point and only the next point directly
 * linked to it, indented, not the rest of the chain.
 */
package yo.lib.model.location.weather;

import java.util.Date;

import rs.lib.Log2;
import rs.lib.util.StringUtil;

import yo.lib.model.weather.model.Weather;

public class WeatherPoint {
	private Weather myWeather;
	private Date myStart;
	private Date myEnd;
	private WeatherPoint myNext;
    private String myStartText;

    public WeatherPoint() {
		myWeather = new Weather();
	}
	
	public void dispose () {

	}
	
	public Weather getWeather() {
		return myWeather;
	}
	
	@Override
	public String toString() {
		// toStringShallow leaves out the link, which keeps output to two points at most.
		String s = toStringShallow();
		if (myNext == null) return s;
		StringBuilder b = new StringBuilder(s);
		b.append("\nnext...\n").append(StringUtil.indent(myNext.toStringShallow()));
		s = b.toString();
		return s;
	}
	
	public String toStringShallow() {
		StringBuilder b = new StringBuilder();
		b.append("start=").append(myStart);
		b.append("\nend=").append(myEnd);
		b.append("\nweather...\n").append(StringUtil.indent(getWeather().toString()));
		return b.toString();
	}

	public Date getStart() {
        // In debug builds a start date in 1970 is rejected. getYear counts years since 1900, so
        // adding 1900 gives the calendar year.
        if (Log2.debug && myStart.getYear() + 1900 == 1970) {
            throw new RuntimeException("unexpected year, from=" + myStart);
        }

		return myStart;
	}

	public void setStart(Date v) {
		myStart = v;
        // Runs the same debug check as getStart, but only after the new value is stored.
        if (Log2.debug && myStart.getYear() + 1900 == 1970) {
            throw new RuntimeException("unexpected year, from=" + myStart);
        }
	}

    /**
     * Sets text denoting the starting point.
     */
    public void setStartText(String v) {
        myStartText = v;
    }

    /**
     * Returns text denoting the starting point.
     */
    public String getStartText() {
        return myStartText;
    }

	public Date getEnd() {
		return myEnd;
	}

	public void setEnd(Date v) {
		myEnd = v;
	}

	public WeatherPoint getNext() {
		return myNext;
	}
	
	/**
	 * Only one link is kept. Setting it replaces any earlier next point.
	 */
	public void setNext(WeatherPoint v) {
		myNext = v;
	}
}
