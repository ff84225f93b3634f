package rs.lib.time;

import java.util.Date;

import rs.lib.Log2;

public class TimeFormat {
	public static String amPmTimePattern = "h:mm:ss";

    public static String twentyFourHourPattern = "H:mm:ss";
	
	public String hourPattern = "HH";
	public String minutePattern = "mm";
	public String secondPattern = "ss";
	public String separator = ":";

	/**
	 * The hour followed by ":00" in 24-hour mode, otherwise followed by the am/pm field.
	 */
	public String formatTime(Date date)
	{
		String s = formatHourField(date, false);
		if (isTwentyFourHour())
			s += ":00";
		else {
			String ss = formatAmPmField(date, false);
			if (!"".equals(ss))
				s += " ";
			
			s += ss;
		}
		
		return s;
	}

	/**
	 * Hours and minutes, as formatClock.
	 */
	public String formatTime(Date date, boolean includeSeconds, boolean includeAmPm)
	{
		return formatClock(date, includeSeconds, includeAmPm);
	}

	/**
	 * The hour field only.
	 */
	public String formatHour(Date date)
	{
		return formatHourField(date, false);
	}
	/**
	 * The hour field, padded to two digits for "HH" and "hh".
	 * @param date
	 * @param max if true, formats the last hour (23, or 12 in 12-hour mode) instead of the date's hour
	 */
	public String formatHourField(Date date, boolean max)
	{
		// Local wall-clock hour: getTimezoneOffset() is minutes behind UTC, so subtracting it
		// converts UTC millis to local. For example, UTC+2 gives an offset of -120, which adds
		// 7,200,000 ms.
		int hours = (int) (((date.getTime() - ((date.getTimezoneOffset() * 60000))) / 3600000)%24);
		String s = "";
		if (isTwentyFourHour())
		{
			if (max)
			{
				hours = 23;				
			}
			
			s += "" + hours;
			if ("HH".equals(hourPattern))
			{
				s = "" + DateUtils.padTwoDigits(hours);
			}
		}
		else
		{
			if (max)
			{
				hours = 12;
			}
			
			// a 12-hour clock shows 12 instead of 0
			hours = hours % 12;
			
			if (hours == 0)
				hours = 12;

			s += "" + hours;
			if ("hh".equals(hourPattern))
			{
				s = "" + DateUtils.padTwoDigits(hours);
			}
		}
		return s;		
	}

	/**
	 * 00, 01, 02, 03, 04 or 0, 1, 2, 3, 4 
	 */
	private String formatMinute(Date date, boolean max)
	{
		// Same local shift as the hour field; the minute is taken modulo 60 of whole local
		// minutes.
		int minutes = (int) (((date.getTime() - ((date.getTimezoneOffset() * 60000))) / 60000)%60);

		if (max) 
			minutes = 58;
		
		String s = "";
		s += minutes;
		if ("mm".equals(minutePattern))
		{
			s = DateUtils.padTwoDigits(minutes);
		}
		return s;
	}
	
	/**
	 * Hours and minutes, optionally followed by the seconds and the am/pm field.
	 */
	public String formatClock(Date date, boolean includeSeconds, boolean includeAmPm)
	{
		return formatClockDetailed(date, includeSeconds, includeAmPm, false);
	}
	
	/**
	 * Returns null when the minute pattern is neither "m" nor "mm".
	 * @param max if true, formats the last hour with 58 minutes and 58 seconds instead of the date's time
	 */
	public String formatClockDetailed(Date date, boolean includeSeconds, boolean includeAmPm, boolean max)
	{
		String s = formatHourField(date, max);
		s += separator;

		if (minutePattern.equals("mm") || minutePattern.equals("m"))
		{
			s += formatMinute(date, max);
			
			if (includeSeconds)
			{
				if ("s".equals(secondPattern) || "ss".equals(secondPattern))
				{
					s += separator;
					// The seconds are taken from raw UTC millis with no time zone shift.
					// Whole-minute offsets leave the second unchanged, but a sub-minute offset
					// would not.
					int seconds = (int) (date.getTime() / 1000) % 60;
					if (max)
						seconds = 58;
					
					String ss = "" + seconds;
					if ("ss".equals(secondPattern))
					{
						ss = "" + DateUtils.padTwoDigits(seconds);
					}
					s += ss;
				}
			}
				
			if (includeAmPm) {
				String ampm = formatAmPmField(date, max);
				if (ampm!=null) {
					s += " " + ampm;
				}
			}
			
			return s;
		}

		return null;
	}

	public String formatAmPm(Date date)
	{
		return formatAmPmField(date, false);
	}
	/**
	 * "am" before noon and "pm" after in 12-hour mode, an empty string in 24-hour mode.
	 * @param date
	 * @param max if true, always "am" in 12-hour mode
	 */
	public String formatAmPmField(Date date, boolean max)
	{
		String s = "";

		if (!isTwentyFourHour())
		{
			int hours = (int) (((date.getTime() - ((date.getTimezoneOffset() * 60000))) / 3600000)%24);
			if (hours<12)
				s = "am";
			else
				s = "pm";
			
			if (max)
			{
				s = "am";				
			}
		}
		
		return s;
	}

	public static TimeFormat parse(String string)
	{
		return parseFast(string);
	}
	
	private static TimeFormat parseFast(String string)
	{
		final char LOW_H = 'h';
		final char LOW_M = 'm';
		final char LOW_S = 's';
		
		TimeFormat result = new TimeFormat();
		if (string==null) {
			Log2.error("TimeFormat.parseFast(), string missing");
			return result;
		}

		// Only the second minute and second letters are read with a length check. A pattern that
		// ends right after the hour or a separator throws StringIndexOutOfBoundsException instead
		// of returning null.
		int length = string.length();
		
		// skip up to five characters until the hour
		
		int timeAt = 0;
		// The first character is always read, so an empty string throws here.
		char c = string.charAt(timeAt++);
		// Checks at most six characters (the first plus five more) for an 'h' or 'H'; the case of
		// the found letter is kept in hourPattern.
		for (int i = 0; i<5; i++)
		{
			if ((Character.toLowerCase(c) == LOW_H)) break;
			c = string.charAt(timeAt++);
		}

		if (Character.toLowerCase(c) != LOW_H) return null;
		
		String hourField = Character.toString(c);
		
		c = string.charAt(timeAt++);
		if ((Character.toLowerCase(c) == LOW_H)) {
			hourField += c;
			c = string.charAt(timeAt++);
		}
		
		result.hourPattern = hourField;

		// Whatever single character follows the hour letters becomes the separator, even a letter.
		String separator = Character.toString(c);
		result.separator = separator;

		c = string.charAt(timeAt++);

		if (Character.toLowerCase(c) != LOW_M) return null;
			
		String minuteField = Character.toString(c);
		// If this character is not a second 'm', it has still been consumed. The end check and the
		// next separator read count from after it.
		if (timeAt < length) {
			c = string.charAt(timeAt++);
			if ((Character.toLowerCase(c) == LOW_M)) {
				minuteField += c;
			}
		}
	
		result.minutePattern = minuteField;
		
		if ((timeAt == length)) return result;
		
		String nextSeparator = Character.toString(string.charAt(timeAt++));
		// A different character after the minutes ends parsing with the default secondPattern
		// "ss".
		if (!nextSeparator.equals(separator)) return result; // hour + minute only
						
		c = string.charAt(timeAt++);

		if (Character.toLowerCase(c) != LOW_S) return null;
			
		String secondField = Character.toString(c);
		if (timeAt < length) {
			c = string.charAt(timeAt++);
			if ((Character.toLowerCase(c) == LOW_S)) {
				secondField += c;
			}
		}

		result.secondPattern = secondField;
					
		return result;
	}
	
	public boolean is24Hour()
	{
		return isTwentyFourHour();
	}

	public String format(Date date, boolean includeSeconds, boolean includeAmPm)
	{
		return formatClock(date, includeSeconds, includeAmPm);
	}

	public boolean isTwentyFourHour()
	{
		return "H".equals(hourPattern) || "HH".equals(hourPattern);
	}
}
