/*
 * Models one cafe: its opening hours, the chairs and tables people sit at, and the expected and
 * current crowding. It listens to the stage model. A day change re-copies the hours into the
 * linked room, and any change re-evaluates whether the cafe is open, dispatching onOpenChange only
 * when that flips. attach() hides vases for the season or at random, and detach() frees every
 * chair. randomiseChair, findDensity and findExpectedDensity let callers choose seats and compare
 * actual occupancy with a per-weekday hourly target.
 */
package yo.lib.town.cafe;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.Range;
import rs.lib.Interpolator;
import rs.lib.InterpolationPoint;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.event.ValueEvent;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.time.DateUtils;
import rs.lib.util.CoreUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.Precipitation;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.town.house.Room;
import yo.lib.town.street.StreetLife;

public class Cafe {
	/**
	 * Points map an hour of the day to a target density between 0 and 1, used by
	 * findCurrentExpectedDensity.
	 */
	private static final Interpolator ourWorkdaysDensityInterpolator = new Interpolator(new InterpolationPoint[]{
		new InterpolationPoint(0, 0),
		new InterpolationPoint(7, 0),
		new InterpolationPoint(8, 0.2f),
		new InterpolationPoint(12, 0.2f),
		new InterpolationPoint(13, 0.7f),
		new InterpolationPoint(15, 0.7f),
		new InterpolationPoint(16, 0.2f),
		new InterpolationPoint(18, 0.5f),
		new InterpolationPoint(20, 0.7f),
		new InterpolationPoint(23, 0.2f)
	});
	
	private static final Interpolator ourFridayDensityInterpolator = new Interpolator(new InterpolationPoint[]{
		new InterpolationPoint(2, 0),
		new InterpolationPoint(8, 0.2f),
		new InterpolationPoint(12, 0.2f),
		new InterpolationPoint(13, 0.7f),
		new InterpolationPoint(15, 0.7f),
		new InterpolationPoint(16, 0.2f),
		new InterpolationPoint(17, 0.2f),
		new InterpolationPoint(18, 0.7f),
		new InterpolationPoint(20, 1),
		new InterpolationPoint(22, 1),
		new InterpolationPoint(23, 0.5f)
	});
	
	private static final Interpolator ourSaturdayDensityInterpolator = new Interpolator(new InterpolationPoint[]{
		new InterpolationPoint(2, 0),
		new InterpolationPoint(7, 0),
		new InterpolationPoint(8, 0.2f),
		new InterpolationPoint(12, 0.5f),
		new InterpolationPoint(18, 0.7f),
		new InterpolationPoint(20, 1),
		new InterpolationPoint(22, 1),
		new InterpolationPoint(23, 0.5f)
	});
	
	private static final Interpolator ourSundayDensityInterpolator = new Interpolator(new InterpolationPoint[]{
		new InterpolationPoint(0, 0),
		new InterpolationPoint(7, 0),
		new InterpolationPoint(8, 0.2f),
		new InterpolationPoint(12, 0.5f),
		new InterpolationPoint(18, 0.5f),
		new InterpolationPoint(20, 0.2f)
	});

	private StreetLife myStreetLife;

	private final EventListener onStageModelChange = new EventListener() {
		
		@Override
		public void onEvent (Event event) {
			
			
			YoStageModelDelta delta = (YoStageModelDelta)((ValueEvent)event).value;
			// Only a new day re-copies the hours into the room; the open state is re-checked on
			// every change.
			if (delta.day) updateOpenCloseTime();
			boolean open = checkOpen();
			if (myIsOpen != open) {
				myIsOpen = open;
				onOpenChange.dispatch(null);
			}
		}
	};
	public Signal onOpenChange = new Signal ();
	/**
	 * Two bounds, 30000 and 60000, not read within this class.
	 */
	public Range stayRange = new Range(30000, 60000);
	public String name = null; // mc name
	private Room myRoom = null;
	public float openTime = 9;
	/**
	 * Opening at 9 and closing at 1 spans midnight; DateUtils.isBetweenHours decides how the wrap
	 * is handled.
	 */
	public float closeTime = 1;
	private boolean myIsOpen = false;
	private ArrayList<CafeTable> myTables = new ArrayList<CafeTable>();
	private ArrayList<CafeChairLocation> myChairs = new ArrayList<CafeChairLocation>();

	public Cafe(StreetLife streetLife) {
		myStreetLife = streetLife;
		streetLife.getLandscape().getStageModel().onChange.add(onStageModelChange);
		// The street life's landscape and stage model must already exist, since checking the open
		// state reads the current hour.
		myIsOpen = checkOpen();
		
	}

	public void dispose () {
		// Stops listening before dropping streetLife; no other method works after this.
		myStreetLife.getLandscape().getStageModel().onChange.remove(onStageModelChange);
		myStreetLife = null;
	}

	public void attach() {
		DisplayObjectContainer contentsMc = myStreetLife.getContentContainer();
		// A set name selects a child container that holds this cafe's tables; otherwise the whole
		// content container is searched.
		if (name != null) contentsMc = (DisplayObjectContainer)contentsMc.getChildByName(name);
		
		// no vases winter or naked season
		boolean vasesPossible = false;
		String season = myStreetLife.getLandscape().getStageModel().getDay().getSeasonId();
		if (CoreUtil.equalsNullSafe(season, SeasonMap.SEASON_WINTER) || CoreUtil.equalsNullSafe(season, SeasonMap.SEASON_NAKED)) vasesPossible = false;
		else vasesPossible = true;
		
		// remove some random vases
		DisplayObjectContainer tableMc;
		DisplayObject mc;
		int size = myTables.size();
		for(int i = 0; i < size; i++) {
			// Each table's clip is looked up by the table's name and must contain a child named
			// "vase".
			tableMc = (DisplayObjectContainer)contentsMc.getChildByName(myTables.get(i).name);
			if (tableMc == null) Log2.error("tableMc is null");
			mc = tableMc.getChildByName("vase");
			// some vases are not used
			if (vasesPossible == false || Math.random() < 0.1) mc.setVisible(false);
		}
		
	}

	public void detach () {
		int size = myChairs.size();
		// Frees every chair, whether or not it holds a man.
		for(int i = 0; i < size; i++) myChairs.get(i).setBusy(false);
	}
	
	private void updateOpenCloseTime () {
		if (myRoom != null) updateRoomSleepWakeTime();
	}

	public void setRoom(Room room) {
		if (myRoom != room) {
			myRoom = room;
			updateRoomSleepWakeTime();
		}
	}

	private void updateRoomSleepWakeTime() {
		// The room sleeps at the cafe's closing hour and wakes at its opening hour.
		myRoom.sleepTime = closeTime;
		myRoom.wakeTime = openTime;
	}

	public void addTable(CafeTable table) {
		myTables.add(table);
	}

	public void addChair(CafeChairLocation location) {
		myChairs.add(location);
		// Chairs are also registered with the street life as locations, so they must be added
		// while streetLife is set.
		myStreetLife.addLocation(location);
	}
	
	/**
	 * @param freeOnly If true, pick a random chair that is not occupied.
	 * @return If freeOnly, then either a free chair or null if none found. Any random chair if freeOnly = false
	 */
	public CafeChairLocation randomiseChair(boolean freeOnly) {
		int i, r;
		int size;
		CafeChairLocation chair;
		
		if (freeOnly == false) {
			// Any chair, busy or not; the list must hold at least one.
			r = (int)(myChairs.size() * Math.random());
			chair = myChairs.get(r);
			return chair;
		}
		
		// find random free chair
		int busycount = findBusyCount();
		
		int freeCount = myChairs.size() - busycount;
		if (freeCount == 0) return null;
		
		// Picks the r-th free chair in list order. Example: for chairs [taken, free, taken, free],
		// freeCount is 2, and r = 1 skips index 1 and returns index 3.
		r = (int)(freeCount * Math.random());
		size = myChairs.size();
		for(i = 0; i < size; i++) {
			chair = myChairs.get(i);
			if (chair.man == null) {
				if (r == 0) return chair;
				r--;
			}
		}
		
		Log2.error("randomiseChair(), unexpected code reach");
		return null;
	}
	
	public int getChairCount () { return myChairs.size(); }

	public boolean isOpen () { return myIsOpen; }

	private boolean checkOpen () {
		float hour = myStreetLife.getLandscape().getStageModel().moment.getLocalRealHour();
		return DateUtils.isBetweenHours(hour, openTime, closeTime);
	}

	public float findCurrentExpectedDensity () {
		MomentModel model = myStreetLife.getLandscape().getStageModel().momentModel;
		int day = model.day.getWeekDay();
		Interpolator interpolator = ourWorkdaysDensityInterpolator;
		// Weekday 5, 6 and 0 get their own curves; every other weekday uses the workday curve.
		if (day == 5) interpolator = ourFridayDensityInterpolator;
		else if (day == 6) interpolator = ourSaturdayDensityInterpolator;
		else if (day == 0) interpolator = ourSundayDensityInterpolator;
		
		float hour = model.moment.getLocalRealHour();
		
		return (Float)interpolator.get(hour);
	}

	public float findDensity() {
		// The share of seated chairs; with no chairs this is 0/0f, which is NaN.
		return findBusyCount() / (float)myChairs.size();
	}

	private int findBusyCount() {
		int busycount = 0;
		int size = myChairs.size();
		for (int i = 0; i < size; i++) {
			if (myChairs.get(i).man != null) busycount++;
		}
		return busycount;
	}

	public CafeChairLocation[] getChairPair() {
		// Always the chairs at indices 1 and 2, so at least three chairs must have been added.
		return new CafeChairLocation[]{myChairs.get(1), myChairs.get(2)};
	}

	public boolean isGoodWeather() {
		Weather weather = myStreetLife.getLandscape().getStageModel().getWeather();
		float temp = weather.feelsLikeTemperature.safeValue;
		Precipitation precipitation = weather.sky.precipitation;
		// Rain, hail, or a feels-like temperature below -5 makes the weather bad.
		return !(precipitation.isRain() || precipitation.isHail() || temp < -5);
	}
}
