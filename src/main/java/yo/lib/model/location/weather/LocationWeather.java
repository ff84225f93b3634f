/*
 * Combines the current weather and the forecast for one location into a single change signal and a
 * single load task. When either child reports a change, a flag is set on one shared pending delta,
 * and apply sends that delta on onChange and then clears it. Location switches only set all=true
 * on the delta and leave sending to a later apply. Each load task a child launches is wrapped and
 * added to one shared CompositeTask on the location's thread controller. A newly started composite
 * is announced on onNewTask, and the field is cleared when the composite finishes.
 */
package yo.lib.model.location.weather;

import android.support.annotation.UiThread;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.event.ValueEvent;
import rs.lib.task.CompositeTask;
import rs.lib.task.DelegatingTask;
import rs.lib.task.NewTaskEvent;
import rs.lib.task.Task2;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDelta;

public class LocationWeather extends EventDispatcher {
    public Signal onChange;
    public Signal onNewTask;
    public Location location;
    public CurrentWeather current;
    public ForecastWeather forecast;

    private EventListener onCurrentTaskLaunch = new EventListener() {
        @Override
        public void onEvent(Event e) {
            NewTaskEvent te = (NewTaskEvent)e;
            handleWeatherLoadTaskLaunch(te.getTask());
        }
    };

    /**
     * Sets only the current flag. Apply then sends it together with any flags set earlier, for
     * example all=true from a location switch, and resets the pending delta.
     */
    private EventListener onCurrentChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            LocationWeatherDelta delta = requestDelta();
            delta.current = true;
            apply();
        }
    };

    private EventListener onForecastTaskLaunch = new EventListener() {
        @Override
        public void onEvent(Event e) {
            NewTaskEvent te = (NewTaskEvent)e;
            handleWeatherLoadTaskLaunch(te.getTask());
        }
    };

    private EventListener onForecastChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            LocationWeatherDelta delta = requestDelta();
            delta.forecast = true;
            apply();
        }
    };

    /**
     * Clears the finished composite so the next launched load builds a new one. The listener is
     * removed first because the field is set to null right after.
     */
    private EventListener onWeatherLoadFinish = new EventListener() {
        @Override
        public void onEvent(Event event) {
            myWeatherTask.onFinishSignal.remove(onWeatherLoadFinish);
            myWeatherTask = null;
        }
    };

    /**
     * Shared composite of the child loads in progress. It is null before the first launch and
     * again after each finish.
     */
    private CompositeTask myWeatherTask = null;

    /**
     * The child listeners added here are removed in dispose.
     */
    public LocationWeather(Location location) {
        this.location = location;
        current = new CurrentWeather(location);
        current.onNewTask.add(onCurrentTaskLaunch);
        current.onChange.add(onCurrentChange);
        forecast = new ForecastWeather(location);
        forecast.onNewTask.add(onForecastTaskLaunch);
        forecast.onChange.add(onForecastChange);

        onChange = new Signal();
        onNewTask = new Signal();
    }
	
	public void dispose () {
        current.onNewTask.remove(onCurrentTaskLaunch);
        current.onChange.remove(onCurrentChange);
        current.dispose();
        current = null;
		forecast.onNewTask.remove(onForecastTaskLaunch);
        forecast.onChange.remove(onForecastChange);
		forecast.dispose();
		forecast = null;
	}
	
	/**
	 * Records all=true in the pending delta only. Nothing is sent until apply runs, either called
	 * from outside or through the next child change.
	 */
	public void onLocationSwitch() {
        current.onLocationChange();
        forecast.onLocationChange();
        LocationWeatherDelta delta = requestDelta();
        delta.all = true;
	}
	
	public void onLocationInfoChange(LocationInfoDelta delta) {
		// A delta flagged landscape is ignored entirely, even if its other fields are set. Any
		// other delta goes through the same steps as onLocationSwitch.
		if (delta.landscape) return;
        current.onLocationChange();
        forecast.onLocationChange();
        LocationWeatherDelta weatherDelta = requestDelta();
        weatherDelta.all = true;
	}
	
	private void handleWeatherLoadTaskLaunch(final Task2 task) {
		// The composite is created, extended and started inside this runnable on the location's
		// thread controller, not on the caller's thread.
		location.getThreadController().execute(new Runnable() {
			@Override
			public void run() {
                final DelegatingTask t = new DelegatingTask(task);
				if (myWeatherTask == null) {
					myWeatherTask = new CompositeTask();
					myWeatherTask.setLabel("Location Weather load");
                    myWeatherTask.setName(myWeatherTask.getLabel());
                    myWeatherTask.onFinishSignal.add(onWeatherLoadFinish);
				}
				// Each child task is added wrapped in a DelegatingTask. A composite that is
				// already running just takes the new child and is not announced again.
				myWeatherTask.add(t, true, null);
				if (!myWeatherTask.isRunning()) {
					myWeatherTask.start();
					// Checked again after start. If the finish listener already ran during start,
					// the field is null and no event is sent.
					if (myWeatherTask != null) {
                        NewTaskEvent event = new NewTaskEvent(myWeatherTask);
                        onNewTask.dispatch(event);
                    }
				}
			}
		});
	}
	
	@UiThread
	public void reload (boolean manual) {
		current.reload(manual);
        forecast.reload(manual);
	}

	/**
	 * Creates the one pending delta on first use. Later calls before apply return the same object,
	 * so flags from several sources add up.
	 */
	public LocationWeatherDelta requestDelta() {
		if (myDelta == null) myDelta = new LocationWeatherDelta();
		return myDelta;
	}

	public void apply() {
        // Does nothing when no delta was requested. The field is cleared before dispatch, so a
        // listener that calls requestDelta gets a new delta instead of changing the one being
        // delivered.
        if (myDelta == null) return;
        ValueEvent e = new ValueEvent("change", myDelta);
		myDelta = null;
        onChange.dispatch(e);
	}

	/**
	 * Returns the pending delta without creating one. It is null when no change is waiting.
	 */
	public LocationWeatherDelta getDelta() {
		return myDelta;
	}

	public CompositeTask getWeatherTask() {
		return myWeatherTask;
	}

	private LocationWeatherDelta myDelta = null;
}
