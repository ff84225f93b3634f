/*
 * Static date and time helpers built on java.util.Date's local-zone fields and on millisecond
 * arithmetic. now() is the base clock. It returns a clone of the override date when one is set.
 * Otherwise it returns the current time shifted so its local fields read GMT, moved ahead by
 * offsetMinutes. nowInZone and nowPlusHours add hours to that value. Formatting reads either the
 * Date's local fields or its millis minus the zone offset, and parsing builds Dates from
 * wall-clock fields in the device zone. offsetMinutes and the override date are shared static
 * state, and changing them dispatches offsetChangedEvent or overrideEvent.
 */
package rs.lib.time;

import android.content.Context;
import android.support.annotation.UiThread;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.locale.DateNames;
import rs.lib.locale.RsLocale;
import rs.lib.util.NumberUtil;

/**
 * Static helpers for Date arithmetic, formatting and parsing.
 */
public class DateUtils
{
	public static RuntimeException pendingError;
	
	public static String longStyle = "long";
	public static String shortStyle = "short";
	public static String twoLetterStyle = "twoLetter";

	/**
	 * Days per month from January at index 0, with February at its non-leap length of 28.
	 */
	public static final int[] daysInMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	
	public static long referenceMillis = 1356998400891L;
	private static Date overrideDate = null;
	public static Signal overrideEvent = new Signal();

	/**
	 * Groups used by parseDateTimeParts are 1 year, 2 month, 3 day, 5 hour, 6 minute, 8 second, 11
	 * signed offset hours and 13 offset minutes. The time, seconds and zone parts are optional. A
	 * 'Z' zone leaves groups 11 and 13 null, and case-insensitivity lets 't' and 'z' match too.
	 */
	private final static Pattern isoDateTimePattern = Pattern.compile("(\\d{4})-(\\d\\d?)-(\\d\\d?)(T(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?)?(Z|(([+-]\\d\\d?)(:(\\d\\d?))?))?",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Group 1 is an optional minus sign and groups 2 and 3 are hours and minutes. A seconds part
	 * may match as group 5 but parseOffsetHours ignores it, and a leading '+' makes the match
	 * fail.
	 */
	private final static Pattern offsetPattern = Pattern.compile("(-)?\\s*(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?", Pattern.CASE_INSENSITIVE);
	
	private static DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
	/**
	 * Used by parseDate, which parses yyyy-MM-dd text in the default locale.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	
	/**
	 * Tells when the offset minutes change.
	 */
	public static Signal offsetChangedEvent = new Signal();
	
	/**
	 * Extra minutes added to the zone offset in the NaN branches of addHours and subtractHours,
	 * and so to every now() without an override; written only by setOffsetMinutes.
	 */
	private static int offsetMinutes = 0;

	public static final Calendar calendar = Calendar.getInstance(Locale.getDefault());
	
	public static Date now()
	{
		// The clone keeps callers that mutate the returned Date, as addHours does, from changing
		// the stored override.
		if (overrideDate != null) return (Date) overrideDate.clone();
		
		// getTimezoneOffset is minutes west of GMT, so in a UTC+2 zone with offsetMinutes 0 the
		// millis move back by 120 minutes and getHours() then reads the GMT hour; offsetMinutes 30
		// moves the reading 30 minutes further ahead.
		return subtractHours(new Date(), Float.NaN);
	}

	/**
	 * 86,400,000 ms.
	 */
	public static final long MS_PER_DAY = 24 * 60 * 60 * 1000L;

	public static Date nowInZone(float timeZone)
	{
		// now() already reads as GMT, so adding the zone's hours gives that zone's wall clock; 5.5
		// adds 5 h 30 min.
		return nowPlusHours(timeZone);
	}

	/**
	 * Shifts the gmt date in place to the local time of the zone.
	 */
	public static Date convertToLocalTime(Date date, float timeZone)
	{
		return addHours(date, timeZone);
	}

	/**
	 * The local time of the zone at the gmt date, as a new Date.
	 */
	public static Date toTimeZone(Date date, float timeZone)
	{
		return addHours(cloneDate(date), timeZone);
	}

	public static Date nowPlusHours(float hours)
	{
		return addHours(now(), hours);
	}

	/**
	 * With NaN hours, shifts back by the time zone offset plus the offset minutes instead.
	 */
	public static Date addHours(Date date, float hours)
	{
		if (date==null) return null;
		
		// Inverse of the NaN branch in subtractHours: in a UTC+2 zone with offsetMinutes 0 the
		// date moves forward 120 minutes. Otherwise hours become millis through float, so 1.5 adds
		// 5,400,000.
		if (Float.isNaN(hours)) date.setTime(date.getTime() - (date.getTimezoneOffset() + offsetMinutes) * 60000L);
		else date.setTime(date.getTime() + (long)(hours * 3600000));
		return date;
	}

	/**
	 * With NaN hours, shifts forward by the time zone offset plus the offset minutes instead.
	 */
	public static Date subtractHours(Date date, float hours)
	{
		// The date must not be null here, unlike in addHours.
		if (Float.isNaN(hours)) date.setTime(date.getTime() + (date.getTimezoneOffset() + offsetMinutes) * 60000L);
		else date.setTime(date.getTime() - (long)(hours * 3600000));
		return date;
	}

	/**
	 * Returns -1 when <b>date1</b> comes before <b>date2</b>, 0 when they are on same date in calendar, or
	 * 1 when <b>date1</b> comes after <b>date2</b> or only one of them is null.
	 * @param checkYear should year be checked?
	 */
	public static int compareDays(Date date1, Date date2, boolean checkYear)
	{
		if (date1==null || date2==null) {
			return date1==date2 ? 0 : 1;
		}
		int comp;
		if (checkYear)
		{
			// With checkYear false only month and day count, so the same month and day in
			// different years compare as 0.
			comp = compareInts(date1.getYear(), date2.getYear());
			if (comp != 0) return comp; 
		}

		comp = compareInts(date1.getMonth(), date2.getMonth());
		if (comp != 0) return comp; 

		return compareInts(date1.getDate(), date2.getDate());
	}

	public static int daysSinceEpoch(Date d1) {
		if (d1==null) return 0;
		// Counts whole days of the local-time millis, truncated toward zero; 129,600,000 local ms
		// (a day and a half) gives 1.
		return (int) (((d1.getTime() - (d1.getTimezoneOffset() * 60000))) / MS_PER_DAY);
	}

	private static int compareInts(int i1, int i2)
	{
		if (i1 < i2) return -1;
		if (i1 > i2) return 1;
		return 0;
	}
	
	public static String formatTimeOfDay(Date date)
	{
	    // Reads the local fields as zero-padded 24-hour HH:mm:ss, so 9:05:07 gives "09:05:07".
	    return
	        padTwoDigits(date.getHours()) + ":" +
	        padTwoDigits(date.getMinutes()) + ":" +
	        padTwoDigits(date.getSeconds());	        
	}
	/** @see formatIsoDateTimeZone(Date date, float offset) */
	public static String formatIsoDateTime(Date date)
	{
	    return formatIsoDateTimeZone(date, Float.NaN);
	}

	/** Formats date to yyyy-MM-dd'T'HH:mm:ss followed by 'Z' when offset is NaN, otherwise by the offset as +hh:mm */
	public static String formatIsoDateTimeZone(Date date, float offset)
	{
		if (date == null) return null;
		
        String s = formatIsoDate(date) + "T";
        // The time fields are local; the offset below is only appended, not applied to them.
        s += padTwoDigits(date.getHours()) + ":" + padTwoDigits(date.getMinutes()) + ":" + padTwoDigits(date.getSeconds());
        if (Float.isNaN(offset))
        	s += "Z";
        else {
        	// 5.5 gives m = 330 and "+05:30"; -3.75 gives m = 225 and "-03:45".
        	int m = Math.round(Math.abs(offset) * 60);
        	s += (offset < 0 ? "-" : "+") + padTwoDigits(m / 60) + ":" + padTwoDigits(m % 60);
        }
        return s;
	}
	
	/** 
	 * Formats to 'yyyy-MM-dd' string.
	 */
	public static String formatIsoDate(Date date)
	{
	    if (date == null) return null;
	
	    StringBuffer sb = new StringBuffer();
	    
	    // The year is not padded, so years before 1000 print fewer than four digits.
	    sb
	    .append(date.getYear() + 1900)
	    .append("-")
	    .append(padTwoDigits(date.getMonth() + 1))
	    .append("-")
	    .append(padTwoDigits(date.getDate()));
	
		return sb.toString();
	}
	
	public static String formatOffset(float offset)
	{
	    if (Float.isNaN(offset)) return null;
	    // Hours truncate toward zero: 5.5 gives 5 and -5.5 gives -5. The sign stays on the
	    // unpadded hours and the minutes are the absolute rounded fraction times 60, as in
	    // "-5:30".
	    int offsetHours = (int)Math.floor(offset);
	    int offsetMinutes;
	    if (offset < 0)
	        offsetHours = -(int)Math.floor(-offset);
	    offsetMinutes = Math.abs(Math.round(NumberUtil.fractionalPart(offset) * 60));
	    return offsetHours + ":" + DateUtils.padTwoDigits(offsetMinutes);
	}
	
	public static String formatDurationLocalized(float duration)
	{
        if (Float.isNaN(duration)) return null;

        int offsetHours = (int)Math.floor(duration);
        if (duration < 0)
        	offsetHours = -(int)Math.floor(-duration);        	
        
        int offsetMinutes;
        
        String s = new String();
        // Whole hours appear only when non-zero: 1.25 gives "1 <hour unit> 15 <minute unit>",
        // while 0.5 gives only "30 <minute unit>".
        if (0 != offsetHours)
        	s += offsetHours + " " + RsLocale.translate("id_short_hour") + " ";
        
        offsetMinutes = Math.abs(Math.round(NumberUtil.fractionalPart(duration) * 60));
        s += offsetMinutes + " " + RsLocale.translate("id_short_minute");
        
        return s;		
	}

	public static void addHoursNormalized(Date date, float hours)
	{
		DateUtils.normalizeTimezone(date);
		// normalizeTimezone first moves the date to the start of its local day, so hours count
		// from local midnight: 6.5 lands on 06:30 of the same day.
		date.setTime(date.getTime() + (long)(hours * 3600000));
	}

	public static float hourOfDay(Date date)
	{
		if (date == null) {
			return Float.NaN;
		}
		// Local millis within the day as fractional hours: 14:30 local gives 52,200,000 /
		// 3,600,000 = 14.5.
		return (((date.getTime() - (date.getTimezoneOffset()*60000)) % MS_PER_DAY) / 3600000f);
	}

	public static float minuteOfHour(Date date)
	{
		if (date == null) {
			return Float.NaN;
		}
		// Remainder within the hour in minutes: 14:30:45 gives 1,845,000 / 60,000 = 30.75.
		return ((((date.getTime() - (date.getTimezoneOffset()*60000)) % MS_PER_DAY) % 3600000) / 60000f);
	}

	public static float secondOfMinute(Date date)
	{
		if (date == null) {
			return Float.NaN;
		}
		// Remainder within the minute in seconds, keeping fractions from the millis.
		return (((((date.getTime() - (date.getTimezoneOffset()*60000)) % MS_PER_DAY) % 3600000) % 60000) / 1000f);
	}
	
	public static String formatTimeAgo(float hours)
	{
		return formatTimeAgoDetailed(hours, false);
	}
	
	public static String formatTimeAgoDetailed(float hours, boolean includeSeconds)
	{
        if (Float.isNaN(hours)) return null;

        int offsetHours;
        
        boolean minus = false;
        if (hours < 0)
        {
        	hours = -hours;
        	minus = true;
        }
        
        int hourInt = (int)Math.floor(hours / 60);
        int dayInt = (int)Math.floor(hourInt / 60);
    	int dayActual = (int)Math.floor(dayInt / 24);
        
        if (dayActual > 0)
        {
        	if (dayActual == 1)
        	{
        		return "1 " + RsLocale.translate("day ago");
        	}
        	else
        	{
        		return dayActual + " " + RsLocale.translate("days ago");
        	}
        }
        
        offsetHours = dayInt;
        String offsetHoursStr = (minus?"+":"");
        if (hours == 0) offsetHoursStr = "";
        int offsetMinutes = 0;
        if (offsetHours != 0) {
        	offsetHoursStr += offsetHours + " " + RsLocale.translate("id_short_hour") + " ";
        	offsetMinutes = hourInt % 60;
        	offsetHoursStr += DateUtils.padTwoDigits(offsetMinutes);
        } else {
            offsetMinutes = hourInt % 60;
        	offsetHoursStr += offsetMinutes;
        }
        
        offsetHoursStr += " " + RsLocale.translate("id_short_minute");
        
        if (includeSeconds) {
        	int seconds = (int)(hours%60);
        	offsetHoursStr += " " + DateUtils.padTwoDigits(seconds) + RsLocale.translate("id_short_second");
        }
        
        return RsLocale.format("{0} ago", new String[]{offsetHoursStr});
	}
	
	public static String joinDateParts(String weekDay, String month, String day, String locale)
	{
        if (locale == "ja") return month + day + "日 " + weekDay;
        else return
            weekDay + " " +
            month + " " +
            day;
	}
	
	public static String formatDayOfWeek(Date date, String locale)
	{
    	String day = date.getDate() + "", weekDay;
		
		if (locale == "ja") 
		{
			weekDay = DateNames.getVeryShortWeekdayNames().get(date.getDay());			
			return day + " " + weekDay;
		}
		else
		{
			weekDay = DateNames.getVeryShortWeekdayNames().get(date.getDay());
			return weekDay + " " + day;
		}
	}
	
    public static String padTwoDigits(int n)
    {
        String s = Integer.toString(n);
        // Only one-character results get a zero: 7 gives "07", while 123 and -5 stay unchanged.
        if (s.length() == 1)
            s = "0" + s;
        return s;
    }

    /**
     * Lenient parser - missing time parts become zero
     * @param string
     */
    public static Date parseIsoDateTime(String string)
    {
    	DateOffset parts = parseDateTimeParts(string);
    	if (parts == null) return null;
        // The parsed offset is dropped; the Date holds the wall-clock fields in the device zone,
        // and null comes back for null, empty or non-matching input.
        return parts.getDate();       
    }

    /**
     * Parses date only out of string
     * @param string
     */
    public static Date parseDate(String string) {
        Date date = null;
        // Null and empty input return null without logging; a parse failure is logged and also
        // returns null.
        if (string == null || "".equals(string)) return date;

        try {
            date = dateFormat.parse(string);
        } catch (ParseException e) {
            Log2.error("date parse exception, input: " + string + ", e...\n" + e);
        }

        return date;
    }

    /**
     * Parses an ISO date-time and returns it together with its offset in hours
     * @param string
     */
    public static DateOffset parseDateTimeParts(String string)
    {
        if (string == null || "".equals(string)) return null;
        
        Matcher mo = isoDateTimePattern.matcher(string);
        // matches() requires the whole string to fit the pattern, so trailing text rejects it.
        if (!mo.matches())
            return null;
        
        int year = Integer.parseInt(mo.group(1));
        // The Date constructor takes months from 0.
        int month = Integer.parseInt(mo.group(2)) - 1;
        int day = Integer.parseInt(mo.group(3));
        
        String sg = mo.group(5);
        int hour = 0, minute = 0, second = 0;
        if (sg != null && sg.length() != 0) {
        	hour = Integer.parseInt(sg);
        }
        
        sg = mo.group(6);
        if (sg != null && sg.length() != 0) {
        	minute = Integer.parseInt(sg);
        }

        sg = mo.group(8);
        if (sg != null && sg.length() != 0) {
        	second = Integer.parseInt(sg);
        }
        
        
        float offset = 0;
        
        // Group 11 carries its sign, so "-03" parses as -3; a 'Z' zone leaves it null and the
        // offset stays 0.
        if ((sg = mo.group(11)) != null)
        {
            int offsetHours = 0;
            try
            {
                if (sg.length() != 0) offsetHours = Integer.parseInt(sg);
            } catch (NumberFormatException e)
            {
                Log2.exception(e);
            }
            offset += offsetHours;
        }
        if ((sg = mo.group(13)) != null)
        {
            int offsetMinutes = 0;
            if (sg.length() != 0) offsetMinutes = Integer.parseInt(sg);
            // "-03:30" gives -3 - 30/60 = -3.5, and "+05:45" gives 5 + 45/60 = 5.75.
            offset += (offset > 0 ? offsetMinutes : -offsetMinutes) / 60f;
        }
        // The deprecated Date constructor reads these fields in the device zone and rolls
        // out-of-range values over, so month 13 becomes January of the next year. The parsed
        // offset is returned beside the Date, not applied to it.
        return new DateOffset(new Date(year - 1900, month, day, hour, minute, second), offset);
    }
    
    public static float parseOffsetHours(String offsetHours)
    {
        if (offsetHours == null)
            return Float.NaN;
        Matcher mo = offsetPattern.matcher(offsetHours);
        if (!mo.matches())
            return Float.NaN;
        else
        {
            // "-5:30" gives 5 + 30/60 = 5.5 and then -5.5; any seconds part is ignored.
            float offset = Integer.parseInt(mo.group(2));
            offset += Integer.parseInt(mo.group(3)) / 60f;
            if (mo.group(1) != null && mo.group(1).length() != 0)
            {
                offset = -offset;
            }
            return offset;
        }
    }
    
    /**
     * Clones the date
     */
    public static Date cloneDate(Date date)
    {
    	if (date == null) return null;
    	return (Date) date.clone();
    }
    
    /**
     * Returns the difference in local calendar days between two dates. Will return negative when <i>a</i> is before <i>b</i>
     */
    public static long differenceInDays(Date a, Date b){
    	// Counts local calendar-day boundaries, not 24-hour spans: a late-evening a and a
    	// next-morning b give -1 though only hours apart.
    	return floorDaysSinceEpoch(a) - floorDaysSinceEpoch(b);
    }
    /**
     * @return the number of local days since 'java epoch', or -1 for null
     */
    public static long floorDaysSinceEpoch(Date date){
    	if (date==null) return -1;
    	// Local-time millis, the instant shifted by the zone offset, counted in whole days.
    	return (long) Math.floor((date.getTime() - (date.getTimezoneOffset()*60*1000) ) / MS_PER_DAY);
    }
    public static long hoursSinceEpoch(Date date){
    	if (date==null) return 0;
    	return (long) Math.floor((date.getTime() - (date.getTimezoneOffset()*60*1000) ) / 3600000);
    }
    public static long minutesSinceEpoch(Date date){
    	return (long) Math.floor((date.getTime() - (date.getTimezoneOffset()*60*1000) ) / 60000);
    }
    
    public static Boolean isWeekend(Date date){
    	// Date.getDay gives 0 for Sunday and 6 for Saturday.
    	int dayOfWeek = date.getDay();
    	return dayOfWeek==6 || dayOfWeek==0;
    }

	public static void normalizeTimezone(Date date)
	{
		// The date is moved in place to the instant of its local midnight, not only re-zoned.
		date.setTime(toLocalMillis(date));
	}

	public static long toLocalMillis(Date date)
	{
		return alignToDay(date.getTimezoneOffset(), date.getTime());
	}
	
	public static long alignToDay(long timezoneOffsetMinutes, long referenceMillis)
	{
		final long MS_IN_MINUTE = 60 * 1000;
		final long MS_IN_DAY = MS_IN_MINUTE * 24 * 60;

		// Local millis: in a UTC+2 zone the offset is -120, so 2 hours are added.
		long millis = referenceMillis - (timezoneOffsetMinutes * MS_IN_MINUTE);
		// Drops the part past the last local midnight and adds the -120 minutes back, giving the
		// instant when that local day began.
		millis = (long) (MS_IN_MINUTE * timezoneOffsetMinutes + Math.floor(millis / MS_IN_DAY) * MS_IN_DAY);
		return millis;
	}
	
	public static boolean isBetweenHours(float t, float t1, float t2)
	{
		// the range may wrap past midnight
		if (t1 > t2)
		{
			// A range such as 22 to 2 becomes 22 to 26, and hours before t1 move into the next
			// day: t = 1 becomes 25 and is inside, while t = 12 becomes 36 and is outside. Both
			// ends are excluded.
			t2 += 24;
			if (t < t1)
			{
				t += 24;
			}
		}
		return t > t1 && t < t2;
	}

	
	public static long daysBeforeMonth(int month, int year)
	{
		// approximate number of days in the year before the specified month
		long n = 0;
		if (month > 1) {
			n ++;
			if (month > 2) {
				n -= (year % 4 == 0) ? 1 : 2;		
				if (month > 3) {
					n ++;
					if (month > 5) {
						n ++;
						if (month > 7) {
						n ++;
						if (month > 8) {
							n ++;
							if (month > 10) {
								n ++;
							}
						}
					}
				}
			}
		}}
		
		// Month is 1-based: for March, n is 1 - 2 = -1 in a year not divisible by 4, plus 2 × 30,
		// giving 59.
		n+= (month-1) * 30;
		return n;
	}
	
    public static String formatGmtOffset(float offset) {
        int intOffset = (int)(offset);
        StringBuilder sb = new StringBuilder();
        sb.append("GMT");
        if (offset >= 0) {
            sb.append("+");
        }
        else {
            sb.append("-");
        }
        // Pads when |hours| < 10. For -0.5 the hours are 0, the sign is "-" and minutes are 30,
        // giving "GMT-0030".
        if (intOffset / 10 == 0) {
            sb.append("0");
        }
        sb.append(Math.abs(intOffset));

        // Minutes come from the fractional part, floored: 5.75 gives 45 and "GMT+0545".
        intOffset = (int)Math.floor(Math.abs(offset - intOffset) * 60);
        if (intOffset / 10 == 0) {
            sb.append("0");
        }
        sb.append(intOffset);

        return sb.toString();
    }
    
    public static TimeFormat getLocaleTimeFormat(Context context) {
		java.text.DateFormat localeTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
		// an evening sample shows "pm" only in 12-hour locales
		Date sample = new Date(1977, 11, 5, 20, 0, 0);
		String formatted = localeTimeFormat.format(sample).toLowerCase(Locale.getDefault());
		int p = formatted.indexOf("pm");
		// Any locale output without "pm" counts as 24-hour.
		boolean is24Hour = p==-1;
		// The pattern goes through TimeFormat.parse, so a 12-hour locale yields an hour pattern of
		// "h".
		String format = is24Hour ? "H:mm:ss" : TimeFormat.amPmTimePattern;
		return TimeFormat.parse(format);
    }
    
    @UiThread
    public static void setOffsetMinutes(int offsetMin) {
    	// Listeners are notified only on a real change, and on the calling thread.
    	if (offsetMinutes!=offsetMin) {
	    	offsetMinutes = offsetMin;
	    	offsetChangedEvent.dispatch((Event) null);
    	}
    }
    
    public static int getOffsetMinutes() {
    	return offsetMinutes;
    }

    public static void setOverrideDate(Date date) {
    	// Until this is reset to null, now() returns copies of this date; the event fires on every
    	// call, even when the value is unchanged.
    	overrideDate = date;
    	overrideEvent.dispatch((Event) null);
    }
}
