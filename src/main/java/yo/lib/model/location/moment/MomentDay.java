/*
 * Derives facts about one local day for the host model's moment and location: weekday, sun and
 * moon rise/set calculators, moon phase, forecast temperature range, season id and notable-date
 * checks. validate() clears every cached value, and when the truncated local day differs from
 * myDate it replaces myDate and dispatches onChange. The getters then compute their values from
 * myDate on first use and cache them. Listeners added by setEnabled(true) invalidate the day on
 * location or date change, which flags a day delta on the host. The season id is chosen from the
 * day's maximum temperature, the snow level and the location's season map.
 */
package yo.lib.model.location.moment;

import android.text.format.Time;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.riseset.Altitudes;
import rs.lib.riseset.RiseSetCalculator;
import rs.lib.riseset.RiseSetInfo;
import rs.lib.riseset.SunMoonCalculator;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.time.MomentWatcher;
import rs.lib.time.TimeValue;
import rs.lib.util.StringUtil;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.climate.SeasonMapItem;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.TemperaturePointRange;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.yodata.YoNumber;

public class MomentDay {
	/**
	 * Id for Halloween
	 */
	public static final int HALLOWEEN = 1;
	/**
	 * Id for Valentine's Day
	 */
	public static final int VALENTINE = 2;
	/**
	 * Id for April Fool's Day
	 */
	public static final int FOOL_DAY = 3;
	/**
	 * Id for Easter day
	 */
	public static final int EASTER = 4;

	private static final String DEFAULT_SEASON_ID = SeasonMap.SEASON_SUMMER;

	private Date myDate;
	private MomentWatcher myDateChangeMonitor;

	private String myDebugSeasonId;
	private MomentModel myHost;

	public Signal onChange;
	private double myMoonPhase;
	private RiseSetCalculator myMoonRiseSetTime;
	private RiseSetCalculator mySunHumanDarkTime;
	private RiseSetCalculator mySunRiseSetTime;
	private int myWeekDay;

	private EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			invalidate();
		}
	};
	private EventListener onDateChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			invalidate();
		}
	};

	private TemperaturePointRange myTemperatureRange = null;
	private boolean myIsTemperatureRangeValid = false;
	private String mySeasonId = null;
	private boolean myIsMoonGrowing = false;
	private boolean myIsValid=false;
	private boolean myIsEnabled;
	private Date myTempDate = new Date();

	public MomentDay(MomentModel model) {
		myHost = model;
		onChange = new Signal();
	}

	public void dispose () {
		setEnabled(false);
		// Stopping the watcher and clearing myDate means a later setEnabled(true) takes a fresh
		// snapshot of the day.
		if (myDateChangeMonitor != null) {
			myDateChangeMonitor.stop();
			myDateChangeMonitor = null;
			myDate = null;
		}

	}

	public void setEnabled(boolean b) {
		if (myIsEnabled == b) return;

		myIsEnabled = b;
		if(myDateChangeMonitor == null) {
			myDateChangeMonitor = new MomentWatcher(myHost.moment);
			myDate = myHost.moment.getLocalSnapshotTruncated();
		}
		if(!b) {
			myHost.location.onChange.remove(onLocationChange);
			myDateChangeMonitor.changeSignal.remove(onDateChange);
			return;
		}

		myHost.location.onChange.add(onLocationChange);
		myDateChangeMonitor.changeSignal.add(onDateChange);
	}

	// finds a forecast temperature range for the specified local date
	private TemperaturePointRange findTemperatureRange(Date localDate)  {
		if (getLocation() == null) {
			// this can happen if locations were switched
			// just skip
			Log2.log("MomentDay.findForecastTemperatureRange(), getLocation() is null, skipped");
			return null;
		}

		if (getLocation().getInfo() == null) {
			Log2.log("MomentDay.findForecastTemperatureRange(), getLocation().getInfo() is null, skipped, id="+ getLocation().getResolvedId());
			return null;
		}

		float timeZone = getLocation().getInfo().getTimeZone();
		Date gmtNow = DateUtils.now();
		ForecastWeather forecastWeather = getLocation().weather.forecast;
		List<WeatherPoint> forecastPoints = forecastWeather.forecastPoints;



		if (forecastPoints == null) {
			Log2.warning("MomentDay.findTemperatureRange(), date=" + localDate + ", locationId=" + getLocation().getResolvedId());
			return null;
		}

		// For today the range starts at the forecast point after the one that covers now, so hours
		// already past are left out; for any other day it starts at that day's local start,
		// converted to GMT.
		boolean sameDay = DateUtils.differenceInDays(DateUtils.nowPlusHours(timeZone), localDate) == 0;
		Date rangeStartDate;

		if (sameDay && forecastPoints.size() != 0)  {
			// Adding 1 moves from the point that covers now to the next one; a not-found result of
			// -1 becomes index 0.
			int nowPointIndex = forecastWeather.findForecastPointIndexForGmt(gmtNow) + 1;
			if (nowPointIndex >= forecastPoints.size()) {
				Log2.log("indexStart is out of bounds, indexStart="+ nowPointIndex +", forecastPoints.size()="+forecastPoints.size()+", gmtNow="+gmtNow);
				return null;
			}

			WeatherPoint nextPoint = forecastPoints.get(nowPointIndex);
			rangeStartDate = DateUtils.cloneDate(nextPoint.getStart());
		}
		else {
			rangeStartDate = DateUtils.cloneDate(localDate);
			DateUtils.addHoursNormalized(rangeStartDate, 0f);
			// Subtracting the zone offset in hours turns the local start of the range into GMT,
			// which is what the forecast search uses.
			DateUtils.subtractHours(rangeStartDate, timeZone);

		}

		// The forecast is used only if the range start, shifted back to local time, is no later
		// than the end of localDate's day. Example: offset 3 and a start of 21:00 GMT give 00:00
		// local the next day, which equals localDate plus 24 hours and still passes.
		boolean hasForecast = rangeStartDate.getTime() + (long)(timeZone * 3600000) <= localDate.getTime() + DateUtils.MS_PER_DAY;
		TemperaturePointRange resultRange = null;
		if(hasForecast) {

			Date rangeEndDate = DateUtils.cloneDate(localDate);
			// 23.983333 hours is 23:59, so the range ends one minute before the next local day.
			DateUtils.addHoursNormalized(rangeEndDate, 23.983333333333334f);
			DateUtils.subtractHours(rangeEndDate, timeZone);
			resultRange = findForecastTemperatureRangeGmtForGmtRange(rangeStartDate, rangeEndDate);
			if(resultRange != null) {
				// The search works in GMT, so the points it finds are shifted back to local time.
				resultRange.toLocalTime(timeZone);
			}
		}

		CurrentWeather currentWeather = getLocation().weather.current;
		// A current observation made on the same local day either seeds a zero-width range or
		// widens the forecast range, so the measured temperature is always inside it.
		if(currentWeather.have()) {
			Date localWeatherDate = DateUtils.addHours(DateUtils.cloneDate(currentWeather.getWeather().updateTime.value), timeZone);
			boolean isSameDay = DateUtils.differenceInDays(localWeatherDate, localDate) == 0;
			if(isSameDay) {
				float weatherTemperature = currentWeather.weather.temperature.getValue();
				if (resultRange == null) {
					TimeValue weatherValue = new TimeValue(localWeatherDate, weatherTemperature);
					resultRange = new TemperaturePointRange(weatherValue, weatherValue);
				}
				else {
					resultRange.expand2(localWeatherDate, weatherTemperature);
				}
			}
		}
		return resultRange;
	}

	@SuppressWarnings("unused")
	private TemperaturePointRange findForecastTemperatureRangeGmt(Date date) {
		float timeZone = getLocation().getInfo().getTimeZone();

		Date rangeStartDate = DateUtils.cloneDate(date);
		DateUtils.addHoursNormalized(rangeStartDate, 0f);
		DateUtils.subtractHours(rangeStartDate, timeZone);
		Date rangeEndDate = DateUtils.cloneDate(date);
		DateUtils.addHoursNormalized(rangeEndDate, 23);
		DateUtils.subtractHours(rangeEndDate, timeZone);
		return findForecastTemperatureRangeGmtForGmtRange(rangeStartDate, rangeEndDate);
	}

	// finds forecast temperature range for the specified GMT range
	public TemperaturePointRange findForecastTemperatureRangeGmtForGmtRange(Date gmtStart, Date gmtEnd) {
		TemperaturePointRange range = new TemperaturePointRange(null, null);
		ForecastWeather forecastWeather = getLocation().weather.forecast;
		List<WeatherPoint> forecastPoints = forecastWeather.forecastPoints;
		int startIndex = forecastWeather.findForecastPointIndexForGmt(gmtStart);
		int endIndex = forecastWeather.findForecastPointIndexForGmt(gmtEnd);
		Date date;
		float temperature;
		WeatherPoint point;

		// When both ends fall outside the forecast there is no data; when only one end is missing,
		// the loop runs from the first point or up to the last one.
		if (startIndex == -1 && endIndex == -1) {
			return null;
		}
		if (startIndex == -1) {
			startIndex = 0;
		} else {
			// A found start adds the temperature interpolated at gmtStart itself, and the loop
			// then begins at the following point; if there is none, the range holds only that
			// value.
			point = forecastPoints.get(startIndex);
			date = gmtStart;
			temperature = findForecastTemperatureAt(date, point);
			range.expand2(date, temperature);

			startIndex++;
			if (startIndex == forecastPoints.size()) return range;

		}
		if (endIndex == -1) {
			endIndex = forecastPoints.size() - 1;
		} else {
			// A found end adds the temperature interpolated at gmtEnd, and the loop still includes
			// endIndex's own start point.
			point = forecastPoints.get(endIndex);
			date = gmtEnd;
			temperature = findForecastTemperatureAt(date, point);
			range.expand2(date, temperature);
		}
		int i = startIndex;
		WeatherPoint temperatureWeatherPoint;
		while (i <= endIndex) {
			point = forecastPoints.get(i);
			temperatureWeatherPoint = point;
			date = point.getStart();
			temperature = temperatureWeatherPoint.getWeather().temperature.getValue();
			// Each start date is cloned before expand2, so the range holds no Date objects shared
			// with the forecast points.
			range.expand2(DateUtils.cloneDate(date), temperature);
			i++;
		}
		// Returns null when the calls to expand2 left either end unset.
		if (range.min == null || range.max == null) {
			Log2.warning("range.min or range.max is null, range=" + range);
			return null;
		}

		// These final clones also detach the result from gmtStart or gmtEnd, which may have been
		// passed to expand2 directly.
		range.min.date = DateUtils.cloneDate(range.min.date);
		range.max.date = DateUtils.cloneDate(range.max.date);
		return range;
	}

	// returns interpolated temperature
	private float findForecastTemperatureAt(Date date, WeatherPoint point) {
		if (point == null) return Float.NaN;

		WeatherPoint nextPoint = point.getNext();
		if (nextPoint == null) return point.getWeather().temperature.getValue();

		Date startDate = point.getStart();
		Date endDate = nextPoint.getStart();
		// Gives the position of date between this point's start and the next point's start.
		// Example: starts at 12:00 and 15:00 with date 13:00 give 1/3, so temperatures 6 and 9
		// interpolate to 7.
		float fraction = (float)(date.getTime() - startDate.getTime()) / (endDate.getTime() - startDate.getTime());
		return interpolateNumber(point.getWeather().temperature, nextPoint.getWeather().temperature, fraction);
	}

	private float interpolateNumber(YoNumber n1, YoNumber n2, float fraction) {
		float v1 = n1.getValue();
		float v2 = n2.getValue();
		float result;
		
		// A NaN on either side makes the result NaN.
		if (Float.isNaN(v1) || Float.isNaN(v2)) {
			result = Float.NaN;
		} else {
			result = v1 + (v2 - v1) * fraction;
		}
		return result;
	}
	
	private String findSeasonId(Date date, float temperature) {

		Location location = myHost.location;

		LocationInfo info = location.getInfo();
		if (info == null) {
			return DEFAULT_SEASON_ID;
		}
		// A season set on the location takes priority over the season map.
		String seasonId = location.getSeasonId();
		if(seasonId != null) {
			return seasonId;
		}
		SeasonMap map = info.getSeasonMap();
		List<SeasonMapItem> seasonSequence = map.getSequence();
		int count = seasonSequence.size();
		String result;
		if (count == 0) {
			result = SeasonMap.SEASON_SUMMER;
			Log2.error(new RuntimeException("seq.size()=0, seasonMap=" + map));
			return result;
		}
		
		// The map gives the base season; a map with a single season skips the weather checks.
		int i = map.findSeasonIndex(date);
		result = seasonSequence.get(i).seasonId;
		if (count == 1) return result;
		// Snow on the ground forces winter. A winter with a snow level of zero, or with a maximum
		// temperature of at least 5, is replaced by the season the map finds closest to the date.
		// Otherwise a maximum of -5 or lower forces winter. A NaN level or temperature fails every
		// comparison. Example: the map says winter, level is NaN and the maximum is 7, so the
		// closest season is used.
		float level = findDateSnowLevel(date);
		if (level > 0) {
			result = SeasonMap.SEASON_WINTER;
		} else if (SeasonMap.SEASON_WINTER.equals(result) && (level == 0 || (temperature >= 5))) {
			result = map.findClosestSeasonToDate(i, date).seasonId;
		} else if (temperature <= -5) {
			result = SeasonMap.SEASON_WINTER;
		}

		return result;
	}

	private float findDateSnowLevel(Date date) {
		float timeZone = getLocation().getInfo().getTimeZone();
		Calendar calendar = Calendar.getInstance();
		if (!Float.isNaN(timeZone)) {
			// Offsets are in hours, while the zone lookup takes milliseconds; for example 5.5
			// becomes 19800000, and the first matching zone ID is used.
			String[] ids = TimeZone.getAvailableIDs((int)(timeZone * 3600000));
			if (ids != null && ids.length > 0) {
				calendar.setTimeZone(TimeZone.getTimeZone(ids[0]));
			}
		}

		Date now = Float.isNaN(timeZone) ? calendar.getTime() : DateUtils.nowPlusHours(timeZone);
		
		CurrentWeather weather = getLocation().weather.current;
		// The snow level is known only when current weather exists and date is the location's
		// current day; otherwise NaN is returned.
		if (!weather.have() || DateUtils.compareDays(now, date, false) != 0) return Float.NaN;
		
		return weather.getWeather().sky.precipitation.snow.level;
	}

	public void invalidate() {
		// Only a valid state flags a delta, so repeated invalidations flag it once per apply;
		// before the first apply nothing is flagged.
		if(!myIsValid) return;
		myIsValid = false;
		myHost.requestDelta().day = true;
	}

	public void apply() {
		if(myIsValid) return;
		validate();
		myIsValid = true;
	}

	private void validate() {
		// Clears all caches so that each getter recomputes on its next call from the current
		// myDate.
		myIsTemperatureRangeValid = false;
		mySeasonId = null;
		mySunRiseSetTime = null;
		mySunHumanDarkTime = null;
		myMoonRiseSetTime = null;
		myMoonPhase = Double.NaN;
		LocationInfo info = getLocation().getInfo();
		// Without location info the caches stay cleared, and myDate and the weekday keep their
		// previous values.
		if(info == null) return;

		Date today = getMoment().getLocalSnapshotTruncated();
		boolean isDateChanged = false;
		// Only a change of day replaces myDate and fires onChange; a change within the same day
		// only clears the caches.
		if(DateUtils.differenceInDays(myDate, today) != 0) {
			isDateChanged = true;
			myDate = today;
			
		}

		Time time = new Time();
		time.set(myDate.getTime());

		myWeekDay = time.weekDay;

		if(isDateChanged) onChange.dispatch(null);

	}

	public RiseSetCalculator getSunRiseSetTime() {
		LocationInfo info = getLocation().getInfo();
		if(info == null) return null;
		if(mySunRiseSetTime == null) {
			float timeZone = getLocation().getInfo().getTimeZone();
			// myDate is the local day start, and subtracting the zone offset gives the GMT instant
			// the calculator takes; the other two rise/set getters do the same.
			Date rsDate = DateUtils.subtractHours((Date) myDate.clone(), timeZone);
			mySunRiseSetTime = new RiseSetCalculator(info.getEarthPosition(), rsDate, info.getTimeZone(), Altitudes.SUN_RISE_SET);
		}
		return mySunRiseSetTime;
	}

	public RiseSetCalculator getSunHumanDarkTime() {
		LocationInfo info = getLocation().getInfo();
		if(info == null) return null;

		if(mySunHumanDarkTime == null) {
			float timeZone = info.getTimeZone();
			Date rsDate = DateUtils.subtractHours(DateUtils.cloneDate(myDate), timeZone);
			mySunHumanDarkTime = new RiseSetCalculator(info.getEarthPosition(), rsDate, info.getTimeZone(), Altitudes.HUMAN_DARK);
		}
		return mySunHumanDarkTime;
	}

	public RiseSetCalculator getMoonRiseSetTime() {
		LocationInfo info = getLocation().getInfo();
		if (info == null) return null;
		if(myMoonRiseSetTime == null) {
			Date rsDate = DateUtils.subtractHours(DateUtils.cloneDate(myDate), info.getTimeZone());
			myMoonRiseSetTime = new RiseSetCalculator(info.getEarthPosition(), rsDate, info.getTimeZone(), Altitudes.MOON_RISE_SET);
		}
		return myMoonRiseSetTime;
	}

	// Moon phase
	public double getMoonPhase() {
		if(Double.isNaN(myMoonPhase)) {
			updateMoonPhase();
		}
		return myMoonPhase;
	}

	public boolean isMoonGrowing() {
		// A NaN phase marks the moon cache as empty; without location info it stays NaN, so every
		// call tries again.
		if(Double.isNaN(myMoonPhase)) updateMoonPhase();
		return myIsMoonGrowing;
	}

	private void updateMoonPhase() {
		LocationInfo info = getLocation().getInfo();
		if (info == null) return;

		// we go from midnight
		Date moonDate = (Date) myDate.clone();
		moonDate.setHours(0);
		moonDate.setMinutes(0);
		moonDate.setSeconds(0);
		// Local midnight is converted to GMT. The location's shared calculator is reused, so its
		// date is overwritten here.
		Date moonGmt = DateUtils.subtractHours(moonDate, info.getTimeZone());

		SunMoonCalculator smp = getLocation().requestSunMoonStateComputer();
		smp.setDate(moonGmt);
		RiseSetInfo state = smp.getRiseSetInfo(info.getEarthPosition());
		myMoonPhase = state.visibleFraction;
		myIsMoonGrowing = state.isGrowing;
	}

	public TemperaturePointRange getTemperatureRange() {
		// The flag is set before the search, so a null result is also cached and not retried until
		// validate runs.
		if (!myIsTemperatureRangeValid) {
			myIsTemperatureRangeValid = true;
			myTemperatureRange = findTemperatureRange(myDate);
		}
		return myTemperatureRange;
	}

	public String getSeasonId() {
		
		if (myDebugSeasonId != null) return myDebugSeasonId;
		if (mySeasonId == null) {
			TemperaturePointRange temperatureRange = getTemperatureRange();
			// The season uses the day's maximum temperature, or NaN when there is no range, in
			// which case only the snow level and the map decide.
			float maxTemp = temperatureRange != null ? temperatureRange.max.value : Float.NaN;
			mySeasonId = findSeasonId(myDate, maxTemp);
		}
		return mySeasonId;
	}

	private Moment getMoment() {
		return myHost.moment;
	}

	private Location getLocation() {
		return myHost.location;
	}

	public void setDebugSeasonId(String value) {
		// The comparison is by reference; any other value invalidates the day, although
		// getSeasonId returns the debug id directly.
		if(myDebugSeasonId == value) return;
		myDebugSeasonId = value;
		invalidate();
	}

	// weekDay follows android.text.format.Time: 0 is Sunday, 6 is Saturday
	public boolean isWeekend() {
		return myWeekDay == 6 || myWeekDay == 0;
	}

	public Date getDate() {
		return myDate;
	}

	public int getWeekDay() {
		return myWeekDay;
	}

	public boolean isNotableDate(int notableDateId) {
		boolean result = true;
		// Date months are zero-based, so 1 is February, 3 is April, 9 is October and 10 is
		// November; getDate is the day of the month.
		int date = myDate.getDate();
		int month = myDate.getMonth();
		switch(notableDateId){
			case FOOL_DAY:
				result = month == 3 && date == 1;
				break;
			case HALLOWEEN:
				result = (month == 9 && date == 31) || (month == 10 && date == 1);
				break;
			case VALENTINE:
				result = month == 1 && date >= 12 && date <= 14;
				break;
			case EASTER:
				// The Easter window is Easter day and the three days before it, compared as whole
				// days since the epoch; myTempDate is a reused scratch Date.
				long now = DateUtils.floorDaysSinceEpoch(myDate);
				myTempDate.setYear(myDate.getYear());
				findEasterDate(myTempDate);
				long easter = DateUtils.floorDaysSinceEpoch(myTempDate);
				result = now <= easter && now >= easter - 3;
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	private Date findEasterDate(Date date) {
		// The year is taken from myDate, not from the argument. The day of the month comes from a
		// per-year table that has other values for CIS locations, and unlisted years fall back to
		// day 16.
		int year = myDate.getYear() + 1900;
		boolean isWestern = !myHost.location.getInfo().isCis();
		// Setting day 1 before the month keeps setMonth from rolling over; for example the 31st
		// cannot become April 31 and spill into May.
		date.setDate(1);
		date.setMonth(3);
		switch (year) {
			case 2017: date.setDate(16); break;
			case 2018: date.setDate(isWestern ? 1 : 8); break;
			case 2019: date.setDate(isWestern ? 21 : 28); break;
			case 2020: date.setDate(isWestern ? 12 : 19); break;
			default: date.setDate(16); break;
		}
		return date;
	}

	public String toString() {
		StringBuilder b = new StringBuilder();
		// Building the string runs the lazy computations for the temperature range, the season and
		// the rise/set calculators.
		b.append("temperature range  " + getTemperatureRange());
		b.append("\nseasonId=" + getSeasonId());
		if(getSunRiseSetTime() != null) b.append("\nSun...\n").append(StringUtil.indent(getSunRiseSetTime().toString()));
		if(getMoonRiseSetTime() != null) b.append("\nMoon...\n").append(StringUtil.indent(getMoonRiseSetTime().toString()));
		return b.toString();
	}
}
