/*
 * Asynchronous task that gives back a LocationInfo from a GeoLocationMonitor. When the monitor
 * already has one, the task finishes at once. Otherwise it registers with the monitor and starts a
 * timeout timer. It then ends when the monitor calls onLocationDetectionFinish or when the timer
 * ticks, whichever comes first. doFinish stops the timer and unregisters, which lets the monitor
 * stop watching.
 */
package yo.lib.model.location.geo;

import android.location.Location;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.util.Timer;

import yo.lib.model.location.LocationInfo;

public class GeoLocationRequestTask extends Task2 {

	private GeoLocationMonitor myHost;
	/**
	 * Milliseconds before the timer ends the task. It must be set before the task starts.
	 */
	public long timeoutMs = 10000;
	public LocationInfo locationInfo;
	private Timer myTimeoutTimer;
	private boolean myIsFastFinish;
	
	public GeoLocationRequestTask(GeoLocationMonitor host) {
		myHost = host;
	}

	@Override
	protected void doStart() {
		// Must start on the loader thread. The monitor's task list is unsynchronized and is only
		// changed through these calls.
		if (AppContext.getInstance().loader.getThread() != Thread.currentThread())
			throw new RuntimeException("Not a main thread");

		if (GeoLocationMonitor.TRACE)
		{
			Log2.debug("LocationRequestTask.doStart()");
		}
		if (myHost.getLocationInfo() != null)
		{
			locationInfo = myHost.getLocationInfo();
			myIsFastFinish = true;
			done();
		}
		else
		{
			myTimeoutTimer = new Timer(timeoutMs, 1);
			myTimeoutTimer.tickDispatcher.add(myTimeoutTimerListener);
			myTimeoutTimer.start();
			myHost.onLocationRequestTaskStart(this);
		}
	}

	@Override
	protected void doFinish(TaskEvent event)
	{
		super.doFinish(event);
		// A fast finish never registered with the monitor or started a timer, so there is nothing
		// to undo.
		if (!myIsFastFinish)
		{
			if (myTimeoutTimer != null)
			{
				myTimeoutTimer.tickDispatcher.remove(myTimeoutTimerListener);
				myTimeoutTimer.stop();
				myTimeoutTimer = null;
			}
			myHost.onLocationRequestTaskFinish(this);
		}
		
	}
	
	public void onLocationCoordinatesReceived(Location location)
	{
		if (GeoLocationMonitor.TRACE)
		{
			Log2.debug("LocationRequestTask.onLocationUpdate()");
			String s = "location: ";
			if (location == null)
				s += "null";
			else
				s += location.getLatitude() + ", " + location.getLongitude() + ", accuracy=" + location.getAccuracy();
			Log2.debug(s);
		}
	}
	
	/**
	 * An error ends the task with that error. Otherwise the given LocationInfo becomes the result,
	 * even when it is null.
	 */
	public void onLocationDetectionFinish(Location location, LocationInfo locationInfo, RsError error)
	{
		if (error != null)
			errorFinish(error);
		else 
		{
			this.locationInfo = locationInfo;
			done();
		}
	}
	
	/**
	 * A timeout ends the task normally, not as an error, and leaves locationInfo as it was, which
	 * is null on this path.
	 */
	private EventListener myTimeoutTimerListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			if (GeoLocationMonitor.TRACE)
				Log2.debug("GeoLocationMonitor.onTimeOut()");
			done();
		}
	};

}
