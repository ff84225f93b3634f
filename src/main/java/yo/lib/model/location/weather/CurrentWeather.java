/*
 * Keeps a location's current weather in step with the shared weather cache. Cached "current" data
 * is read on the main thread, then applied on the location's thread to the public Weather object
 * and the WeatherLink; a one-shot timer then marks the data expired once it passes an age limit.
 * Listeners on the weather manager forward matching new load tasks through onNewTask, and refresh
 * from the cache on cache or provider changes; state changes go out through onChange. dispose
 * detaches these listeners, and the location reference is cleared later on the main thread.
 */
package yo.lib.model.location.weather;

import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.AppContext;
import rs.lib.json.JsonUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.event.ValueEvent;
import rs.lib.time.DateUtils;
import rs.lib.util.CoreUtil;
import rs.lib.util.Timer;
import rs.lib.task.NewTaskEvent;
import rs.lib.thread.ThreadController;

import yo.lib.model.location.Location;
import yo.lib.model.location.StationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherLink;

public final class CurrentWeather {
    /**
     * Three hours; the normal age limit, in seconds, counted from the weather's update time.
     */
    private static final long DEFAULT_EXPIRATION_AGE_SEC = 3 * 60 * 60;
    /**
     * Eighty minutes; replaces both other limits whenever the location's StationInfo reports
     * isPws().
     */
    private static final long PWS_EXPIRATION_AGE_SEC = 80 * 60;
    private static final String LOG_TAG = "CurrentWeather";
    /**
     * Eight hours; used instead of the default when presentationSafeExpirationAge is set, unless
     * the PWS limit applies.
     */
    private static final long PRESENTATION_SAFE_EXPIRATION_AGE_SEC = 8 * 60 * 60;

    /**
     * Filled from cache JSON by update(); its updateTime drives the expiration timer.
     */
    public Weather weather;

    private WeatherLink myWeatherLink;
    private Location myLocation;
    private boolean myIsAutoUpdate = false;
    private boolean myIsExpired = false;
    private WeatherUpdater myAutoUpdater;
    private Timer myExpirationTimer;
    private JSONObject myDebugJson;
    private String myLastResponseProviderId;

    public Signal onChange;
    public Signal onNewTask;

    public CurrentWeather(Location location) {
        myLocation = location;

        weather = new Weather();

        // One-shot timer whose delay is replaced by updateExpired() before every start;
        // tickExpired is a field initializer, so it already exists here.
        myExpirationTimer = new Timer(1000, 1);
        myExpirationTimer.tickDispatcher.add(tickExpired);

        myWeatherLink = new WeatherLink();

        myAutoUpdater = new WeatherUpdater(location);
        myAutoUpdater.name = "current/" + myLocation.name;

        // These subscriptions stay active until dispose() removes them.
        WeatherManager.geti().onNewTask.add(onLoadTaskLaunch);
        WeatherManager.geti().getCache().onWeatherChange.add(onWeatherChange);
        WeatherManager.geti().onProviderChange.add(onGlobalProviderChange);

        onChange = new Signal();
        onNewTask = new Signal();
    }

    /**
     * Rebuilds the auto-updater request for the location's current id and provider, then shows
     * cached data at once before asking for fresh data.
     */
    public void onLocationChange() {
        WeatherRequest request = createLoadRequest();
        myAutoUpdater.setRequest(request);

        update();

        // The reload is skipped if dispose() has already cleared the location.
        AppContext.geti().mainThreadController.runNow(new Runnable() {
            @Override
            public void run() {
                if (myLocation != null) {
                    reload(false);
                }
            }
        });
    }

    /**
     * Creates current weather load request.
     */
    public WeatherRequest createLoadRequest() {
        // Uses getId(), while cache reads and task matching here use the resolved id.
        String locationId = myLocation.getId();
        return myLocation.getManager().createWeatherRequest(locationId, "current");
    }

    /**
     * True when the cache holds no fresh "current" entry for the request's location and provider.
     */
    public boolean needUpdate() {
        WeatherRequest request = createLoadRequest();
        return WeatherManager.geti().getCache().isExpired(request.locationId, request.requestId, request.providerId);
    }

    /**
     * Returns null when no YoServer exists. A manual reload bypasses both the local and the server
     * cache.
     */
    @Nullable
    @UiThread
    public WeatherTask reload(boolean manual) {
        if (YoServer.geti() == null) return null;
        WeatherRequest request = createLoadRequest();
        request.ignoreLocalCache = manual;
        request.ignoreServerCache = manual;
        // A running "current" task for this location is returned as is, so its own manual setting
        // stays and this call's flag is dropped.
        WeatherTask t = WeatherManager.geti().findWeatherTask(request.locationId, "current");
        if (t != null) {
            return t;
        }

        t = new WeatherTask(request);
        t.manual = manual;

        t.setName(t.getName() + ", from MetarCurrentWeather.post()");
        t.start();
        return t;
    }

    /**
     * Recomputes the expired flag from the weather's age and schedules the timer for the rest of
     * the allowed time. For example, an update 2 hours old (age 7200) under the 10800-second
     * default gives ms = 3600000, and the timer fires after 3601000 ms. The extra second puts the
     * tick just past the limit.
     */
    private void updateExpired() {
        setExpired(false);
        myExpirationTimer.stop();
        Date updateDate = getWeather().updateTime.value;
        // With no update time, the flag stays false and no timer runs.
        if (updateDate == null) return;
        Date now = DateUtils.now();
        long age = (long)((now.getTime() - updateDate.getTime()) / 1000f);
        // A future update time means the clocks disagree, so nothing is scheduled and the flag
        // stays false.
        if (age < 0L) {
            // skip, time error
            return;
        }
        long expirationAge = DEFAULT_EXPIRATION_AGE_SEC;
        if (presentationSafeExpirationAge) {
            expirationAge = PRESENTATION_SAFE_EXPIRATION_AGE_SEC;
        }

        Location location = myLocation;
        // After dispose() the location is null, so nothing is scheduled.
        if (location == null) return;
        StationInfo stationInfo = location.getInfo().getStationInfo();
        if (stationInfo != null  && stationInfo.isPws()) {
            expirationAge = PWS_EXPIRATION_AGE_SEC;
        }

        long ms = (expirationAge - age) * 1000;
        // Already past the limit: flag it at once instead of starting the timer.
        if (ms < 0) {
            setExpired(true);
            return;
        }
        myExpirationTimer.setDelay(ms + 1000);
        myExpirationTimer.setRepeatLimit(1);
        myExpirationTimer.start();
    }

    /**
     * Dispatches onChange only when the value actually changes.
     */
    public void setExpired(boolean isExpired) {
        if (myIsExpired == isExpired) return;
        myIsExpired = isExpired;
        Event e = new ValueEvent("change", new Object());
        onChange.dispatch(e);
    }

    public boolean isExpired() {
        return myIsExpired;
    }

    /**
     * Updates weather from cache
     */
    private void update() {
        final String resolvedId = getResolvedId();
        final String providerId = myLocation.getCurrentProviderId();
        AppContext.geti().mainThreadController.runNow(new Runnable() {
            @Override
            public void run() {
                if (myLocation == null)  return;
                WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(resolvedId, "current", providerId, false);
                // Debug JSON set via setDebugJson() replaces whatever the cache returned.
                if (myDebugJson != null) {
                    entity = new WeatherCacheEntity("debug", "debug", "debug");
                    entity.setJson(myDebugJson);
                }

                // The location thread is handed a clone, not the cache's own entity object.
                if (entity != null) {
                    entity = (WeatherCacheEntity)entity.clone();
                }

                final WeatherCacheEntity glEntity = entity;

                myLocation.getThreadController().runNow(new Runnable() {
                    @Override
                    public void run() {

                        // With no entity, json stays null and is passed on as null to the provider
                        // lookup, the Weather object and the link.
                        JSONObject json = null;
                        if (glEntity != null) {
                            json = glEntity.getJson();
                        }
                        myLastResponseProviderId = JsonUtil.getString(JsonUtil.getObject(json, "provider"), "id");
                        weather.reflectJson(json);
                        RsError error = glEntity == null ? null : glEntity.getError();
                        // A cached load error is copied onto the weather after its JSON has been
                        // applied.
                        if (error != null) {
                            weather.setError(error.getCode(), error.getMessage());
                        }
                        weather.apply();

                        JSONObject link = JsonUtil.getObject(json, "link");
                        myWeatherLink.readJson(link);

                        // Runs after apply() so that the expiration timer uses the new update
                        // time.
                        updateExpired();

                        Event e = new ValueEvent("change", new Object());
                        onChange.dispatch(e);

                    }
                });

            }
        });
    }

    /**
     * Runs on the main thread. It is skipped once dispose() has nulled the updater, but the flag
     * is still stored.
     */
    public void setAutoUpdate(final boolean b) {
        if (myIsAutoUpdate == b) return;
        myIsAutoUpdate = b;

        AppContext.geti().mainThreadController.runNow(new Runnable() {
            @Override
            public void run() {
                if (myAutoUpdater == null) {
                    return;
                }
                myAutoUpdater.run(b);
            }
        });
    }

    public Weather getWeather() {
        return weather;
    }

    public boolean have() {
        return weather.have;
    }

    /**
     * Forwards a new task through onNewTask only if it loads "current" data for this location's
     * resolved id and current provider.
     */
    public EventListener onLoadTaskLaunch =  new EventListener() {
        @Override
        public void onEvent(Event e) {

            if (myLocation == null) return;

            NewTaskEvent je = (NewTaskEvent)e;
            WeatherTask t = (WeatherTask)je.getTask();
            WeatherRequest request = t.getRequest();
            String locationId = request.locationId;
            String requestId = request.requestId;
            String providerId = request.providerId;
            boolean isTargetTask = CoreUtil.equalsNullSafe(locationId, getResolvedId()) && CoreUtil.equalsNullSafe(requestId, "current") && CoreUtil.equalsNullSafe(providerId, myLocation.getCurrentProviderId());

            if (isTargetTask) {
                NewTaskEvent event = new NewTaskEvent(t);
                onNewTask.dispatch(event);
            }
        }
    };

    public String getProviderId() {
        return myLocation.getCurrentProviderId();
    }

    public WeatherLink getWeatherLink() {
        return myWeatherLink;
    }

    @Override
    public String toString() {
        return weather.toString();
    }

    /**
     * On a global provider change, rebuilds the updater request and refreshes from the cache, then
     * starts a reload and signals a change. All of this runs on the location's thread.
     */
    private EventListener onGlobalProviderChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            ThreadController threadController = myLocation.getThreadController();
            // Without a thread controller the event is dropped.
            if (threadController == null) {
                new RuntimeException("threadController is null, skipped");
                return;
            }
            threadController.runNow(new Runnable() {
                @Override
                public void run() {
                    Location location = myLocation;
                    if (location != null && location.getId() != null) {
                        myAutoUpdater.setRequest(createLoadRequest());
                        update();
                        reload(false);
                        Event e = new ValueEvent("change", new Object());
                        onChange.dispatch(e);
                    }
                }
            });
        }
    };

    /**
     * Refreshes from the cache when a "current" entry for this location's resolved id changes.
     * Provider is not compared here.
     */
    private EventListener onWeatherChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            WeatherCache.WeatherChangeEvent e = (WeatherCache.WeatherChangeEvent)event;
            final String locationId = e.locationId;
            final String requestId = e.requestId;

            // A null location means the event arrived after dispose() had completed.
            if (myLocation == null) {
                throw new RuntimeException("myLocation is null");
            }

            // Events for a disposed location are ignored.
            if (!myLocation.isDisposed()) {
                myLocation.getThreadController().runNow(new Runnable() {
                    @Override
                    public void run() {
                        Location location = myLocation;
                        boolean isTargetTask = location != null && CoreUtil.equalsNullSafe(locationId, location.getResolvedId()) && CoreUtil.equalsNullSafe(requestId, "current");
                        if (isTargetTask) {
                            update();
                        }
                    }
                });
            }
        }
    };

    /**
     * Stops the timer and detaches all three listeners at once. The updater and the location are
     * released later, on the main thread, so code already queued there still finds them.
     */
    public void dispose() {
        myExpirationTimer.stop();
        WeatherManager.geti().onNewTask.remove(onLoadTaskLaunch);
        WeatherManager.geti().getCache().onWeatherChange.remove(onWeatherChange);
        WeatherManager.geti().onProviderChange.remove(onGlobalProviderChange);
        AppContext.geti().mainThreadController.runNow(new Runnable() {
            @Override
            public void run() {
                myAutoUpdater.dispose();
                myAutoUpdater = null;
                myLocation = null;
            }
        });
    }

    public Date getUpdateTime() {
        return weather.updateTime.value;
    }

    /**
     * Cache entries and task matches are keyed by this id, not by getId().
     */
    private String getResolvedId() {
        return myLocation.getResolvedId();
    }

    /**
     * The provider id from the "provider" object of the JSON most recently applied.
     */
    public String getLastResponseProviderId() {
        return myLastResponseProviderId;
    }

    /**
     * Fires once, when the delay set by updateExpired() runs out.
     */
    private EventListener tickExpired = new EventListener() {
        @Override
        public void onEvent(Event event) {
            setExpired(true);
        }
    };

    public WeatherUpdater getAutoUpdater() {
        return myAutoUpdater;
    }

    /**
     * Non-null JSON overrides cache data on every later update(). Setting null returns to cached
     * data.
     */
    public void setDebugJson(JSONObject json) {
        myDebugJson = json;
        update();
    }

    /**
     * Read only when updateExpired() runs, so a change takes effect on the next update.
     */
    public boolean presentationSafeExpirationAge = false;

}
