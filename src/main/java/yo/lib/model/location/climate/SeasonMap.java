/*
 * Holds a yearly calendar of seasons, parsed from text such as "01.01:summer/05.01:spring" or from
 * a single bare season id. It answers which season covers a date and which neighbouring season
 * boundary is nearest to a date. parse builds the ordered mySequence of SeasonMapItem.
 * findSeasonIndex wraps findSeasonIndexImpl in a small cache. findClosestSeasonToDate and
 * findSeasonIndexForId read the same sequence. Constructing with null text leaves the sequence
 * null until parse is called.
 */
package yo.lib.model.location.climate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import rs.lib.Log2;
import rs.lib.ValueCache;
import rs.lib.time.DateUtils;

public class SeasonMap {

	public static ArrayList<String> SEASONS = new ArrayList<String>();
	public static HashMap<String, String> SEASON_NAMES = new HashMap<String, String>();
	
	public static String SEASON_WINTER="winter";
	public static String SEASON_SPRING="spring";
	public static String SEASON_SUMMER="summer";
	public static String SEASON_AUTUMN="autumn";
	public static String SEASON_NAKED="naked";

	// statics
	static {
		SEASONS.add(SEASON_WINTER);
		SEASONS.add(SEASON_SPRING);
		SEASONS.add(SEASON_SUMMER);
		SEASONS.add(SEASON_AUTUMN);
		SEASONS.add(SEASON_NAKED);
		
		SEASON_NAMES.put(SEASON_WINTER, "Winter");
		SEASON_NAMES.put(SEASON_SPRING, "Spring");
		SEASON_NAMES.put(SEASON_SUMMER, "Summer");
		SEASON_NAMES.put(SEASON_AUTUMN, "Autumn");
		SEASON_NAMES.put(SEASON_NAKED, "Naked");
}
	
	// season map is a string in format
	// 01.01:summer/05.01:spring/01.10:autumn/01.12:winter
	// or a single season id without a date
	
	private ValueCache myDateToSeasonIndexCache;
	private List<SeasonMapItem> mySequence;
	private String myName;
	private String myText;

	public SeasonMap(String text)
	{
		if (text != null) parse(text);
		myText = text;
	}
	
	@SuppressWarnings("deprecation")
	public void parse(String text)
	{
		myText = text; 
		mySequence = new ArrayList<SeasonMapItem>();

		// A text with no "/" yields one item. Only in that case may the colon be missing, which
		// makes a dateless item that holds just the season id.
		String[] a = text.split("/");
		int itemIndex = 0;
		Date lastDate = null;
		
		for (int ai = 0; ai < a.length; ai++)
		{
			String titem = a[ai];
			int indColumn = titem.indexOf(":");
			if (indColumn == -1)
			{
				if (a.length == 1) indColumn = 0;
				else { Log2.error("format error, column is missing, titem  " + titem); continue; }
			}
			
			// An index of 0 also covers text that starts with ":". That text is then treated as a
			// bare id and fails the season id check.
			String tdate = indColumn != 0 ? titem.substring(0, indColumn) : null;
			String seasonId = indColumn != 0 ?  titem.substring(indColumn + 1) : titem;

			if (!isValidSeasonId(seasonId))
			{
				Log2.error("seasonId is invalid, value: " + seasonId);
				continue;
			}
			
			if (tdate == null)
			{
				SeasonMapItem item = new SeasonMapItem(null, seasonId);
				mySequence.add(item);
				continue;
			}
			
			int indDot = tdate.indexOf(".");
			if (indDot == -1)
			{
				Log2.error("format error, dot is missing, tdate  " + tdate);
				continue;
			}

			int month;
			int day;
			try 
			{
				month = Integer.valueOf(tdate.substring(0, indDot));
				day = Integer.valueOf(tdate.substring(indDot + 1));
			}
			catch (NumberFormatException nfe)
			{
				Log2.error("date format error, tdate  " + tdate); 
				continue;
			}
			
			// Every boundary is placed in the fixed year 2013. The local timezone offset and two
			// extra hours are added to the reference time. Only the month and day are read back
			// later, by findClosestSeasonToDate and by formatDate.
			Date date = new Date();
			date.setTime(DateUtils.referenceMillis + (DateUtils.daysBeforeMonth(month, 2013) + day - 1) * 24*60*60*1000L + 
					date.getTimezoneOffset()*60*1000L + 2*60*60*1000L);
			SeasonMapItem item = new SeasonMapItem(date, seasonId);
			
			// Items normally append in text order. When differenceInDays(lastDate, date) is zero
			// or positive, the insertion index steps back by one, so the new item goes in front of
			// the item added just before it.
			if (lastDate != null)
			{
				long diffInDays = DateUtils.differenceInDays(lastDate, date);
				if (diffInDays >= 0) 
					itemIndex--;
			}
			
			mySequence.add(itemIndex, item);
			lastDate = date;
			itemIndex++;
		}
	}

	/**
	 * Results are cached by the date's ISO string, and NaN marks a miss. The oldest entry is
	 * evicted once more than two are held. An empty sequence gives NaN, so it is never cached, and
	 * (int) NaN returns 0.
	 */
	public int findSeasonIndex(Date date) {
		int thisSeasonIndex;
		ValueCache cache = myDateToSeasonIndexCache;
		
		if (cache == null)
			cache = myDateToSeasonIndexCache = new ValueCache(2);
		
		String key = DateUtils.formatIsoDateTimeZone(date, Float.NaN);
		Object cached = cache.get(key);
		float value = cached != null && cached instanceof Float ? (Float)cached : Float.NaN;
		if (Float.isNaN(value)) {
			value = findSeasonIndexImpl(date);
			if (cache.size() > 2)
				cache.removeOldest();
			cache.put(key, value);
		}
		thisSeasonIndex = (int)value;
		return thisSeasonIndex;
	}
	
	private float findSeasonIndexImpl(Date date) {
		List<SeasonMapItem> sequence = mySequence;
		
		if (sequence.size() == 0)
		{
			Log2.error("SeasonMap.findSeasonIndex(), " + "season sequence is empty");
			return Float.NaN;
		}
	
		// The loop stops at the first item for which compareDays is negative and takes the item
		// before it, wrapping around. With 4 items, a stop at i=0 gives (0-1+4)%4 = 3. If no item
		// stops the loop, the result is the last index.
		int thisSeasonIndex = -1;
		for (int i = 0; i < sequence.size(); i++)
		{
			if (DateUtils.compareDays(date, sequence.get(i).date, false) < 0){
				thisSeasonIndex = (i - 1 + sequence.size()) % sequence.size();
				break;
			}
		}
		if (thisSeasonIndex == -1){
			thisSeasonIndex = sequence.size() - 1;
		}
		return thisSeasonIndex;
	}

	/**
	 * Compares with equals and returns the first match, or -1 when the id is absent.
	 */
	public int findSeasonIndexForId(String seasonId)
	{
		List<SeasonMapItem> sequence = mySequence;
		for (int i = 0; i < sequence.size(); i++)
		{
			if (sequence.get(i).seasonId.equals(seasonId)) 
				return i;
		}
		return -1;
	}

	/**
	 * Returns a copy of the season before or after seasonIndex, whichever boundary's month and day
	 * lies fewer days from the date. Ties go to the next season. A one-item sequence returns that
	 * item, so seasonIndex must be 0. A two-item sequence always returns the previous item. The
	 * copies share their Date with the sequence.
	 */
	@SuppressWarnings("deprecation")
	public SeasonMapItem findClosestSeasonToDate(int seasonIndex, Date date)
	{
		List<SeasonMapItem> sequence = getSequence();
		if (sequence == null)
		{
			Log2.error("season sequence is missing");
			return null;
		}
		if (sequence.size() == 0)
		{
			Log2.error("season sequence is empty");
			return null;
		}
		
		if (sequence.size() == 1)
		{
			return new SeasonMapItem(sequence.get(seasonIndex));
		}
		
		int prevSeasonIndex = (seasonIndex - 1 + sequence.size()) % sequence.size();
		SeasonMapItem prevSeason = new SeasonMapItem(sequence.get(prevSeasonIndex));
		
		if (sequence.size() == 2)
		{
			return prevSeason;
		}

		int nextSeasonIndex = (seasonIndex + 1) % sequence.size();
		SeasonMapItem nextSeason = new SeasonMapItem(sequence.get(nextSeasonIndex));
		
		long prevDelta;

		// Moves the date onto the previous boundary's month and day. If that lands after the date,
		// it steps back one year, so prevDelta counts the days since that boundary.
		Date croppedDate = DateUtils.cloneDate(date);
		croppedDate.setDate(prevSeason.date.getDate());
		croppedDate.setMonth(prevSeason.date.getMonth());
		prevDelta = DateUtils.differenceInDays(date, croppedDate);
		if (prevDelta < 0)
		{
			croppedDate.setYear(croppedDate.getYear() - 1);
			prevDelta = DateUtils.differenceInDays(date, croppedDate);
		}
		if (prevDelta < 0 || prevDelta > 366)
			Log2.error("unexpected prevDelta value, prevDelta=" + prevDelta);

		long nextDelta;

		// Reuses croppedDate, which may already have been moved back a year. A negative result
		// steps it forward one year, so nextDelta counts the days until the next boundary.
		croppedDate.setMonth(nextSeason.date.getMonth());
		croppedDate.setDate(nextSeason.date.getDate());
		nextDelta = DateUtils.differenceInDays(croppedDate, date);
		if (nextDelta < 0)
		{
			croppedDate.setYear(croppedDate.getYear() + 1);
			nextDelta = DateUtils.differenceInDays(croppedDate, date);
		}
		if (nextDelta < 0 || nextDelta > 366)
			Log2.error("unexpected nextDelta value, nextDelta=" + nextDelta);

		return prevDelta < nextDelta ? prevSeason : nextSeason;
	}

	/**
	 * Builds a new map by parsing the stored text again. The name is not copied.
	 */
	@Override
	public SeasonMap clone() {
		return new SeasonMap(myText);
	}

	public String getText() {
		return myText;
	}

	public List<SeasonMapItem> getSequence() {
		return mySequence;
	}

	public String getName() {
		return myName;
	}

	public void setName(String name) {
		this.myName = name;
	}

	public static Boolean isValidSeasonId(String seasonId) {
		return SEASONS.contains(seasonId);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (myName != null) 
			sb.append(myName).append(", ");
		for (SeasonMapItem item: mySequence){
			if (sb.length() != 0) 
				sb.append("/");
			sb.append(item.toString());
		}
		return sb.toString();
	}
}
