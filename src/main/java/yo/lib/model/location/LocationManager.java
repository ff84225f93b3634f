/*
 * Keeps the app's location state: the selected and home ids, a capped recents list with favorites
 * pinned at the front, and geolocation and IP-detected location info. Mutators do not notify
 * anyone directly. They set flags on a pending LocationManagerDelta obtained from requestDelta(),
 * and apply() later hands that delta to onChange listeners on the main thread. resolveId turns the
 * symbolic home id into a concrete id, and the provider methods build fallback chains on top of it
 * to choose weather providers. setGeoLocationMonitor must run before start() or
 * setGeoLocationEnabled(true), because watching dereferences the monitor.
 */
package yo.lib.model.location;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.event.ValueEvent;
import rs.lib.json.JsonUtil;
import rs.lib.task.TaskEvent;
import rs.lib.thread.ThreadController;
import rs.lib.util.CoreUtil;

import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.skyeraser.util.Logger2;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LocalLandscapeInfo;
import yo.lib.stage.landscape.photo.PhotoLandscape;

public class LocationManager {
	
	/**
	 * Filled from the "location" array by readFavoriteLocationsJson and written back by
	 * writeFavoriteLocationsJson; stays null until the read happens.
	 */
	@Deprecated
	private ArrayList<String> myFavoriteLocations;
	/**
	 * User switch for geolocation; it decides whether "home" resolves to the geolocated id and
	 * whether the monitor is watched.
	 */
	private boolean myIsGeoLocationEnabled;
	/**
	 * May hold the symbolic Location.ID_HOME rather than a concrete id; callers pass it through
	 * resolveId.
	 */
	private String mySelectedId;
	private String myHomeId;
	private GeoLocationMonitor myGeoLocationMonitor;
	private IpLocationInfo myIpLocationInfo;
	public Signal onChange = new Signal();
    private GeoLocationInfo myGeoLocationInfo;
    /**
     * True while subscribed to the monitor; updateGeoLocationWatching compares it with
     * myIsGeoLocationEnabled so subscribe and release happen once per transition.
     */
    private boolean myIsMonitoringGeoLocation = false;
	private static final String LOG_TAG = "LocationManager";
	/**
	 * Ordered ids: a contiguous block of favorites first, then non-favorites with the most
	 * recently selected first. Every id here is expected to have an entry in myRecentLocationMap,
	 * which is dereferenced without null checks.
	 */
	private List<String> myRecentLocations;
	/**
	 * Favorite flag per recent id; entries outlive removal from the list when purgeOldRecents
	 * trims it.
	 */
	private Map<String, RecentLocation> myRecentLocationMap;
	/**
	 * Cap used by purgeOldRecents and by readRecentLocationsJson when loading.
	 */
	private static final int MAX_RECENTS_SIZE = 30;
	private Context myContext;
	private ServerLocationInfoLoadTask myIpLocationDetectTask;

	/**
	 * Geolocation starts disabled and no monitor is set; the delta stays null until the first
	 * change.
	 */
	public LocationManager(Context context) {
		myIsGeoLocationEnabled = false;

		myRecentLocations = new ArrayList<String>();
		myRecentLocationMap = new HashMap<String, LocationManager.RecentLocation>();
		myContext = context;
        myGeoLocationInfo = new GeoLocationInfo();
	}
	
	/**
	 * Main thread only. The manager unsubscribes before disposing the monitor so no callback
	 * arrives on a disposed monitor; the geolocation info is dropped together with the monitor.
	 */
	public void dispose() {
		if (Thread.currentThread() != AppContext.geti().mainThreadController.getThread2()) throw new RuntimeException("Not main thread");
		if (myIsMonitoringGeoLocation) {
            myGeoLocationMonitor.onLastGeoLocationChange.remove(onLastGeoLocationChange);
            myIsMonitoringGeoLocation = false;
		}
		if (myGeoLocationMonitor!=null) {
			myGeoLocationMonitor.dispose();
			myGeoLocationMonitor = null;
            myGeoLocationInfo = null;
		}
		if (myIpLocationDetectTask!=null) {
			myIpLocationDetectTask.cancel();
			myIpLocationDetectTask = null;
		}
	}
	
	/**
	 * Must precede start() and any enabling of geolocation, since updateGeoLocationWatching uses
	 * it without a null check.
	 */
	public void setGeoLocationMonitor(GeoLocationMonitor v) {
		myGeoLocationMonitor = v;
	}

	/**
	 * Call after the favorites JSON is read, because reading only sets the geolocation flag and
	 * does not subscribe.
	 */
	public void start() {
		updateGeoLocationWatching();
	}
	
	/**
	 * Edge-triggered: it acts only when the enabled flag differs from the current watching state,
	 * so repeated calls do not add the listener twice.
	 */
	private void updateGeoLocationWatching() {
		boolean  wasWatching = myIsMonitoringGeoLocation;
		boolean isWatching = myIsGeoLocationEnabled;
		if (wasWatching == isWatching) return;
		myIsMonitoringGeoLocation = isWatching;
		if (!isWatching) {
            myGeoLocationMonitor.onLastGeoLocationChange.remove(onLastGeoLocationChange);
            myGeoLocationMonitor.releaseWatching();
		} else {
            myGeoLocationMonitor.onLastGeoLocationChange.add(onLastGeoLocationChange);
            myGeoLocationMonitor.requestWatching();
		}
	}

    /**
     * When geolocation is enabled, a new geolocated position changes what "home" resolves to, so a
     * home change is flagged. apply() then runs at once, which also flushes any other pending
     * flags.
     */
    private EventListener onLastGeoLocationChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (myIsGeoLocationEnabled) requestDelta().home = true;
            apply();
        }
    };

	/**
	 * Locale.US forces a '.' decimal separator whatever the device locale; for example 12.3456789
	 * becomes "12.34568".
	 */
	public static String formatEarthCoordinate(double v) {
		return String.format(Locale.US, "%.5f", v);
	}
	
	/**
	 * Inserts the ids at the front in their given order, each marked favorite; for example [a,b]
	 * plus [x,y] gives [x,y,a,b]. No duplicate removal or purge happens here, and no delta is
	 * raised.
	 */
	public synchronized void putToRecents(List<String> locationIdList) {
		Log2.logFormat(LOG_TAG, "addToRecents: %d", locationIdList.size());
		myRecentLocations.addAll(0, locationIdList);
        for (String id:locationIdList) {
            myRecentLocationMap.put(id, new RecentLocation(true));
        }
	}

	/**
	 * Trims from the tail down to MAX_RECENTS_SIZE. Favorites sit at the front, so a favorite at
	 * the tail means every entry is a favorite, and trimming stops rather than drop one.
	 */
	private void purgeOldRecents() {
		while (myRecentLocations.size()>MAX_RECENTS_SIZE) {
			String recentId = myRecentLocations.get(myRecentLocations.size() - 1);
			if (myRecentLocationMap.get(recentId).isFavorite) return;
			myRecentLocations.remove(myRecentLocations.size() - 1);
			Log2.logFormat(LOG_TAG, "removeOldRecents: removing %s", recentId);
		}
	}

	@Nullable
	public synchronized String getRecentLocation() {
        // Index 0 is the first pinned favorite when favorites exist, not necessarily the last
        // selected id.
        return myRecentLocations.isEmpty() ? null : myRecentLocations.get(0);
	}

	/**
	 * Returns the live list; callers reading it outside the lock can see concurrent changes.
	 */
	public synchronized List<String> getRecentLocations() {
		return myRecentLocations;
	}

	/**
	 * The id must be in the recents map; an unknown id fails with a NullPointerException.
	 */
	public boolean isFavorite(String id) {
		return myRecentLocationMap.get(id).isFavorite;
	}
	
	public synchronized void clearRecents() {
		myRecentLocations.clear();
        myRecentLocationMap.clear();
		invalidate();
	}
	
	public synchronized String getSelectedId() {
		return mySelectedId;
	}

	public synchronized void selectLocation(String id) {
		selectLocation(id, false);
	}
	
	/**
	 * With unimportant set, only the selection changes and recents stay untouched. The delta is
	 * only flagged; listeners hear about it after apply(). Selecting the current id again does
	 * nothing.
	 */
	public synchronized void selectLocation(String id, boolean unimportant) {
		if (CoreUtil.equalsNullSafe(mySelectedId, id)) return;
		mySelectedId = id;
		if(resolveId(id) != null && !unimportant){
			putToRecents(id);
			purgeOldRecents();
		}
		LocationManagerDelta delta = requestDelta();
		delta.selection = true;
	}
	
	/**
	 * Moves a non-favorite id to the head of the non-favorite block; favorites keep their place.
	 * Example: [F1,F2,a,b] with F1 and F2 favorites; selecting b removes it, finds the last
	 * favorite at 1, and inserts at 2, giving [F1,F2,b,a].
	 */
	private void putToRecents(String id) {
		boolean exists = myRecentLocationMap.containsKey(id);
		if (exists) {
            if (myRecentLocationMap.get(id).isFavorite) return;
			myRecentLocations.remove(id);
		}
		int i = findLastFavoriteLocationIndex();
		i = i <0 ? 0 : i + 1;
		myRecentLocations.add(i, id);
		if(!exists) myRecentLocationMap.put(id, new RecentLocation());
	}

    /**
     * Re-inserts the id at the favorite/non-favorite boundary so the favorites block stays
     * contiguous. Example: in [F1,a,b], favoriting b removes it, finds the last favorite at 0, and
     * yields [F1,b,a]. Unfavoriting F1 in [F1,F2,a] yields [F2,F1,a]. The id must already be a
     * recent; an unknown id throws.
     */
    public synchronized void setFavoriteLocation(String id, boolean isFavorite) {
        Logger2.logVerbose(LOG_TAG, "setFavoriteLocation: %s, %b", id, isFavorite);
        if (!myRecentLocationMap.containsKey(id)) throw new RuntimeException("unknown location id" + id);
        RecentLocation recentLocation = myRecentLocationMap.get(id);
        if (recentLocation.isFavorite == isFavorite) return;
        recentLocation.isFavorite = isFavorite;
        myRecentLocations.remove(id);
        int i = findLastFavoriteLocationIndex();
        i = i < 0 ? 0 : i + 1;
        myRecentLocations.add(i, id);

        LocationManagerDelta delta = requestDelta();
        delta.selection = true;
    }

	/**
	 * Scans only the leading run of favorites and returns -1 for an empty list or a non-favorite
	 * first entry; the result is correct only while favorites stay contiguous at the front.
	 */
	private int findLastFavoriteLocationIndex() {
		int n = myRecentLocations.size();
        int r = -1;
		for (int i = 0; i<n; i++){
			String id = myRecentLocations.get(i);
			if(!myRecentLocationMap.get(id).isFavorite) break;
			r = i;
		}
		return r;
	}

    public synchronized void readRecentLocationsJson(JSONObject o) throws JSONException {
        readRecentLocationsJson(o, false);
    }

	/**
	 * Replaces the list but adds to the existing map rather than clearing it. The 30-entry cap is
	 * applied before skipping non-object entries, so skipped entries still count toward it. With
	 * convert set, every loaded id becomes a favorite. Ids are normalized, and stored order is
	 * kept as is.
	 */
	public synchronized void readRecentLocationsJson(JSONObject o, boolean convert) throws JSONException {
        if (o == null) return;
        JSONArray array = JsonUtil.wrapArray(o.get("location"));

        int n = Math.min(array.length(), MAX_RECENTS_SIZE);
        myRecentLocations = new ArrayList<String>();
        Log2.logFormat(LOG_TAG, "readRecentLocationsJson: %d", n);
        for (int i = 0; i < n; i++) {
            Object ob = array.get(i);
            if (!(ob instanceof JSONObject)) {
                Log2.severeTagged("LocationManager.readRecentLocationsJson()", "ob="+ob);
                continue;
            }

            JSONObject jo = array.getJSONObject(i);
            String locationId = JsonUtil.getString(jo, "id");
            boolean isFavorite = JsonUtil.getBoolean(jo, "isFavorite", false);
            if (convert) isFavorite = true;
            locationId = LocationUtil.normalizeId(locationId);
            myRecentLocations.add(locationId);
            myRecentLocationMap.put(locationId, new RecentLocation(isFavorite));
        }


        myDelta = requestDelta();
        myDelta.all = true;

	}

	/**
	 * Resets home and selection before reading, so a missing key leaves them null. The geolocation
	 * flag is only stored; watching changes later through start() or setGeoLocationEnabled.
	 */
	public synchronized void readFavoriteLocationsJson(JSONObject o) throws JSONException {
		if (o == null) return;
		myHomeId = null;
		mySelectedId = null;

		myIsGeoLocationEnabled = JsonUtil.getBoolean(o, "geoLocationEnabled", false);
		JSONObject geoLocationJo = null;
		JSONObject lastGeoLocationJo = null;
		if (o.has("geoLocation")){
			geoLocationJo = o.getJSONObject("geoLocation");
		}
		if (o.has("lastGeoLocation")){
			lastGeoLocationJo = o.getJSONObject("lastGeoLocation");
		}

		// Geolocation info is read when either part is present; the other part is passed as null.
		if(geoLocationJo != null || lastGeoLocationJo !=null){
			myGeoLocationInfo.readJson(geoLocationJo, lastGeoLocationJo);
			myGeoLocationInfo.apply();
		}


		if (o.has("ipLocation")) {
			JSONObject jo = o.getJSONObject("ipLocation");
			// An existing IP location object is reused and overwritten rather than replaced.
			if (myIpLocationInfo==null) myIpLocationInfo = new IpLocationInfo();
			myIpLocationInfo.readJson(jo);
		}
		
		myFavoriteLocations = new ArrayList<String>();

        JSONArray array = JsonUtil.wrapArray(o.get("location"));



        for (int i = 0; i < array.length(); i++) {
			JSONObject jo = array.getJSONObject(i);
			String locationId = JsonUtil.getString(jo, "id");
			locationId = LocationUtil.normalizeId(locationId);
			myFavoriteLocations.add(locationId);
		}
			
		// Home is accepted only if LocationInfoCollection knows it. Because myHomeId was just
		// nulled, setHomeId always records a home change here.
		String homeId = JsonUtil.getString(o, "homeLocationId");
		if (homeId !=null) {
			LocationInfo locationInfo = LocationInfoCollection.geti().get(homeId);
			if(locationInfo != null) {
				setHomeId(homeId);
			} else {
				Log2.severe("home not found in LocationInfoCollection, homeId="+homeId);
			}
		}
		
		// Existence is checked on the resolved id, but the raw id is stored, so a persisted
		// ID_HOME stays symbolic. If the check fails, selection falls back to the home id, which
		// may be null.
		String selectedId = JsonUtil.getString(o, "selectedId");
		if (selectedId !=null) {
            String resolvedSelectedId = resolveId(selectedId);
			LocationInfo locationInfo = LocationInfoCollection.geti().get(resolvedSelectedId);
			if(locationInfo!=null) {
                mySelectedId= selectedId;
			} else {
                Log2.severe("selectedId not found in LocationInfoCollection, resolvedSelectedId="+resolvedSelectedId);
                mySelectedId = myHomeId;
			}
		}

		myDelta = requestDelta();
		myDelta.all = true;
	}

    /**
     * Only ids with a known LocationInfo are written. The favorite flag is written only when true,
     * matching the reader's default of false.
     */
    public synchronized void writeRecentLocationsJson(JSONObject o) {
        Log2.logFormat(LOG_TAG, "writeRecentLocationsJson: %d", myRecentLocations.size());
        JSONArray array = new JSONArray();
        JsonUtil.putArray(o, "location", array);
        for (int i = 0; i<myRecentLocations.size(); i++){
            String id = myRecentLocations.get(i);
            RecentLocation recentLocation = myRecentLocationMap.get(id);
            LocationInfo locationInfo = LocationInfoCollection.geti().get(id);
            if(locationInfo == null){
                Log2.severe("LocationManager.write(), LocationInfo missing, id=" + id);
                continue;
            }
            JSONObject jo = new JSONObject();
            JsonUtil.putString(jo, "id", id);
            if(recentLocation.isFavorite) JsonUtil.putBoolean(jo, "isFavorite", true);
            try {
                array.put(i, jo);
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Geolocation info is always written; IP location only once it is known.
     */
    public synchronized void writeFavoriteLocationsJson(JSONObject o) {
		JsonUtil.putBoolean(o, "geoLocationEnabled", myIsGeoLocationEnabled);
		JsonUtil.putString(o, "homeLocationId", myHomeId);
		JsonUtil.putString(o, "selectedId", mySelectedId);

		JSONObject geoLocationJo = new JSONObject();
		myGeoLocationInfo.writeJson(geoLocationJo);
		JsonUtil.putObject2(o, "geoLocation", geoLocationJo);

		if (myIpLocationInfo!=null) {
			JSONObject jo = new JSONObject();
			myIpLocationInfo.writeJson(jo);
			JsonUtil.putObject2(o, "ipLocation", jo);
		}

        JSONArray array = new JSONArray();
        JsonUtil.putArray(o, "location", array);

        for (int i = 0; i<myFavoriteLocations.size(); i++){
            String id = myFavoriteLocations.get(i);
            LocationInfo locationInfo = LocationInfoCollection.geti().get(id);
            if(locationInfo == null){
                Log2.severe("LocationManager.write(), LocationInfo missing, id=" + id);
                continue;
            }
            JSONObject jo = new JSONObject();
            JsonUtil.putString(jo, "id", id);
            array.put(jo);
        }
	}

	public synchronized GeoLocationInfo getGeoLocationInfo() {
		return myGeoLocationInfo;
	}
	
	public synchronized IpLocationInfo getIpLocationInfo() {
		return myIpLocationInfo;
	}
	
	/**
	 * For ID_HOME the order is: the geolocated id when geolocation is enabled and known, then the
	 * home id, then LocationConstants.ID_DEFAULT. Any other id is only normalized. Example: with
	 * geolocation disabled and no home set, ID_HOME resolves to ID_DEFAULT.
	 */
	public synchronized String resolveId(String id) {
		String locationId = null;
		if (id==null) return null;
		if (Location.ID_HOME.equals(id)) {
			if (myIsGeoLocationEnabled) {
				locationId = myGeoLocationInfo.getLocationId();
				if (locationId !=null) return locationId;
			}
			locationId = myHomeId !=null ? myHomeId : LocationConstants.ID_DEFAULT;
		} else {
			locationId = LocationUtil.normalizeId(id);
		}
		
		return locationId;
	}
	
	public synchronized String resolveHomeId() {
		return resolveId(Location.ID_HOME);
	}
	
	public synchronized String getHomeId() {
		return myHomeId;
	}
	
	/**
	 * Null is accepted but logged as severe; an unchanged id raises no delta.
	 */
	public synchronized void setHomeId(String id) {
		if (CoreUtil.equalsNullSafe(myHomeId, id)) return;
		if(id == null) Log2.severe("setHomeId(), myHomeId is null");
		myHomeId = id;
		LocationManagerDelta delta = requestDelta();
		delta.home = true;
	}
	
	public synchronized String getLastGeoLocationId() {
		return myGeoLocationInfo.getLocationId();
	}

	/**
	 * The flag and delta change under the lock, while the monitor subscription change happens
	 * after leaving it.
	 */
	public void setGeoLocationEnabled(boolean v) {
        synchronized (this) {
            if (myIsGeoLocationEnabled==v) return;
            myIsGeoLocationEnabled = v;
            LocationManagerDelta delta = requestDelta();
            delta.home = true;
        }
        updateGeoLocationWatching();
	}
	
	public synchronized boolean isGeoLocationEnabled() {
		return myIsGeoLocationEnabled;
	}

	/**
	 * Pending change flags gathered since the last apply(); null means nothing to report.
	 */
	private LocationManagerDelta myDelta;
	
	/**
	 * Swapping the delta out under the lock means changes made during dispatch land in a fresh
	 * delta instead of being lost. Returns false when nothing is pending; dispatch goes through
	 * the main thread controller's runNow.
	 */
	public boolean apply() {
		final LocationManagerDelta delta;
		ThreadController tc = AppContext.geti().mainThreadController;
		synchronized (this) {
			if (myDelta==null) return false;
			delta = myDelta;
			myDelta = null;
		}
		tc.runNow(new Runnable(){
			public void run() {
				dispatchOnChange(delta);
			}
		});
		
		return true;
	}

	private void dispatchOnChange(LocationManagerDelta delta) {
		ValueEvent value = new ValueEvent("change", delta);
		onChange.dispatch(value); 
	}

	/**
	 * A null location makes the home id null, which setHomeId logs. Selection becomes the symbolic
	 * home through the unimportant path, so it does not enter recents. The detected location is
	 * flagged as auto-detected and given a fixed landscape id.
	 */
	public void addFirstAutoDetectedLocation(LocationInfo location) {
		String locationId = null;
		if (location!=null) {
			location.setIsAutoDetected(true);
			locationId = location.getId();
			location.setLandscapeId("com.yowindow.village");
		}
		selectLocation(Location.ID_HOME, true);
		setHomeId(locationId);
	}
	
	/**
	 * Creates the delta lazily and returns the same instance until apply() takes it, so callers
	 * only set flags on it.
	 */
	public synchronized LocationManagerDelta requestDelta() {
		if (myDelta == null) {
			myDelta = new LocationManagerDelta();
		}
		return myDelta;
	}
	
	public synchronized void invalidate() {
		LocationManagerDelta delta = requestDelta();
		delta.all = true;
	}

	public GeoLocationMonitor getGeoLocationMonitor() {
		return myGeoLocationMonitor;
	}
	
	public synchronized boolean hasRecent(String id) {
		return myRecentLocations.indexOf(id)!=-1;
	}
	
	/**
	 * Resolution order: a home id whose location has a station uses the location's own provider;
	 * otherwise a home id with geolocation enabled uses the geolocation provider. An id equal to
	 * the geolocated id also uses the geolocation provider, and anything else uses the
	 * LocationInfo provider. Returns null when the resolved location is unknown.
	 */
	public String getCurrentProviderId(String locationId) {
		String lid = resolveId(locationId);
		LocationInfo info = LocationInfoCollection.geti().get(lid);
		if (info==null) return null;
		String providerId;
		if (CoreUtil.equalsNullSafe(locationId, Location.ID_HOME) && info.getStationInfo() != null) {
			return  info.getCurrentProviderId();
		}
		if (myIsGeoLocationEnabled && CoreUtil.equalsNullSafe(locationId, Location.ID_HOME)) {
			providerId = myGeoLocationInfo.getCurrentProviderId();
			if (providerId != null) return providerId;
		}
		
		boolean isGeoLocation = myGeoLocationInfo != null && CoreUtil.equalsNullSafe(locationId, myGeoLocationInfo.getLocationId());
		if (isGeoLocation) {
			providerId = myGeoLocationInfo.getCurrentProviderId();
			if (providerId != null) return providerId;
		}
		
		providerId = info.getCurrentProviderId();
		return providerId;
	}
	
	/**
	 * Fallback chain: the per-location choice, then the server-supplied provider, then the global
	 * default from WeatherManager.
	 */
	public String resolveCurrentProviderId(String locationId) {
		String lid = resolveId(locationId);
		LocationInfo locationInfo = LocationInfoCollection.geti().get(lid);
		String providerId = getCurrentProviderId(locationId);
		if (providerId == null && locationInfo != null) providerId = locationInfo.getServerInfo().getCurrentProviderId();
		if (providerId == null) providerId = WeatherManager.geti().getCurrentProviderId();
		return providerId;
	}
	
	/**
	 * The geolocation provider applies only to the symbolic home id with geolocation enabled;
	 * otherwise the resolved location's provider is used, or null if the location is unknown.
	 */
	public String getForecastProviderId(String locationId) {
		String statusProviderId;
		if (CoreUtil.equalsNullSafe(locationId, Location.ID_HOME) && myIsGeoLocationEnabled) {
			statusProviderId = myGeoLocationInfo.getForecastProviderId();
			if (statusProviderId !=null) return statusProviderId;
		}
		
		String lid = resolveId(locationId);
		LocationInfo info = LocationInfoCollection.geti().get(lid);
		if (info == null) return null;
		statusProviderId = info.getForecastProviderId();
		return statusProviderId;
	}
	
	/**
	 * Same chain as the current provider, plus a USA-specific global provider before the general
	 * default.
	 */
	public String resolveForecastProviderId(String locationId) {
		String lid = resolveId(locationId);
		LocationInfo locationInfo = LocationInfoCollection.geti().get(lid);
		String providerId = getForecastProviderId(locationId);
		if (providerId == null && locationInfo != null) providerId = locationInfo.getServerInfo().getForecastProviderId();
		if (providerId == null && locationInfo != null && locationInfo.isUsa()) providerId = WeatherManager.geti().getUsaForecastProviderId();
		if (providerId == null) providerId = WeatherManager.geti().getForecastProviderId();
		return providerId;
	}

	/**
	 * Only "current" and "forecast" are accepted; any other type throws, and a null argument
	 * returns null.
	 */
	public WeatherRequest createWeatherRequest(String locationId, String type) {
		if (locationId==null || type==null) return null;
		WeatherRequest weatherRequest;
		if ("current".equals(type)) weatherRequest = createCurrentLoadRequest(locationId);
		else if ("forecast".equals(type)) weatherRequest = createForecastLoadRequest(locationId);
		else throw new RuntimeException("Unexpected request=" + type);
		return weatherRequest;
	}
	
	/**
	 * The request is keyed by the resolved id, but the provider comes from the raw id so
	 * home-specific rules apply. The provider may be null because this uses the unresolved lookup.
	 * An "icao" parameter is added only when known.
	 */
	private WeatherRequest createCurrentLoadRequest(String locationId) {
		String lid = resolveId(locationId);
		WeatherRequest r = new WeatherRequest(lid, "current");
		r.params = new HashMap<String, String>();
		String providerId = getCurrentProviderId(locationId);
		r.providerId = providerId;
		LocationInfo locationInfo = LocationInfoCollection.geti().get(lid);
		if(locationInfo != null) {
			StationInfo stationInfo = locationInfo.getStationInfo();
			r.stationId = stationInfo != null ? stationInfo.getId() : null;
			String icao = locationInfo.getIcao();
			if(icao != null) r.params.put("icao", icao);
		}
		return r;
	}

	/**
	 * The provider is left unset when none is found, so the request falls back to whatever
	 * WeatherRequest defaults to.
	 */
	private WeatherRequest createForecastLoadRequest(String locationId) {
		String lid = resolveId(locationId);
		WeatherRequest weatherRequest = new WeatherRequest(lid, "forecast");
		String providerId = getForecastProviderId(locationId);
		if (providerId!=null) {
			weatherRequest.providerId = providerId;
		}
		return weatherRequest;
	}
	
	/**
	 * Precondition: the IP location must still be unknown, or this throws. The task reference is
	 * kept so dispose() can cancel it.
	 */
	public ServerLocationInfoLoadTask startIpLocationDetectTask() {
        if (myIpLocationInfo!=null) throw new IllegalStateException("myIpLocactionInfo is already known");
        ServerLocationInfoRequest request = new ServerLocationInfoRequest("auto");
        myIpLocationDetectTask = new ServerLocationInfoLoadTask(request, this);
        myIpLocationDetectTask.onFinishSignal.add(onIpLocationDetectFinish);
        myIpLocationDetectTask.start();
		return myIpLocationDetectTask;
	}
	
	/**
	 * The listener removes itself on finish. On success it builds the IP location from the server
	 * id and only invalidates; listeners hear of it at the next apply(). On error nothing is
	 * stored.
	 */
	private EventListener onIpLocationDetectFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			ServerLocationInfoLoadTask task = (ServerLocationInfoLoadTask)((TaskEvent)event).getTask();
			task.onFinishSignal.remove(onIpLocationDetectFinish);
			LocationInfo locationInfo = task.getInfo();
			if (task.getError() == null) {
                if(myIpLocationInfo != null) throw new IllegalStateException("IpLocation is not null");
                myIpLocationInfo = new IpLocationInfo();
                myIpLocationInfo.setLocationId(locationInfo.getServerInfo().getId());
                invalidate();
			}
		}
	};

	/**
	 * Main thread only. The location must be in LocationInfoCollection, since its server info is
	 * dereferenced. Returns short ids of the location's landscapes that have local info but are
	 * not yet marked notified; unknown landscapes are skipped.
	 */
	@MainThread
	public String[] findLandscapesThatRequireNotification(String locationId) {
        if (locationId == null) return new String[0];
        if (AppContext.geti().mainThreadController.getThread2() != Thread.currentThread()) throw new RuntimeException("Main thread required");
        LocationInfoCollection locationInfoCollection = LocationInfoCollection.geti();
        LocationInfo locationInfo = locationInfoCollection.get(locationId);
        ServerLocationInfo serverLocationInfo = locationInfo.getServerInfo();
        ServerLocationInfo.LandscapeItem[] landscapeItems = serverLocationInfo.getLandscapeItems();
        if (landscapeItems != null && landscapeItems.length != 0) {
            LandscapeInfoCollection landscapeInfoCollection = LandscapeInfoCollection.geti();
            List<String> result = new ArrayList<>();
            for (ServerLocationInfo.LandscapeItem landscapeItem : landscapeItems) {
                String landscapeShortId = landscapeItem.shortId;
                String landscapeId = PhotoLandscape.composeRemoteLandscapeId(landscapeShortId);
                LandscapeInfo landscapeInfo = landscapeInfoCollection.get(landscapeId);
                if (landscapeInfo == null) continue;
                LocalLandscapeInfo localLandscapeInfo = landscapeInfo.getLocalInfo();
                if(localLandscapeInfo != null && !localLandscapeInfo.isNotified()) {
                    result.add(landscapeItem.shortId);
                }
            }
            return result.toArray(new String[result.size()]);
        }else{
            return  new String[0];
        }
    }

    /**
     * Marks each qualifying landscape notified and dispatches a single local change only if at
     * least one flag changed.
     */
    @MainThread
	public void markAllLandscapesNotified(String locationId) {
        if (locationId == null) return;
        if (AppContext.geti().mainThreadController.getThread2() != Thread.currentThread()) throw new RuntimeException("Main thread required");
        LocationInfoCollection locationInfoCollection = LocationInfoCollection.geti();
        LocationInfo locationInfo = locationInfoCollection.get(locationId);
        ServerLocationInfo serverLocationInfo = locationInfo.getServerInfo();
        ServerLocationInfo.LandscapeItem[] landscapeItems = serverLocationInfo.getLandscapeItems();
        if (landscapeItems == null || landscapeItems.length == 0) return;
        LandscapeInfoCollection landscapeInfoCollection = LandscapeInfoCollection.geti();
        boolean dispatchChange = false;
        for (ServerLocationInfo.LandscapeItem landscapeItem : landscapeItems) {
            String landscapeShortId = landscapeItem.shortId;
            String landscapeId = PhotoLandscape.composeRemoteLandscapeId(landscapeShortId);
            LandscapeInfo landscapeInfo = landscapeInfoCollection.get(landscapeId);
            if (landscapeInfo == null) continue;
            LocalLandscapeInfo localLandscapeInfo = landscapeInfo.getLocalInfo();
            if(localLandscapeInfo == null || localLandscapeInfo.isNotified()) continue;
            localLandscapeInfo.setNotified(true);
            dispatchChange = true;
        }
        if(dispatchChange) landscapeInfoCollection.dispatchLocalChange();
	}

    /**
     * From API 19 this reads LOCATION_MODE; if the setting is missing, mode stays 0, which equals
     * LOCATION_MODE_OFF, so the method reports disabled. Older versions count any non-empty
     * allowed-providers string as enabled.
     */
    public boolean isAndroidGeoLocationEnabled() {
        if (Build.VERSION.SDK_INT >= 19) {
            int mode = 0;
            try {
                mode = Settings.Secure.getInt(myContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return mode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String providers = Settings.Secure.getString(myContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(providers);
        }
    }

    /**
     * Per-id favorite flag, false unless set.
     */
    private static class RecentLocation {
        public RecentLocation(){};
        public RecentLocation(boolean isFavorite) {
            this.isFavorite = isFavorite;
        }
        boolean isFavorite;
    }

    @Deprecated
    public synchronized List<String> getFavoriteLocations() {
        return myFavoriteLocations;
    }

    public ServerLocationInfoLoadTask getIpLocationDetectTask() {
        return myIpLocationDetectTask;
    }
}
