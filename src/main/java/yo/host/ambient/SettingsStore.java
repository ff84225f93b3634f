/*
 * Keeps the location and moment that widgets show, plus a per-widget int cache, and announces each
 * change through changedSignal as a WidgetMomentChangeEvent. Each update re-arms two timers: after
 * a non-live moment, the minute timer drops the cache and returns to live time; after a non-home
 * location, the two-minute timer switches back home with the home time zone. A timer is stopped
 * once the state it waits to undo is gone.
 */
package yo.host.ambient;

import android.util.SparseIntArray;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.time.Moment;
import rs.lib.util.CoreUtil;
import rs.lib.util.Timer;

import yo.host.Host;
import yo.host.WidgetMomentChangeEvent;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

public class SettingsStore {
	private Timer minuteTimer;
	private Timer twoMinuteTimer;
	public Signal changedSignal = new Signal();
	/** The same signal as changedSignal. */
	public Signal onWidgetMomentChange = changedSignal;
	/** The same signal as changedSignal. */
	public Signal onMomentChange = changedSignal;
	private String locationId = null;
	private Moment moment = new Moment();
	private SparseIntArray valueCache = new SparseIntArray();

	/**
	 * Minute-timer handler; it keeps the location and resets only the cache and moment.
	 */
	private EventListener onClearRequested = new EventListener () {
		public void onEvent (Event e) {
			valueCache.clear();
			moment.setLive();
			dispatchUpdate();
		}
	};

	private EventListener onTwoMinuteTick = new EventListener () {
		public void onEvent (Event e) {
			// Already home: nothing changes and no event is sent.
			if (CoreUtil.equalsNullSafe(locationId, Location.ID_HOME)) {
				return;
			}
			locationId = Location.ID_HOME;
			String homeId = Host.getInstance().getHostModel().getLocationManager().resolveId(locationId);
			LocationInfo info = LocationInfoCollection.geti().get(homeId);
			valueCache.clear();
			moment.setTimeZone(info.getTimeZone());
			moment.setLive();
			dispatchUpdate();
		}
	};

	public SettingsStore () {
		locationId = Location.ID_HOME;
		minuteTimer = new Timer(60000L, 1);
		minuteTimer.tickDispatcher.add(onClearRequested);
		twoMinuteTimer = new Timer(120000L, 1);
		twoMinuteTimer.tickDispatcher.add(onTwoMinuteTick);
	}

	public void update (String locationId, Moment moment) {
		this.locationId = locationId;
		this.moment.assign(moment); 
		// Listeners hear the new state before the timers are re-armed.
		dispatchUpdate();

		boolean notLive = !moment.isLive();
		if (notLive) {
			// Reset then start restarts the countdown on every non-live update, so the minute
			// counts from the latest change.
			minuteTimer.reset();
			minuteTimer.start();
		} else if (minuteTimer.isRunning()) {
			minuteTimer.stop();
		}

		boolean notHomeLocation = !CoreUtil.equalsNullSafe(locationId, Location.ID_HOME);
		if (notHomeLocation) {
			twoMinuteTimer.reset();
			twoMinuteTimer.start();
		} else if (twoMinuteTimer.isRunning()) {
			twoMinuteTimer.stop();
		}
	}

	public void setLocationMoment (String locationId, Moment moment) {
		update(locationId, moment);
	}

	public void saveMoment (String locationId, Moment moment) {
		update(locationId, moment);
	}

	/**
	 * The forecast day that a widget shows; like every cached value it is dropped after a minute.
	 */
	public int getSelectedDay (int widgetId) {
		return getValue(widgetId);
	}

	public void setSelectedDay (int widgetId, int day) {
		putValue(widgetId, day);
	}

	private void dispatchUpdate () {
		WidgetMomentChangeEvent e = new WidgetMomentChangeEvent(locationId, moment);
		changedSignal.dispatch(e);
	}

	public String getLocationId () {
		return locationId;
	}

	public Moment getMoment () {
		return moment;
	}

	public int getValue (int key) {
		// A key never stored reads as 0, so a widget with no selection gets day 0.
		return valueCache.get(key, 0);
	}

	public void putValue (int key, int value) {
		valueCache.put(key, value);
	}

}
