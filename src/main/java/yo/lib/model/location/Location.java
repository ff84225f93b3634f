/*
 * Represents one displayed location. It holds an id that may be the "#home" alias, resolves it
 * through LocationManager to a concrete id, and binds to that id's LocationInfo and to its own
 * LocationWeather. Changes gather in one pending LocationDelta through requestDelta(), and apply()
 * sends it as a single "change" ValueEvent and clears it. The info, geo-location, manager and
 * weather listeners all feed that delta. Info and manager events are run through the
 * ThreadController captured at construction. setId() must succeed before the id-based getters
 * return data.
 */
package yo.lib.model.location;

import java.util.Date;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.event.ValueEvent;
import rs.lib.riseset.SunMoonCalculator;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadManager;
import rs.lib.time.DateUtils;
import rs.lib.util.CoreUtil;
import rs.lib.util.Timer;

import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.LocationWeatherDelta;

public final class Location {
    public static String ID_HOME = "#home";
    public static String ID_GEO_LOCATION = "#geoLocation";
    /**
     * Thirty minutes. A geo-location id younger than this counts as transient.
     */
    public static long TRANSIENT_TIMEOUT_MS = 1800000L;
    /**
     * Holds the pending changes since the last apply(), or null when nothing is pending.
     */
    private LocationDelta myDelta;
    public LocationWeather weather;
    private String myId;
    private String myResolvedId;
    private boolean myIsDisposed;
    private LocationInfo myResolvedInfo;
    private LocationManager myManager;
    private SunMoonCalculator mySunMoonStateComputer;
    private ThreadController myThreadController;

    public Signal onChange;
    public String name;

    private final EventListener onTransientTimeout = new EventListener() {
        @Override
        public void onEvent(Event e) {
            updateTransient();
            apply();
        }
    };

    /**
     * Throws unless ThreadManager reports a current controller. That controller later runs the
     * info and manager callbacks.
     */
    public Location(LocationManager locationManager, String displayName) {
        myManager = locationManager;
        name = displayName;
        myManager.getGeoLocationInfo().onChange.add(onGeoLocationInfoChange);

        myThreadController = ThreadManager.getCurrent();
        if (myThreadController == null) {
            throw new RuntimeException("threadController is null");
        }

        weather = new LocationWeather(this);

        onChange = new Signal();
        myTransientTimeout = new Timer(TRANSIENT_TIMEOUT_MS, 1);
        myTransientTimeout.tickDispatcher.add(onTransientTimeout);
    }

    /**
     * Marks the object disposed first, so callbacks already handed to the controller return
     * without doing work. Clearing myThreadController makes isDisposed() true. After this call,
     * weather and the manager are unusable.
     */
    public void dispose () {
        myIsDisposed = true;
        if (myResolvedInfo != null) {
            myResolvedInfo.onChange.remove(onResolvedInfoChange);
            weather.onChange.remove(onWeatherChange);
        }

        weather.onChange.remove(onWeatherChange);
        weather.dispose();
        weather = null;

        myTransientTimeout.stop();
        myTransientTimeout.tickDispatcher.remove(onTransientTimeout);
        myTransientTimeout = null;

        myManager.getGeoLocationInfo().onChange.remove(onGeoLocationInfoChange);

        if (myIsListeningHomeChange) {
            myManager.onChange.remove(onLocationManagerChange);
        }

        myManager = null;
        myThreadController = null;
    }

    /**
     * A null id throws. The current id returns without sending an event. An id whose info is
     * missing or incomplete is logged and ignored, and the previous binding stays in place.
     */
    public void setId (String locationId) {

        if (locationId == null) throw new RuntimeException("locationId is null");

        if (CoreUtil.equalsNullSafe(myId, locationId)) return;

        String resolvedId = resolveId(locationId);
        LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
        if (info == null) {
            Log2.warning("Location.setId(), info missing for id=" + resolvedId + ", skipped");
            return;
        }
        if (!info.isComplete()) {
            Log2.warning("Location.setId(), info is incomplete, id=" + resolvedId + ", skipped");
            return;
        }
        
        // The old info and weather listeners are detached first, so the previous info stops
        // feeding this object and the weather listener is not added twice.
        if (myResolvedInfo != null) {
            myResolvedInfo.onChange.remove(onResolvedInfoChange);
            weather.onChange.remove(onWeatherChange);
        }
        myId = locationId;
        myResolvedId = resolvedId;
        if (myResolvedId == null) throw new RuntimeException("resolvedId is null");
        myResolvedInfo = info;

        updateHomeChangeListener();

        updateTransient();
        // Weather is switched and applied before its listener is attached, so these changes do not
        // arrive as separate weather deltas. The delta below, with all and switched set, covers
        // them.
        weather.onLocationSwitch();
        weather.apply();
        weather.onChange.add(onWeatherChange);
        myResolvedInfo.onChange.add(onResolvedInfoChange);

        myDelta = requestDelta();
        myDelta.all = true;
        myDelta.switched = true;
        apply();
    }

    private Timer myTransientTimeout;
    private boolean myIsTransient = false;

    /**
     * A location is transient only while it is the geo-located home and its id timestamp is
     * younger than TRANSIENT_TIMEOUT_MS. For example, a timestamp 10 minutes old leaves 1200000
     * ms, so the location is transient and the timer fires in 20 minutes.
     */
    private void updateTransient () {
        boolean isTransient = false;
        long transientExpiredMs = -1;
        if (isGeoLocation()) {
            Date timestamp = getGeoLocationInfo().getLocationIdTimestamp();
            Date now = DateUtils.now();
            if (timestamp != null) {
                long locationIdAgeMs = now.getTime() - timestamp.getTime();
                Log2.log("locationIdTimestamp=" + timestamp);
                Log2.log("locationIdAgeMs=" + locationIdAgeMs / 60000.0F + " min");
                transientExpiredMs = TRANSIENT_TIMEOUT_MS - locationIdAgeMs;
                if (transientExpiredMs > 0) {
                    isTransient = true;
                }
                Log2.log("isTransient=" + isTransient);
            }
        }

        // Only a transition restarts the timer and flags the pending delta.
        if (myIsTransient == isTransient) return;

        myIsTransient = isTransient;

        if (isTransient) {
            if (transientExpiredMs > 0) {
                myTransientTimeout.setDelay(transientExpiredMs);
                myTransientTimeout.reset();
                myTransientTimeout.start();
            } else {
                throw new RuntimeException("transientExpiredMs=" + transientExpiredMs);
            }
        }

        requestDelta().transientLocation = true;
    }

    public String getId() {
        return myId;
    }

    public String getResolvedId() {
        return myResolvedId;
    }

    /**
     * The weather listener is detached while weather handles the info change. Its delta is copied
     * straight into the pending delta, so one apply() reports both the info and the weather
     * change.
     */
    private void onLocationInfoChange(LocationInfoDelta delta) {
        updateTransient();

        requestDelta().info = delta != null;
        weather.onChange.remove(onWeatherChange);
        weather.onLocationInfoChange(delta);
        requestDelta().info = true;
        requestDelta().weather = weather.getDelta();
        weather.apply();
        weather.onChange.add(onWeatherChange);

        if (getInfo() == null) {
            throw new RuntimeException("LocationInfo is null");
        }
        
        apply();
    }

    private boolean myIsListeningHomeChange;

    /**
     * Events from the bound info are dropped when there is no controller, and are ignored once the
     * object is disposed.
     */
    private EventListener onResolvedInfoChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            final LocationInfoDelta delta = (LocationInfoDelta) ((ValueEvent) e).value;
            if (myThreadController != null) {
                myThreadController.runNow(new Runnable() {
                    @Override
                    public void run() {
                        if (myIsDisposed) return;
                        onLocationInfoChange(delta);
                    }
                });
            }
        }
    };

    /**
     * The id is re-resolved, because "#home" may now map elsewhere, and the info listener moves to
     * the new info. If the new info is missing, the listener is detached and no event is sent.
     * Otherwise the change is sent with home set.
     */
    private EventListener onGeoLocationInfoChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            myResolvedId = resolveId(myId);

            LocationInfo info = LocationInfoCollection.geti().get(myResolvedId);

            if (myResolvedInfo != null) {
                myResolvedInfo.onChange.remove(onResolvedInfoChange);
            }

            myResolvedInfo = info;

            if (myResolvedInfo != null) {
                myResolvedInfo.onChange.add(onResolvedInfoChange);
            }

            if (info != null) {
                final LocationInfoDelta delta = (LocationInfoDelta) ((ValueEvent) e).value;
                if (myThreadController != null) {
                    myThreadController.runNow(new Runnable() {

                        @Override
                        public void run() {
                            if (myIsDisposed) return;

                            requestDelta().home = true;
                            onLocationInfoChange(delta);
                        }
                    });
                }
            }
        }
    };

    private EventListener onWeatherChange = new EventListener() {

        @Override
        public void onEvent(Event e) {

            LocationWeatherDelta delta = (LocationWeatherDelta) ((ValueEvent) e).value;
            LocationDelta locationDelta = requestDelta();
            if (locationDelta.weather != null) {
                // Several weather changes since the last apply(), report all as changed.
                delta = new LocationWeatherDelta();
                delta.all = true;
            }

            locationDelta.weather = delta;
            apply();
        }

    };

    /**
     * This listener is registered only while the id is "#home". The posted work sends nothing if
     * the resolved id is unchanged, and throws if the new info is missing. Otherwise it rebinds
     * the info listener, switches weather and sends one event with home and all set.
     */
    private EventListener onLocationManagerChange = new EventListener() {

        @Override
        public void onEvent(Event event) {
            LocationManagerDelta delta = (LocationManagerDelta) ((ValueEvent) event).value;
            if (delta.all || delta.home) {
                if (myThreadController == null) {
                    Log2.trace();
                    return;
                }
                myThreadController.post(new Runnable() {

                    @Override
                    public void run() {
                        if (myThreadController == null) return;

                        String resolvedId = resolveId(myId);
                        if (CoreUtil.equalsNullSafe(myResolvedId, resolvedId)) return;

                        if (myResolvedId != null) {
                            LocationInfo info = LocationInfoCollection.geti().get(myResolvedId);
                            if (info != null) {
                                info.onChange.remove(onResolvedInfoChange);
                            }
                        }
                        
                        LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
                        myResolvedId = resolvedId;
                        if (info == null) {
                            throw new RuntimeException("info is null, id=" + myId + ", resolvedId=" + resolvedId);
                        }
                        info.onChange.add(onResolvedInfoChange);
                        myResolvedInfo = info;
                        weather.onLocationSwitch();
                        weather.apply();
                        myDelta = requestDelta();
                        myDelta.home = true;
                        myDelta.all = true;
                        apply();
                    }
                });
            }
        }
    };

    /**
     * Several changes made before one apply() share this single object.
     */
    public LocationDelta requestDelta() {
        if (myDelta == null) {
            myDelta = new LocationDelta();
        }

        return myDelta;
    }

    public void apply() {
        if (myDelta == null) return;

        ValueEvent event = new ValueEvent("change", myDelta);
        // The delta is cleared before dispatch, so a listener that requests and applies a delta
        // during the event starts a new one instead of altering the one being sent.
        myDelta = null;
        onChange.dispatch(event);
    }

    /**
     * Subscribes only on entering "#home" and unsubscribes on leaving it, so the listener is never
     * added twice.
     */
    private void updateHomeChangeListener() {
        boolean value = ID_HOME.equals(myId);
        if (value && myManager == null) {
            Log2.error("myManager is null");
            return;
        }

        if (myIsListeningHomeChange != value) {
            myIsListeningHomeChange = value;

            if (value) {
                myManager.onChange.add(onLocationManagerChange);
            } else {
                myManager.onChange.remove(onLocationManagerChange);
            }
        }
    }

    /**
     * Looks the info up on each call from the resolved id, not from the cached myResolvedInfo.
     */
    public LocationInfo getInfo() {
        return LocationInfoCollection.geti().get(myResolvedId);
    }

    public ThreadController getThreadController() {
        return myThreadController;
    }

    public boolean isDisposed() {
        return myThreadController == null;
    }

    /**
     * A null id stays null. "#home" becomes the manager's home id, or ID_NEW_YORK when the manager
     * is missing or returns none. The result is always passed through LocationUtil.normalizeId().
     */
    public String resolveId(String id) {

        if (id == null) return null;

        if (ID_HOME.equals(id)) {
            String value = null;
            if (myManager != null) {
                value = myManager.resolveHomeId();
            } else {
                Log2.warning("myManager missing, default id returned");
            }

            if (value != null) {
                id = value;
            } else {
                id = LocationConstants.ID_NEW_YORK;
            }
        }

        return LocationUtil.normalizeId(id);
    }

    public boolean isHome() {
        return CoreUtil.equalsNullSafe(ID_HOME, myId);
    }

    public boolean isGeoLocation() {
        return CoreUtil.equalsNullSafe(ID_HOME, myId) && myManager.isGeoLocationEnabled();
    }

    public GeoLocationInfo getGeoLocationInfo() {
        return myManager.getGeoLocationInfo();
    }

    public String getCurrentProviderId() {
        return myManager.getCurrentProviderId(getId());
    }

    public String getForecastProviderId() {
        return myManager.getForecastProviderId(getId());
    }

    /**
     * A geo-located home prefers the season id from the geo-location data. If that is null, it
     * falls back to the resolved info's season id.
     */
    public String getSeasonId() {
        String seasonId = null;
        if (isGeoLocation()) {
            seasonId = getGeoLocationInfo().getSeasonId();
            if (seasonId != null) {
                return seasonId;
            }
        }
        LocationInfo info = getInfo();
        seasonId = info.getSeasonId();
        return seasonId;
    }

    /**
     * Night means the sun's altitude at the resolved info's position is below zero at the given
     * moment. The shared calculator keeps that date afterwards.
     */
    public boolean isNightAtGmt(Date moment) {
        SunMoonCalculator sunMoon = requestSunMoonStateComputer();
        sunMoon.setDate(moment);
        return sunMoon.getSunAltAz(myResolvedInfo.getEarthPosition()).altitude < 0.0;
    }

    public SunMoonCalculator requestSunMoonStateComputer() {
        if (mySunMoonStateComputer == null) {
            mySunMoonStateComputer = new SunMoonCalculator();
        }
        return mySunMoonStateComputer;
    }

    public LocationManager getManager() {
        return myManager;
    }

    public boolean isTransient() {
        return myIsTransient;
    }

}
