/*
 * Ties a location to a chosen moment and derives the weather, astronomy and day state for it,
 * batching changes into one notification. Changes from the location, the moment or the sub-objects
 * call requestDelta, which marks flags on a shared pending MomentModelDelta and schedules the
 * deferred validate runnable. When validate runs, it applies the weather controller, astro and day
 * in that order, then passes the collected delta to onChange listeners. apply forces any pending
 * validation to run at once.
 */
package yo.lib.model.location.moment;

import rs.lib.Log2;
import rs.lib.event.ValueEvent;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.thread.DeferredAction;
import rs.lib.time.Moment;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.model.Weather;

public class MomentModel extends EventDispatcher {
    private String myName;
    private DeferredAction myValidateAction;
    public Location location;
    public Moment moment;
    public Weather weather;
    public MomentWeatherController weatherController;
    public MomentAstro astro;
    public MomentDay day;
    /**
	 * Use it to listen for changes
	 */
	public Signal onChange;
    private ValueEvent myCurrentEvent;
    private static long ourCounter = 0;
    private long myUin;
    /**
     * An info change or a full change re-bases the moment on the location's time zone and records
     * the location delta. Any weather change marks the whole model dirty.
     */
    private EventListener onLocationChange = new EventListener() {
		public void onEvent(Event event) {
			LocationDelta delta = (LocationDelta)((ValueEvent)event).value;
			if (delta.all || delta.info) {
				LocationInfo info = MomentModel.this.location.getInfo();
				if (info == null) throw new RuntimeException("info is null, id=" + MomentModel.this.location.getId() + ", resolvedId=" + MomentModel.this.location.getResolvedId());
				MomentModel.this.moment.setTimeZone(info.getTimeZone());
				MomentModel.this.moment.notifyChanged();
				MomentModel.this.requestDelta().location = delta;
			}
			if (delta.weather != null) MomentModel.this.requestDelta().all = true;
		}
	};
    public MomentModel(Location location, String name) {
		ourCounter++;
		myUin = ourCounter;
		// Created before setEnabled(true) below, because enabling calls requestDelta, which
		// schedules this action.
		myValidateAction = new DeferredAction(validate, "MomentModel.validate(), name=" + name + ", uin=" + myUin);
		myName = name;
		this.location = location;
		// The first call builds moment, weather and the three sub-objects, so they exist from
		// construction on.
		setEnabled(true);
		onChange = new Signal();
	}

	public void dispose()
	{
		onChange.clear();
		setEnabled(false);
		myValidateAction.enqueue();
		myValidateAction.release();
		myValidateAction = null;
		if (moment != null) {
			// The weather controller is disposed while moment is still set. Its own
			// setEnabled(false) returns early because setEnabled(false) above already turned it
			// off.
			weatherController.dispose();
			weatherController = null;
			moment = null;
			weather.dispose();
			weather = null;
			astro.dispose();
			astro = null;
			day.dispose();
			day = null;
		}
	}
	
	private Runnable validate = new Runnable() {
		public void run() {
			weatherController.apply();
			astro.apply();
			day.apply();
			// The sub-objects are applied even when no delta is pending; only the dispatch is
			// skipped.
			if (myDelta == null) {
				Log2.error("MomentModel.validate(), myDelta is null, uin=" + myUin);
				return;
			}
            myCurrentEvent = new ValueEvent("change", myDelta);
			// Cleared before dispatch, so a listener that calls requestDelta starts a new delta
			// instead of editing the one being delivered.
			myDelta = null;
			onChange.dispatch(myCurrentEvent);
		}
	};
	
	private MomentModelDelta myDelta = null;
	public MomentModelDelta requestDelta()
	{
		if (myDelta == null) myDelta = new MomentModelDelta();
		myValidateAction.schedule();
		return myDelta;
	}
	
	private boolean myIsEnabled = false;
	public boolean getEnabled()
	{
		return myIsEnabled;
	}
	
	public void setEnabled(boolean value)
	{
		if (myIsEnabled == value) return ;
		myIsEnabled = value;
		if (moment == null) {
			moment = new Moment(null);
			weather = new Weather();
			weatherController = new MomentWeatherController(this, weather);
			astro = new MomentAstro(this);
			day = new MomentDay(this);
		}
		// The time zone is taken only when location info is already present; otherwise
		// onLocationChange sets it once info arrives.
		if (value && location.getInfo() != null) {
			moment.setTimeZone(location.getInfo().getTimeZone());
			moment.notifyChanged();
		}
		weatherController.setEnabled(value);
		astro.setEnabled(value);
		day.setEnabled(value);
		if (!value) {
			location.onChange.remove(this.onLocationChange);
		}
		else {
			location.onChange.add(this.onLocationChange);

            requestDelta().all = true;
		}
	}
	
	public void gotoMoment(Moment moment)
	{
		// Copies the given moment rather than keeping it. notifyChanged makes the weather
		// controller set the delta's moment flag and recompute.
		this.moment.assign(moment);
        this.moment.notifyChanged();
	}
	
    public void apply() {
        myValidateAction.flush();
    }
    public boolean isNight() {
        return astro.isNight();
    }
    public String getName() {
    	return myName;
    }
    public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Moment...\n").append(moment.toString());
		b.append("\n");
		b.append("Weather...\n").append(weather.toString()).append("\n");
		return b.toString();
	}

	public void invalidateAll() {
		requestDelta().all = true;
	}
}
