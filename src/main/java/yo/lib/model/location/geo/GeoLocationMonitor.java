/*
 * Base for watching the device's geographic position. It keeps the latest Android Location and
 * resolved LocationInfo for subclasses to fill in. Two sources keep watching alive: active
 * GeoLocationRequestTask objects registered through the start and finish callbacks, and a counter
 * of requestWatching calls. Each change to either one calls the abstract updateWatching, which a
 * subclass uses to start or stop position updates.
 */
package yo.lib.model.location.geo;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.event.Signal;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;

public abstract class GeoLocationMonitor {

	public static boolean TRACE = false;
	public static boolean DEBUG_MOCK_LOCATIONS = false;
	public static boolean DEBUG_LOCATION = false;
	public static double debugLatitude = 0;
	public static double debugLongitude = 0;

	protected boolean myIsDisposed;
	protected Context myContext;
	protected LocationManager myLocationManager;
	protected Location myAndroidLocation;
	public Signal onLastGeoLocationChange = new Signal();
	protected LocationInfo myLocationInfo = null;
	
	/**
	 * Filled and emptied by GeoLocationRequestTask through onLocationRequestTaskStart and
	 * onLocationRequestTaskFinish.
	 */
	protected ArrayList<GeoLocationRequestTask> myLocationRequestTasks = new ArrayList<GeoLocationRequestTask>();
	protected int myWatchingRequestCount = 0;
	
	
	public GeoLocationMonitor(LocationManager locationManager, Context context) {
		myLocationManager = locationManager;
		myContext = context;
	}
	
	public void dispose()
	{
		myIsDisposed = true;
	}
	
	public void onLocationRequestTaskStart(GeoLocationRequestTask requestTask)
	{
		myLocationRequestTasks.add(requestTask);
		updateWatching();
	} 

	public void onLocationRequestTaskFinish(GeoLocationRequestTask requestTask)
	{
		myLocationRequestTasks.remove(requestTask);
		updateWatching();
	}
	
	public void requestWatching()
	{
		myWatchingRequestCount++;
		updateWatching();
	}
	
	/**
	 * An unmatched release only logs a warning and leaves the count at zero, so the count never
	 * goes negative.
	 */
	public void releaseWatching()
	{
		if (myWatchingRequestCount == 0) {Log2.warning("myMonitoringRequestCount is 0"); return;}
		myWatchingRequestCount--;
		updateWatching();
	}
	
	public Location getAndroidLocation()
	{
		return myAndroidLocation;
	}
	
	public LocationInfo getLocationInfo()
	{
		return myLocationInfo;
	}
	
	/**
	 * Called after every change to the task list or the watching count. Subclasses decide from
	 * both whether updates should run.
	 */
	protected abstract void updateWatching();
	public abstract void onAppEntersForeground();
}
