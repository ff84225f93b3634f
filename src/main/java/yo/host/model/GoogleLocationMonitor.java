/*
 * Keeps the platform's network-location updates registered only while the base monitor has open
 * watch requests or pending request tasks, and only while it is not disposed. Each fix, whether
 * from the last known location or from a live update, goes first to every pending request task as
 * raw coordinates. It then starts a lookup on the location server, which cancels any earlier one.
 * When the newest lookup succeeds, the shared geo location info is updated and applied, and
 * onLastGeoLocationChange fires. Request tasks hear the result whether it succeeds or fails. The
 * watching flag and infoTask are the state shared between these steps.
 */
package yo.host.model;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.TaskEvent;

import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.location.geo.GeoLocationRequestTask;

/**
 * Watches the device's position through Android's location service while someone asks for it,
 * and turns each new fix into a location from the location server.
 */
public class GoogleLocationMonitor extends GeoLocationMonitor {
    /**
     * Minimum time between updates, passed as requestLocationUpdates' minTime: 5 * 60 * 1000 =
     * 300,000 ms, which is five minutes.
     */
    private static final long UPDATE_INTERVAL_MS = 5 * 60 * 1000;
    /**
     * Minimum movement in meters before the platform sends another update, passed as minDistance.
     */
    private static final float UPDATE_DISTANCE_M = 500;

    /**
     * Told when the location service can't be reached.
     */
    public interface ConnectionFailureListener {
        void onFailure(ConnectionResult result);
    }

    /**
     * Stored here only; nothing in this class calls it.
     */
    private ConnectionFailureListener connectionFailureListener;
    /**
     * True exactly while androidListener is registered with the platform service, so
     * updateWatching can tell whether it needs to register, unregister or do nothing.
     */
    private boolean watching;
    /**
     * The server lookup for the newest fix, or null when none is running. The finish listener
     * compares against it to drop results from older lookups.
     */
    private ServerLocationInfoLoadTask infoTask;

    /**
     * Only onLocationChanged acts; status and provider-enabled callbacks are ignored.
     */
    private LocationListener androidListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public GoogleLocationMonitor(LocationManager locationManager, Context context) {
        super(locationManager, context);
    }

    public void setConnectionFailureListener(ConnectionFailureListener listener) {
        connectionFailureListener = listener;
    }

    /**
     * updateWatching runs after super.dispose() so it sees the disposed state. With myIsDisposed
     * true, need is false and the listener is removed if it was registered.
     */
    @Override
    public void dispose() {
        super.dispose();
        updateWatching();
    }

    @Override
    protected void updateWatching() {
        // Example: not disposed, zero watch requests and one pending request task gives need =
        // true. Once the task list is empty and the count is 0, need becomes false.
        boolean need = !myIsDisposed && (myWatchingRequestCount > 0 || !myLocationRequestTasks.isEmpty());
        // Nothing to do when the registration already matches the need, so repeated calls register
        // only once.
        if (need == watching) return;
        android.location.LocationManager service = (android.location.LocationManager) myContext.getSystemService(Context.LOCATION_SERVICE);
        if (!need) {
            watching = false;
            service.removeUpdates(androidListener);
            return;
        }
        // The app asks for the fine location permission, which covers the coarse one.
        boolean permitted = myContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || myContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Bails out without setting watching, so a later updateWatching call tries again, for
        // example after permission is granted.
        if (!permitted || !service.getAllProviders().contains(android.location.LocationManager.NETWORK_PROVIDER)) {
            return;
        }
        watching = true;
        // The cached fix is delivered before registering, so waiting tasks get coordinates at once
        // instead of after the first live update.
        Location last = service.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
        if (last != null) onLocation(last);
        // Callbacks arrive on the main looper, so onLocation and the task callbacks run on the
        // main thread.
        service.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER, UPDATE_INTERVAL_MS, UPDATE_DISTANCE_M, androidListener, Looper.getMainLooper());
    }

    @Override
    public void onAppEntersForeground() {
        // Only refreshes while updates are registered.
        if (!watching) return;
        android.location.LocationManager service = (android.location.LocationManager) myContext.getSystemService(Context.LOCATION_SERVICE);
        Location last = service.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
        // getTime() is the fix time in epoch milliseconds. The cached fix is used only if it is
        // newer. Example: stored 1000 and cached 2000 means it is delivered; equal times mean it
        // is skipped.
        if (last != null && (myAndroidLocation == null || last.getTime() > myAndroidLocation.getTime())) onLocation(last);
    }

    private void onLocation(final Location location) {
        myAndroidLocation = location;
        // Iterates over a copy so the task list can change during the callbacks without breaking
        // the loop.
        for (GeoLocationRequestTask task : new ArrayList<>(myLocationRequestTasks)) {
            task.onLocationCoordinatesReceived(location);
        }
        // Only the newest fix gets looked up; the older lookup is cancelled and its finish
        // listener returns early.
        if (infoTask != null) infoTask.cancel();
        // No id: the load task locates by an id before coordinates, and the fix is what counts here.
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(null);
        // The request carries float coordinates, while the geo info below gets the full double
        // values from the same fix.
        request.setCoordinates((float) location.getLatitude(), (float) location.getLongitude());
        infoTask = new ServerLocationInfoLoadTask(request, myLocationManager);
        infoTask.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                ServerLocationInfoLoadTask task = (ServerLocationInfoLoadTask) ((TaskEvent) e).getTask();
                // Detaches itself first, so each lookup is handled at most once.
                task.onFinishSignal.remove(this);
                // A lookup that was replaced or cancelled changes nothing and notifies no one.
                if (task != infoTask || task.isCancelled()) return;
                infoTask = null;
                // Only a successful lookup updates myLocationInfo and the applied geo info. On
                // error the previous values stay.
                if (task.getError() == null) {
                    myLocationInfo = task.getInfo();
                    GeoLocationInfo geoInfo = myLocationManager.getGeoLocationInfo();
                    geoInfo.setLocationId(myLocationInfo.getId());
                    geoInfo.setCoordinates(location.getLatitude(), location.getLongitude());
                    geoInfo.apply();
                    onLastGeoLocationChange.dispatch(null);
                }
                // Request tasks are told either way, with the info and error the task reports.
                for (GeoLocationRequestTask requestTask : new ArrayList<>(myLocationRequestTasks)) {
                    requestTask.onLocationDetectionFinish(location, task.getInfo(), task.getError());
                }
            }
        });
        infoTask.start();
    }
}
