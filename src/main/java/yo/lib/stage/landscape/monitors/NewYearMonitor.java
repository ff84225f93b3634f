/*
 * Decides whether the snowman and the garland decorations should be visible for the stage model's
 * current date and season, and signals each change. The constructor goes through setStageModel,
 * which subscribes onStageChange to the model and runs update at once. Later model changes that
 * touch the day, or everything, run update again. update stores the two results in myShowSnowman
 * and myShowGarlands and dispatches the matching signal only when a flag flips, so listeners read
 * the new value through the getters. dispose unsubscribes and drops the model.
 */
package yo.lib.stage.landscape.monitors;

import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.event.ValueEvent;
import rs.lib.time.DateUtils;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * Controls visibility of New Year decorations, like snowman and garlands, and dispatches change signal.
 */
public class NewYearMonitor {
	public static final String EVENT_GARLANDS_VISIBLE_CHANGE = "garlandsVisibleChange";
	public static final String EVENT_SNOWMAN_VISIBLE_CHANGE = "snowmanVisibleChange";
	
	public static boolean DEBUG = false;
	
	private YoStageModel myStageModel;

	public NewYearMonitor (YoStageModel stageModel) {
		setStageModel(stageModel);
	}

	public void dispose() {
		if (myStageModel != null) {
			myStageModel.onChange.remove(onStageChange);
			myStageModel = null;
		}
	}

	public void update() {
		boolean showSnowman = false;
		boolean garlands = false;
		// Without location info nothing is judged, so both stored flags and signals stay as they
		// were.
		if (myStageModel.getLocation().getInfo() == null) {
			return;
		}
		boolean haveFun = myStageModel.haveFun();
		Date day = myStageModel.moment.getLocalDate();
		// True only when the viewed local date is the same day as now in the model's time zone, so
		// browsing another date never shows the snowman.
		boolean today = DateUtils.differenceInDays(day, DateUtils.nowPlusHours(myStageModel.moment.getTimeZone())) == 0;
		boolean afterChristmas = DateUtils.compareDays(day, NewYear.CHRISTMAS_START, false) >= 0;
		boolean beforeNyEnd = DateUtils.compareDays(day, NewYear.NY_END, false) <= 0;
		boolean beforeSummer = DateUtils.compareDays(day, NewYear.AVERAGE_SUMMER_START, false) <= 0; 
		boolean winter = myStageModel.getDay().getSeasonId().equals(SeasonMap.SEASON_WINTER);
		
		// The snowman needs fun mode, today, a winter season, and a date either on or after the
		// Christmas start or on or before the average summer start.
		showSnowman = haveFun && today && winter && (afterChristmas || beforeSummer);
		
		// DEBUG forces the decoration on but still goes through change detection, so the signal
		// fires only once.
		if (DEBUG) showSnowman = true;
		// Fields start false, so an update that keeps the snowman hidden dispatches nothing.
		if (myShowSnowman != showSnowman) {
			myShowSnowman = showSnowman;
			Event e = new Event(EVENT_SNOWMAN_VISIBLE_CHANGE);
			onSnowmanVisibleChange.dispatch(e);
		}
		
		// Without fun mode garlands stays false.
		if (haveFun) {
			garlands = afterChristmas || beforeNyEnd;
		}
		if (DEBUG) garlands = true;
		
		if (myShowGarlands != garlands) {
			myShowGarlands = garlands;
			Event e = new Event(EVENT_GARLANDS_VISIBLE_CHANGE);
			onGarlandsVisibleChange.dispatch(e);
		}
	}

	private EventListener onStageChange = new EventListener() {
		public void onEvent(Event event) {
			ValueEvent e = (ValueEvent) event;
			YoStageModelDelta delta = (YoStageModelDelta) e.value;
			// Only deltas flagged all or day can change the outcome; any other delta skips the
			// work.
			if (!delta.all && !delta.day) return;
			update();
		}
	};
	
	private boolean myShowSnowman = false;
	
	private boolean myShowGarlands = false;

	public boolean getShowSnoman() {
		return myShowSnowman;
	}

	public boolean toShowGarlands() {
		return myShowGarlands;
	}

	public void setStageModel(YoStageModel stageModel) {
		myStageModel = stageModel;
		// A null model leaves the flags as they are; otherwise the new model is evaluated at once
		// rather than waiting for its first change.
		if (myStageModel != null) {
			myStageModel.onChange.add(onStageChange);
			update();
		}
	}

	/**
	 * Dispatched when snowman visibility was changed.
	 */
	public Signal onSnowmanVisibleChange = new Signal();

	/**
	 * Dispatched when garlands visibility was changed.
	 */
	public Signal onGarlandsVisibleChange = new Signal();
}
