/*
 * Keeps downloaded weather in memory, keyed by location, request kind and provider, and writes
 * changed entries to a database on background tasks. A finished load goes through update, which
 * refreshes the location's server info, may adjust the app's GMT offset, stores the result or the
 * error in an entity, flags it, invalidates the holder and dispatches a change event. Validation
 * runs save, which first purges old entries and those with no successful download, then hands the
 * flagged entities to a SaveTask. Only one save runs at a time; a save asked for meanwhile is
 * started again when the running one finishes. Reading or writing entries off the main thread
 * throws.
 */
package yo.lib.model.weather.cache;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.Log2;
import rs.lib.AppContext;
import rs.lib.validation.DataHolder;
import rs.lib.json.JsonUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.task.BackgroundTask;
import rs.lib.task.Task2;
import rs.lib.time.DateUtils;
import rs.lib.util.CoreUtil;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;

/**
 * Entries sit in a ConcurrentHashMap given to DataHolder; doValidate is the hook where this holder
 * turns validation into saving.
 */
public class WeatherCache extends DataHolder<Map<String, WeatherCacheEntity>> {
    private static final String LOG_TAG = "WeatherCache";

	/**
	 * Max age of cached current weather before it gets purged, 24 hours.
	 */
	private static long CURRENT_WEATHER_EXPIRATION_MS = 86400000L;

    /**
     * Max age of cached forecast weather before it gets purged, 3 days.
     */
    private static long FORECAST_WEATHER_EXPIRATION_MS = 259200000L;

    /**
     * Must be set for purge to do anything; while it is null, purge returns at once and save still
     * goes on without removing any entry.
     */
    public UsedLocationIdsProvider usedLocationIdsProvider;

    /**
     * Receives a WeatherChangeEvent after update, after putEntity, and after put when notifyChange
     * is true.
     */
    public Signal onWeatherChange = new Signal();
    /**
     * Set when save is called while a SaveTask is running; onSaveTaskFinish then starts one more
     * SaveTask and clears it.
     */
    private boolean myIsSavePending;
    /**
     * Non-null from the start of a save until onSaveTaskFinish runs, and save refuses to start a
     * second task while it is set.
     */
    private Task2 myRunningSaveTask;
    private String path = null;

    public WeatherCache() {
        super(new ConcurrentHashMap<>());
    }

    @MainThread
    @Override
    protected void doValidate() {
        // Every validation pass ends in a save, so the invalidate calls in update and put lead to
        // persisting the flagged entities.
        log("doValidate");
        super.doValidate();
        save();
    }

    @MainThread
    private void save() {
        log("save");
        if (Thread.currentThread() != AppContext.geti().mainThreadController.getThread()) throw new RuntimeException("Not main thread");
        // Further calls made during a running save only set the pending flag, so any number of
        // them leads to a single extra save.
        if (myRunningSaveTask != null) {
            log("save: Attemt to save while saving");
            myIsSavePending = true;
            return;
        }

        // Purging first removes stale entries from the map, so getEntitiesForSaving below can no
        // longer pick them up.
        purge();

        // getEntitiesForSaving clears the flags now, so an entity changed after this point is
        // picked up by the next save.
        myRunningSaveTask = new SaveTask(getEntitiesForSaving());
        myRunningSaveTask.onFinishSignal.add(onSaveTaskFinish);
        try {
            myRunningSaveTask.start();
        }
        catch(OutOfMemoryError e) {}
    }

    /**
     * Returns only the flagged entities and resets each flag while collecting, so a second call
     * right after returns none of them; for example 5 cached entries with 2 flagged give a list of
     * 2 and leave all 5 unflagged.
     */
    private List<WeatherCacheEntity> getEntitiesForSaving() {
        Map<String, WeatherCacheEntity>  data = getData();
        List<WeatherCacheEntity> updatedEntities = new ArrayList<>(data.size());
        for(String key: data.keySet()) {
            WeatherCacheEntity entity = data.get(key);
            if (entity.isUpdated()) {
                updatedEntities.add(data.get(key));
                entity.setUpdated(false);
            }
        }
        log("getUpdatedEntities: total=%d, updated=%d", data.size(), updatedEntities.size());
        return updatedEntities;
    }

    /**
     * Applies a finished load. A cancelled task is dropped before the thread check. On error the
     * entity is created if needed and only its error changes, so older json stays readable. On
     * success the weather object replaces the json, the error is cleared and the success time and
     * max-age are set. Both paths then set the download time and station id, flag the entity,
     * invalidate and dispatch one event.
     */
    public void update(WeatherLoadTask task) {
        if (Log2.VERBOSE) Log2.log("WeatherManager.update()");
		log("update: %s", task);

		if (task.isCancelled()) return;
		
		if (Thread.currentThread() != AppContext.geti().mainThreadController.getThread()) throw new RuntimeException("Not main thread");
		WeatherRequest request = task.getRequest();
		String locationId = request.locationId;
		String requestId = request.requestId;
		String providerId = request.providerId;
		if (Log2.VERBOSE)
            Log2.log("WeatherManager.update(), locationId=" + locationId + ", requestId=" + requestId + ", providerId=" + providerId);

		JSONObject response = task.getJson();
		// Runs before the error check, so it also sees whatever response a failed task carries.
		updateServerLocationInfo(request, response);
		// Only current-weather responses are used to correct the GMT offset.
		if (requestId == "current") {
			updateLocalGmtCorrection(response);
		}
		// Taken once, so the download time and the successful download time of one update share
		// the same instant.
		Date gmt = DateUtils.now();
		WeatherCacheEntity entity;
        RsError error = task.getError();
		if (error != null) {
			// create is true so that a failure for a key that was never cached still leaves an
			// entity holding the error.
			entity = getEntity(locationId, requestId, providerId, true);
			entity.setError(error);
		}
		else {
			if (response == null) {
                String msg = "url=" + task.getUrl() + ", error=" + error + ", task.cancelled=" + task.isCancelled();
                // Debug builds stop here; other builds log it and leave the cache untouched, with
                // no flag and no event.
                if (Log2.DEBUG) throw new RuntimeException("WeatherCache.update(), response is null\n" + msg);
                Log2.warning("WeatherCache.update(), response is null", msg);
                return;
			}
			JSONObject weather = JsonUtil.getObject(response, "weather");
			if (weather == null) {
				if (Log2.DEBUG) throw new RuntimeException("weather is null, response...\n" + response.toString() + ", url=" + task.getUrl());
				Log2.error("weather is null, response...\n" + response.toString());
				return;
			}
			
			// debug-only sanity check of the forecast cloud and precipitation values
			if (Log2.DEBUG && (requestId == "forecast")) {
				// Missing intervals pass; each cloud value must be one of five names and each
				// precipitation intensity one of four, otherwise debug builds throw.
				JSONArray intervalArray = JsonUtil.getArray(JsonUtil.getObject(weather, "intervals", false), "interval", false);
				if (intervalArray != null) {
					int n = intervalArray.length();
					for(int i = 0; i < n; i++) {
						JSONObject interval;
						try {
							interval = (JSONObject)intervalArray.get(i);
						} catch (JSONException e) {
							Log2.logException(e);
							// An interval that cannot be read ends the check for the rest of the
							// list instead of failing it.
							break;
						}
						
						String value = JsonUtil.getString(JsonUtil.getObject(interval, "sky/clouds", false), "value");
						if (value != null) {
							if (!CoreUtil.equalsNullSafe(value, "clear")
									&& !CoreUtil.equalsNullSafe(value, "fair")
										&& !CoreUtil.equalsNullSafe(value, "partlyCloudy")
											&& !CoreUtil.equalsNullSafe(value, "mostlyCloudy")
												&& !CoreUtil.equalsNullSafe(value, "overcast")) {
								throw new RuntimeException("unexpected cloud value, value=\"" + value + "\"\nurl=" + task.getUrl());
							}
						}
						
						
						JSONObject precipitation = JsonUtil.getObject(interval, "sky/precipitation", false);
						if (precipitation != null) {
							String intensity = JsonUtil.getString(precipitation, "intensity");					
							if (intensity != null) {
								if (!CoreUtil.equalsNullSafe(intensity, "unknown")
										&& !CoreUtil.equalsNullSafe(intensity, "heavy")
											&& !CoreUtil.equalsNullSafe(intensity, "regular")
												&& !CoreUtil.equalsNullSafe(intensity, "light")) {
									throw new RuntimeException("unexpected intensity value, value=\"" + intensity + "\"\nurl=" + task.getUrl());
								}
							}
						}
					}
				}
			}
						
			// Invalidation and notification are off here because update invalidates and dispatches
			// once at its end.
			entity = put(locationId, requestId, providerId, weather, false, false);
			entity.setError(null);
			Date downloadTime = DateUtils.cloneDate(gmt);
			entity.setSuccessfulDownloadTime(downloadTime);
			
			JSONObject responseHeaders = JsonUtil.getObject(response, "httpHeaders");
			// Without headers the new json and success time are already stored, but the entity is
			// not flagged, invalidated or announced, and its max-age keeps its old value.
			if (responseHeaders == null) {
				Log2.warning("WeatherCache.this.fillResponse(), httpHeaders missing");
				return;
			}
			// A missing or non-numeric maxAge header stores -1, which the entity turns into its
			// default delay of 1800 seconds.
			entity.setExpireAgeSec(responseHeaders);
		}
        if (Log2.VERBOSE) Log2.log("WeatherCache.update(), before entity.setDownloadTime(), gmt="  + gmt + ", gmt.toString()=" + EntityTypeConverter.downloadTimeToString(gmt));
		entity.setDownloadTime(gmt);
		// Taken from the request, so it is null when the request named no station.
		entity.setStationId(request.stationId);
        // The flag puts this entity in the next list from getEntitiesForSaving.
        entity.setUpdated(true);

        invalidate();

		WeatherChangeEvent e = new WeatherChangeEvent(locationId, requestId, providerId);
		onWeatherChange.dispatch(e);
	}

    /**
     * Short form that flags the entity, invalidates and dispatches a change event.
     */
    @MainThread
    public WeatherCacheEntity put(String locationId, String requestId, String providerId, JSONObject json) {
        return put(locationId, requestId, providerId, json, true, true);
    }

    /**
     * An existing entity for the key is reused, so its times, error and station survive and only
     * the json is replaced. The invalidate argument also decides the updated flag, so with it
     * false the entity is not saved by the next save unless flagged later.
     */
    @MainThread
	public WeatherCacheEntity put(String locationId, String requestId, String providerId, JSONObject json, boolean invalidate, boolean notifyChange) {
        if (Thread.currentThread() != AppContext.geti().mainThreadController.getThread()) throw new RuntimeException("Not main thread");
        locationId = LocationUtil.normalizeId(locationId);
        log("put: locationId=%s, requestId=%s, providerId=%s, invalidate=%b, notifyChange=%b", locationId, requestId, providerId, invalidate, notifyChange);

        String nodeKey = LocationUtil.normalizeId(locationId);
        String cacheKey = createCacheKey(nodeKey, requestId, providerId);
        Map<String, WeatherCacheEntity> data = getData();
        WeatherCacheEntity entity = data.get(cacheKey);
        if (entity == null) {
            entity = new WeatherCacheEntity(locationId, requestId, providerId);
        }
        entity.setJson(json);
		data.put(cacheKey, entity);
	    if (invalidate) {
	        entity.setUpdated(true);
            log("put: invalidating ...");
            invalidate();
        }
        if (notifyChange) {
            log("put: notifying ...");
            WeatherChangeEvent e = new WeatherChangeEvent(locationId, requestId, providerId);
            onWeatherChange.dispatch(e);
        }
		return entity;
	}

    /**
     * Stores the given entity under its key, replacing any previous one, and dispatches a change;
     * it neither flags nor invalidates, so it is not saved unless something flags it later.
     */
    @MainThread
    public void putEntity(@NonNull WeatherCacheEntity entity) {
        if (Thread.currentThread() != AppContext.geti().mainThreadController.getThread()) throw new RuntimeException("Not main thread");
        log("putEntity: %s", entity);
        // getProviderId maps the stored empty provider back to null, so this key matches the one
        // put and getEntity build for a null provider.
        String cacheKey = createCacheKey(LocationUtil.normalizeId(entity.getLocationId()), entity.getRequestId(), entity.getProviderId());
        getData().put(cacheKey, entity);
        WeatherChangeEvent e = new WeatherChangeEvent(entity.getLocationId(), entity.getRequestId(), entity.getProviderId());
        onWeatherChange.dispatch(e);
    }

    /**
     * Copies the provider id and station from the response into the location's server info, only
     * for values the request did not fix itself. An unknown location is logged and skipped. The
     * location info is applied, with its server delta set, only when the server info reports
     * itself invalid.
     */
    private void updateServerLocationInfo(WeatherRequest request, JSONObject r) {
	    String locationId = request.locationId;
	    String requestId = request.requestId;
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if (info == null) {
			Log2.error("WeatherManager.updateLocationInfo(), info missing, id=" + locationId);
			return;
		}
		ServerLocationInfo serverInfo = info.getServerInfo();
		JSONObject provider = JsonUtil.getObject(r, "weather/provider");
		String providerId = JsonUtil.getString(provider, "id");
		if (CoreUtil.equalsNullSafe("current", requestId)) {
		    // A request that named its own provider or station leaves the stored one unchanged.
		    if (request.providerId == null) {
                serverInfo.setCurrentProviderId(providerId);
            }
            if (request.stationId == null) {
                StationInfo stationInfo = StationInfo.fromJson(JsonUtil.getObject(r, "weather/station"));
                serverInfo.setStationInfo(stationInfo);
            }
		}
		else if (CoreUtil.equalsNullSafe("forecast", requestId)) {
		    if (request.providerId == null) {
                serverInfo.setForecastProviderId(providerId);
            }
        }
		if (serverInfo.isInvalid()) {
			if (Log2.VERBOSE) Log2.log("WeatherCache.updateServerLocationInfo(), before serverInfo.apply(), locationId=" + locationId);
			serverInfo.apply();
			info.requestDelta().server = true;
			info.apply();
		}
	}

	/**
	 * Builds {id, message}, where id is the RsError id for an RsError and the class name for any
	 * other exception; a failing JSON put is rethrown unchecked.
	 */
	private JSONObject createErrorNode(Exception e) {
		JSONObject node = new JSONObject();
		try {
			String className = e.getClass().getName();
			String code = (e instanceof RsError) ? ((RsError)e).getId() : className;
			node.put("id", code);
			node.put("message", e.getMessage());
		} catch (Exception e2) {
			throw new RuntimeException(e2);
		}
		return node;
	}
	
	/**
	 * A missing entity counts as expired, and none is created for the lookup.
	 */
	public boolean isExpired(String locationId, String requestId, String providerId) {
		WeatherCacheEntity entity = getEntity(locationId, requestId, providerId, false);
		if (entity == null) return true;
		return entity.isExpired();
	}

    /**
     * Returns the json of the cached entity. Creates the entity if it misses and create is true.
     * @return the node or null if it does not exist.
     */
    public JSONObject getNode(String locationId, String requestId, String providerId, boolean create) {
        WeatherCacheEntity entity = getEntity(locationId, requestId, providerId, create);
        return entity == null ? null: entity.getJson();
    }


    /**
     * Returns the cached entity by location id, request id and provider id. Creates the entity if it misses and create is true.
     * @return the entity or null if it does not exist.
     */
    public WeatherCacheEntity getEntity(String locationId, String requestId, String providerId, boolean create) {
        // The location id is normalized, so ids that normalize alike share one entry. A newly
        // created entity is not flagged, so it is not saved until something flags it.
        if (Thread.currentThread() != AppContext.geti().mainThreadController.getThread()) throw new RuntimeException("Not main thread");
        locationId = LocationUtil.normalizeId(locationId);
        String cacheKey = createCacheKey(locationId, requestId, providerId);
        Map<String, WeatherCacheEntity> data = getData();
        WeatherCacheEntity entity = data.get(cacheKey);
        if (entity == null && create) {
            entity = new WeatherCacheEntity(locationId, requestId, providerId);
            data.put(cacheKey, entity);
        }

		return entity;
	}

    @NonNull
    private String createCacheKey(String locationId, String requestId, String providerId) {
        String cacheKey = locationId + "_" + requestId;
        if (providerId != null) {
            cacheKey = cacheKey + "_" + providerId;
        }
        return cacheKey;
    }

    /**
     * Carries the key parts of the changed entry; put sends the normalized location id, update the
     * id as found in the request.
     */
    public static class WeatherChangeEvent extends Event {

		public String locationId;
		public String requestId;
        public String providerId;

        public WeatherChangeEvent(String locationId, String requestId, String providerId) {
            super("change");
            this.locationId = locationId;
            this.requestId = requestId;
            this.providerId = providerId;
        }
    }

    /**
	 * Removes expired entities from the cache and deletes them from the database.
	 */
	private void purge() {
        log("purge");
        Date now = DateUtils.now();

        // Without the provider nothing is removed, not even expired entries.
        if (usedLocationIdsProvider == null) {
            Log2.warning("WeatherCache.purge() skipp, usedLocationIdsProvider missing");
            return;
        }
        Set<String> usedLocationIdList = usedLocationIdsProvider.provideUsedLocationIds();

        Map<String, WeatherCacheEntity> data = getData();
        List<WeatherCacheEntity> entities = new ArrayList<>();
        Iterator<String> it = data.keySet().iterator();
        while(it.hasNext()) {
            String key = it.next();
            WeatherCacheEntity entity = data.get(key);
            String locationId = entity.getLocationId();
            LocationInfo info = LocationInfoCollection.geti().get(locationId);
            if (info != null) {
                info.getName();
            }

			if (entity.getJson() == null) continue;

            // check expiration date and remove entity if it is outdated
            String requestId = entity.getRequestId();
			long maxAgeMs = CURRENT_WEATHER_EXPIRATION_MS;
			// indexOf returning 0 means the request id starts with "forecast", so any forecast
			// variant gets the longer limit.
			if (requestId.indexOf("forecast") == 0) maxAgeMs = FORECAST_WEATHER_EXPIRATION_MS;
			Date downloadTime = entity.getSuccessfulDownloadTimeAsDate();
			if (downloadTime == null) {
                log("purge: successfullDownloadTime null so removing " + entity);
				// ConcurrentHashMap iterators support removal, so entries can be dropped while the
				// loop walks the keys.
				it.remove();
				data.remove(key);
                entities.add(entity);
				continue;
			}
			long ageMs = now.getTime() - downloadTime.getTime();
			boolean isExpired = ageMs > maxAgeMs;
            if (isExpired) {
                log("purge: Weather request removed because it is expired " + entity);
                it.remove();
                data.remove(key);
                entities.add(entity);
                continue;
            }

            // Dividing by 3.6E06 turns milliseconds into hours, so 7,200,000 ms is logged as 2.
            log("purge: request=" + entity.getRequestId() + ", expired=" + isExpired + ", age.hours=" + (long)(ageMs / 3.6E06F));
            boolean contains = usedLocationIdList.contains(locationId);
            if (!contains) {
            }
        }

        if (!entities.isEmpty()) {
            // The map has already changed on the main thread; only the database delete of all
            // removed entities runs in one background task.
            new BackgroundTask() {

                @Override
                protected void doRun() {
                    WeatherCache.this.log("performDelete: records to remove %d", entities.size());
                    WeatherCacheEntity[] arr = new WeatherCacheEntity[entities.size()];
                    entities.toArray(arr);
                    WeatherDatabaseHolder.geti().deleteAll(arr);
                }
            }.start();
        }
	}


    /**
	 * Saves the given entities to the database in the background.
	 */
	private class SaveTask extends BackgroundTask {

        /**
         * These are the map's own entity objects, not copies.
         */
        private final List<WeatherCacheEntity> myEntities;

        public SaveTask(List<WeatherCacheEntity> entities) {
            myEntities = entities;
        }

        @Override
        protected void doRun() {
            WeatherCache.this.log("performSave");
            WeatherCache.this.log("performSave: entities %d", myEntities.size());
            WeatherCacheEntity[] arr = new WeatherCacheEntity[myEntities.size()];
            myEntities.toArray(arr);
            WeatherDatabaseHolder.geti().insertAll(arr);
        }
	}

	/**
	 * Detaches itself from the finished task and clears it; if a save was asked for meanwhile, it
	 * starts a new SaveTask with the entities flagged since, without purging first.
	 */
	private EventListener onSaveTaskFinish = new EventListener() {

		@MainThread
		@Override
		public void onEvent(Event event) {
            // Read before the task reference is cleared, since the elapsed time comes from the
            // finished task.
            log("onEvent: save complete, time=" + (System.currentTimeMillis() - myRunningSaveTask.getStartMs()) + " ms");
			myRunningSaveTask.onFinishSignal.remove(onSaveTaskFinish);
            myRunningSaveTask = null;
            if (myIsSavePending) {
                myIsSavePending = false;
                log("restarting save task ...");
                myRunningSaveTask = new SaveTask(getEntitiesForSaving());
                myRunningSaveTask.onFinishSignal.add(onSaveTaskFinish);
                try {
                    myRunningSaveTask.start();
                }
                catch(OutOfMemoryError e) {
                    Log2.severe("WeatherCache, myRunningSaveTask.start(), OutOfMemory");
                }
            }
		}
	};
	
	// logging is disabled
	private void log(String message, Object ... params) {
	}
	
	/**
	 * Sets the local GMT correction from the server time, rounded to 30 minutes.
     */
	@UiThread
    private void updateLocalGmtCorrection(JSONObject response) {
	    // Shifts the device time by Date.getTimezoneOffset() minutes and compares it with the
	    // server time in minutes. For example a delta of 43 minutes gives 43/30 = 1.43, rounded to
	    // 1, a correction of 30; a delta of -50 gives -1.67, rounded to -2, a correction of -60.
	    // The offset is set only when it differs from the current one.
	    if (Thread.currentThread() != AppContext.geti().mainThreadController.getThread()) throw new RuntimeException("Not main thread");
        // A null response or an unreadable serverTime leaves the offset as it is.
        if (response == null) return;
        Date serverGmt = DateUtils.parseIsoDateTime(JsonUtil.getString(response, "serverTime"));
        if (serverGmt == null) return;
        Date localGmt = new Date();
        localGmt.setTime(localGmt.getTime() + 60000L * localGmt.getTimezoneOffset());
        int localOffsetMin = (int)DateUtils.minutesSinceEpoch(localGmt);
        int serverOffsetMin = (int)DateUtils.minutesSinceEpoch(serverGmt);
        int deltaMin = serverOffsetMin - localOffsetMin;
        int gmtCorrectionMin = Math.round((float)deltaMin / 30f) * 30;
        int localGmtCorrectionMin = DateUtils.getOffsetMinutes();
        if (localGmtCorrectionMin != gmtCorrectionMin) {
            Log2.warning("Significant GMT difference between this computer and Skyline server.\ndelta: " + gmtCorrectionMin +
                            " min, gmt correction: " + gmtCorrectionMin + " min\nserverGmt=" + serverGmt + "\nlocalGmt=" + localGmt);
            DateUtils.setOffsetMinutes(gmtCorrectionMin);
        }
    }

    /**
     * Supplies the set of location ids that purge reads once per run.
     */
    public abstract static class UsedLocationIdsProvider {

        /**
         * Returns ids of the locations that are in use.
         */
        public abstract Set<String> provideUsedLocationIds();
    }
}
