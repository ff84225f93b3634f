/*
 * Keeps one weather request up to date by deciding, on the main thread, when to download it again.
 * Timer ticks, screen-on and connectivity broadcasts, network-lock changes, transient location
 * changes, task completion and setRequest all lead into validate(). validate() reads the cached
 * entity for the request and works out the next update time: the download time plus either a retry
 * interval or a delay derived from the cache. It then either arms the timer or calls
 * sendRequest(). sendRequest() starts a WeatherTask, and its finish handler updates a retry
 * counter kept per error source. run(true) registers the listeners and run(false) removes them;
 * nothing is scheduled until setRequest supplies a request.
 */
package yo.lib.model.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.MainThread;

import java.util.Date;

import rs.lib.AppContext;
import rs.lib.Log;
import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.loader.NetworkLock;
import rs.lib.task.TaskEvent;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadManager;
import rs.lib.time.DateUtils;
import rs.lib.util.CoreUtil;
import rs.lib.util.Timer;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.weather.cache.WeatherCacheEntity;

public class WeatherUpdater {
    /**
     * Retry delays in seconds used when the cached error maps to ERROR_SOURCE_LAN; the last entry
     * (300 s) repeats once the retry count passes the array length.
     */
    private static int[] LAN_RETRY_INTERVALS = new int[]{1, 1, 5, 10, 20, 1 * 60, 5 * 60};
    /**
     * Default retry delays in seconds for every other error source; setServerRetryIntervals can
     * replace them for this instance.
     */
    private static int[] DEFAULT_SERVER_RETRY_INTERVALS = new int[]{5, 10, 1 * 60, 5 * 60, 15 * 60, 30 * 60};
    public static int[] LONG_CURRENT_RETRY_INTERVALS = new int[]{5 * 60, 10 * 60, 15 * 60, 30 * 60};
    public static int[] LONG_FORECAST_RETRY_INTERVALS = new int[]{10 * 60, 20 * 60, 40 * 60};
    /**
     * Error-source codes produced by findErrorSource; a change of source between two results
     * resets myRetryCount.
     */
    private static int ERROR_SOURCE_NO = -1;
    private static int ERROR_SOURCE_UNKNOWN = 0;
    private static int ERROR_SOURCE_LAN = 1;
    private static int ERROR_SOURCE_NO_CONNECTION = 2;
    /**
     * validate() may run at most this many more times within a window of
     * INFINITE_LOOP_CHECK_SECONDS before it throws, when Log.debug is on.
     */
    private static int INFINITE_LOOP_CHECK_COUNT = 50;
    private static int INFINITE_LOOP_CHECK_SECONDS = 5;
    public String name;
    private Location myLocation;
    public boolean background = false;
    private long debugInitTime = 0;
    private long debugRequestsCount = 0;
    private String debugSevereLog = "";
    private ThreadController myThreadController;
    private WeatherRequest myRequest;
    private Timer myTimer;
    private boolean myIsRunning = false;
    private WeatherTask myWeatherTask;
    /**
     * Source of the last finished task's or cached error, compared against the next one to decide
     * whether retries continue or restart.
     */
    private int myLastErrorSource = ERROR_SOURCE_NO;
    /**
     * Number of consecutive failures from the same counted source; it picks the retry interval
     * index in validate() and is reset on success, source change, reconnect or a new
     * location/provider/station.
     */
    private int myRetryCount = 0;
    private int[] myServerRetryIntervals = DEFAULT_SERVER_RETRY_INTERVALS;
    /**
     * Last known connectivity state, compared in onConnectivityAction so that only real changes
     * trigger validate(); forced true when detection is unsupported.
     */
    private boolean myIsConnected = false;
    private boolean myIsConnectionDetectionSupported = true;
    private boolean myIgnoreTransientLocations = false;
    /**
     * Countdown and window start for the runaway-loop guard in validate(); setRequest also resets
     * both when the request target changes.
     */
    private int myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT;
    private long myInifiniteLoopCheckStart;
    /**
     * Stack trace captured in setRequest and included in the infinite-loop exception, so the
     * caller that set the looping request can be seen.
     */
    private Exception mySetRequestTrace;
    /**
     * Fires when the armed timer expires; validate() then recomputes the schedule and usually
     * sends the request, since the delay has elapsed.
     */
    private EventListener tick = new EventListener() {
        public void onEvent(Event event) {
            if (Log.verbose) Log.info("WeatherUpdater.tick(), name=" + name);
            validate();
        }
    };

    /**
     * Runs when the tracked WeatherTask finishes and must be on the main thread, because it
     * changes the same state as validate(). It detaches itself and clears myWeatherTask before
     * anything else, so that validate() no longer skips with "skip d".
     */
    private EventListener onWeatherTaskFinish = new EventListener() {
        public void onEvent(Event event) {
            TaskEvent taskEvent = (TaskEvent)event;
            if (Log.verbose) Log.info("WeatherUpdater.onWeatherTaskFinish(), name=" + name + ", request...\n" + myRequest);
            WeatherTask task = (WeatherTask)taskEvent.getTask();
            Thread thread = Thread.currentThread();
            if (thread != AppContext.geti().mainThreadController.getThread2()) {
                throw new RuntimeException("not in main thread, task.name=" + task.getName());
            }

            task.onFinishSignal.remove(this);
            myWeatherTask = null;
            
            // A cancelled task leaves the retry state untouched and only triggers rescheduling.
            if (task.isCancelled()) {
            	if (Log.verbose) Log.info("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled()");
	            validate();
	            return;            	
            }
            
            RsError error = task.getError();
            String errorId = null;
            if (error != null) {
                errorId = error.getId();
                Log.info("errorId=" + errorId);
            }
            int errorSource = findErrorSource(errorId);

            // retries are counted per error source; a lost connection is not counted while it can be detected
            if (errorSource != ERROR_SOURCE_NO && (errorSource != ERROR_SOURCE_NO_CONNECTION || !myIsConnectionDetectionSupported)) {
                if (myLastErrorSource != errorSource) {
                    myRetryCount = 0;
                }
                myRetryCount++;
            }
            else {
                myRetryCount = 0;
            }
            myLastErrorSource = errorSource;
            // After a noConnection error validate() is not called, and the timer was stopped
            // before the task started, so the next attempt waits for an outside trigger such as a
            // connectivity or screen-on broadcast.
            if (errorSource != ERROR_SOURCE_NO_CONNECTION) {
            	if (Log.verbose && (errorSource != ERROR_SOURCE_NO)) Log.info("WeatherUpdater.onWeatherTaskFinish(), errorSource=" + errorSource);
	            validate();
            }
        }
    };


    /**
     * Registered only while running; screen-on simply revalidates, while connectivity changes go
     * through onConnectivityAction, which filters out broadcasts that do not change the state.
     */
    private BroadcastReceiver myBroadcastReceived = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
            	if (Log.verbose) Log.info("WeatherUpdater, onScreenOn()");
                validate();
            }
            else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                onConnectivityAction(context);
            }
        }
    };
    
	/**
	 * Triggered when the NetworkLock state changes, so that an update skipped while internet
	 * access was locked is retried once it is released.
	 */
	private EventListener onInternetAccessLockChange = new EventListener() {

		@Override
		public void onEvent(Event x) {
			Log.info("WeatherUpdater.onInternetAccessLockChange()");
			validate();
		}
	};

    /**
     * Subscribed only while transient locations are ignored, so validate() is called on location
     * changes marked transient; the call is made through the main thread controller because
     * validate() requires that thread.
     */
    private EventListener onLocationChange = new EventListener() {

        @Override
        public void onEvent(Event event) {
            boolean isTransient = ((LocationDelta)((ValueEvent)event).value).transientLocation;
            if(isTransient) {
                AppContext.geti().mainThreadController.runNow(new Runnable() {
                    @Override
                    public void run() {
                        Log.info("WeatherUpdater.onLocationChange()");
                        validate();
                    }
                });
            }
        }
    };

    /**
     * Must be constructed on a thread that has a ThreadController; the controller is kept until
     * dispose().
     */
    public WeatherUpdater(Location location) {
        this.myThreadController = ThreadManager.getCurrent();
        if (myThreadController == null) throw new RuntimeException("threadController is null");
        debugInitTime = System.currentTimeMillis();
        myLocation = location;
    }

    /**
     * is supposed to be called in main thread
     */
    @MainThread
    public void dispose() {
        // Stopping first unregisters the receiver, timer and lock listeners while the location is
        // still set; the location listener exists only when transient locations are ignored.
        run(false);
        if (myIgnoreTransientLocations) {
            myLocation.onChange.remove(onLocationChange);
        }
        myLocation = null;
        myThreadController = null;
    	if (Log.verbose) Log.info("WeatherUpdater.dispose(), name=" + name);
    	Thread thread = Thread.currentThread();
    	if (thread != AppContext.geti().mainThreadController.getThread2()) {
    		throw new RuntimeException("not a main thread");
    	}
    }

    /**
     * Toggles scheduling; calling it again with the current value does nothing. Starting registers
     * the listeners and validates at once; stopping removes them all again.
     */
    public void run(final boolean b) {
		if (Log.verbose) Log.info("WeatherUpdater.validate(), run(), b=" + b + ", name=" + name);
		Context context = AppContext.geti().getContext();
		
		Thread thread = Thread.currentThread();
		if (thread != AppContext.geti().mainThreadController.getThread2()) {
			throw new RuntimeException("not a main thread");
		}
		
        if (myIsRunning != b) {
            myIsRunning = b;
            if (!myIsRunning) {
                myTimer.stop();
                myTimer.tickDispatcher.remove(tick);
                context.unregisterReceiver(myBroadcastReceived);
                NetworkLock.dispatcher.remove(onInternetAccessLockChange);
            }
            else {
                // The timer is created once and reused across restarts; its delay is overwritten
                // by validate() before each start.
                if (myTimer == null) {
                    myTimer = new Timer(1000);
                    myTimer.tag = "WeatherUpdater/" + name;
                }
                myTimer.tickDispatcher.add(tick);
                IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                context.registerReceiver(myBroadcastReceived, intentFilter);
                // Connectivity is sampled at start so that the first broadcast is compared against
                // the real state; without detection support it is forced to connected.
                myIsConnected = AppContext.geti().isNetworkConnected();
                
                if (!myIsConnectionDetectionSupported) {
                    myIsConnected = true;
                }
                
                NetworkLock.dispatcher.add(onInternetAccessLockChange);
                
                validate();
            }
        }
    }

    /**
     * Central scheduler; every trigger ends up here. It returns early when stopped, when the
     * location is transient and ignored, when internet access is locked, when there is no request,
     * or when a matching task is already running.
     */
    private void validate() {
    	long time = System.currentTimeMillis();
    	// A new window starts if more than 5 s have passed; otherwise each call decrements the
    	// counter, so 50 further calls within one window throw the diagnostic exception.
    	if (time - myInifiniteLoopCheckStart > INFINITE_LOOP_CHECK_SECONDS * 1000) {
    		myInifiniteLoopCheckStart = time;
    		myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT;
    	}
    	else {
    		myInfiniteLoopCounter--;
    		if (myInfiniteLoopCounter == 0 && Log.debug) {
    			String logData = Log.buffer.toString();
    			// Keeps only the last 10000 characters: for a 12000-character log, i0 is 2000 and
    			// the substring covers 2000 to 12000.
    			if (logData.length() > 10000) {
    				int i0 = Math.max(0, logData.length() - 10000);
    				logData = "[cut]" + logData.substring(i0, i0 + 10000);
    			}
				throw new RuntimeException("Infinite loop" 
					+ ", myRequest...\n" + myRequest 
					+ ", mySetRequestTrace...\n" + CoreUtil.stackTraceToString(mySetRequestTrace) 
					+ ", log...\n" + logData);
    		}
    	}
    	
    	Thread thread = Thread.currentThread();
    	if (thread != AppContext.geti().mainThreadController.getThread2()) {
    		throw new RuntimeException("not a main thread");
    	}
        
        if (Log.verbose) Log.info("WeatherUpdater.validate(), name=" + name + ", running=" + myIsRunning + ", name=" + name + ", myWeatherTask=" + myWeatherTask);

        if (!myIsRunning) {
            if (Log.verbose) Log.info("skip a");
            return;
        }
        
        if (myIgnoreTransientLocations && myLocation.isTransient()) {
            Log.info("WeatherUpdate.validate() skipped because location is transient, myRequest...\n" + myRequest);
            return;
        }

        if (NetworkLock.isInternetAccessLocked()) {
            return;
        }
        
        if (myRequest == null) {
            if (Log.verbose) Log.info("skip c");
            return;
        }
        
        // The timer is stopped before the task checks, so a pending tick cannot fire while a
        // download is in progress or after this call reschedules.
        myTimer.stop();
        if (myWeatherTask != null) {
            if (Log.verbose) Log.info("skip d");
            return;
        }

        String locationId = myRequest.locationId;
        String requestId = myRequest.requestId;
        
        String providerId = myRequest.providerId;
        // A task for the same location, request and provider may have been started elsewhere; the
        // updater attaches to it instead of starting a duplicate and resumes in
        // onWeatherTaskFinish.
        WeatherTask task = WeatherManager.geti().findWeatherTask(locationId, requestId, providerId);
        if (task != null) {
            task.onFinishSignal.add(onWeatherTaskFinish);
            myWeatherTask = task;
            if (Log.verbose) Log.info("skip e");
            return;
        }

        Date nextUpdateTime = null;
        
        WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(locationId, requestId, providerId, false);
        
        Date gmtNow = DateUtils.now();
        long httpCacheAgeSec = 0;
        Date downloadTime = null;

        if (Log.verbose) {
            if (entity == null) {
                Log.info("entity is null");
            } else {
                Log.info("entity.getDownloadTime()=" + entity.getDownloadTime());
            }
        }

        if (entity != null && entity.getDownloadTime() != null) {
            httpCacheAgeSec = entity.getExpireAgeSec();
            
            String cacheProviderId = entity.getProviderId();
            String cacheStationId = entity.getStationId();
            String stationId = myRequest.stationId;
            // A cache entry from another provider or station does not match the current request,
            // so it is refetched immediately rather than scheduled from its age.
            if (!CoreUtil.equalsNullSafe(cacheProviderId, myRequest.providerId) || !CoreUtil.equalsNullSafe(cacheStationId, stationId)) {
                if (Log.verbose) Log.info("before sendRequest(), cacheProviderId=" + cacheProviderId + ", myRequest.providerId=" + myRequest.providerId + ", cacheStationId=" + cacheStationId + ", myRequest.stationId=" + myRequest.stationId);
                sendRequest();
                return;
            }
            
            downloadTime = entity.getDownloadTimeAsDate();
            // A missing download time counts as now, which pushes the next update a full interval
            // into the future instead of failing.
            if (downloadTime == null) {
            	downloadTime = DateUtils.now();
            	Log.severe("WeatherUpdater.getNextUpdateTime(), downloadTime missing");
            	log("WeatherUpdater.getNextUpdateTime(), downloadTime missing");
            }
            RsError cacheError = entity.getError();
            if (cacheError != null) {
                Log.info("WeatherUpdater, locationId=" + locationId + ", requestId=" + requestId + ", node.error...\n" + cacheError);
                int errorSource = findErrorSource(cacheError.getId());
                // Only a change of source resets the count here; the count itself is incremented
                // in onWeatherTaskFinish when a task fails.
                if (myLastErrorSource != errorSource) {
                    myRetryCount = 0;
                    myLastErrorSource = errorSource;
                }
                int[] retryIntervals = myServerRetryIntervals;
                if (errorSource == ERROR_SOURCE_LAN) {
                    retryIntervals = LAN_RETRY_INTERVALS;
                }

                int intervalSec;
                // Count 0 uses entry 0; count n uses entry n-1, capped at the last entry. With the
                // default intervals, count 3 gives 60 s and count 10 gives entry 5, 1800 s.
                if (myRetryCount == 0) {
                    intervalSec = retryIntervals[0];
                }
                else {
                    int low = myRetryCount - 1;
                    if (low > retryIntervals.length - 1) {
                        low = retryIntervals.length - 1;
                    }
                    intervalSec = retryIntervals[low];
                }
                Log.info("WeatherUpdater, RETRY. myRetryCount=" + myRetryCount + ", intervalSec=" + intervalSec + ", name=" + name + ", lastTime=" + downloadTime);
                // The retry delay runs from the failed download's time, not from now, so an old
                // error can already be due.
                nextUpdateTime = DateUtils.cloneDate(downloadTime);
                nextUpdateTime.setTime(nextUpdateTime.getTime() + intervalSec * 1000L);
            }
            else {
                // A download time later than now would put off updates for too long, so the
                // request is sent at once.
                if (downloadTime.getTime() > gmtNow.getTime()) {
                	Log.severe("Download time is in the future, call instant update", "downloadTime=" + downloadTime + ", gmtNow=" + gmtNow);
                	sendRequest();
                	return;
                }
                // Normal refresh: the delay comes from the entity's expire age through
                // WeatherCacheEntity.getUpdateDelaySec and is added to the download time.
                long updateDelaySec = WeatherCacheEntity.getUpdateDelaySec(httpCacheAgeSec);
                nextUpdateTime = DateUtils.cloneDate(downloadTime);
                nextUpdateTime.setTime(nextUpdateTime.getTime() + updateDelaySec * 1000);
            }
        }
        
        // No entity or no download time means nothing is cached to schedule from, so the request
        // is fetched now.
        if (nextUpdateTime == null) {
            if (Log.verbose) Log.info("WeatherUpdater.validate(), nextUpdateTime is null, before sendRequest()");
            sendRequest();            
            return;
        }

        long now = gmtNow.getTime();
        long timerDelay = nextUpdateTime.getTime() - now;
        
        if (Log.verbose) Log.info("WeatherUpdater.validate(), name=" + name + ", delay=" + timerDelay / 1000 / 60 + " min" + ", delay=" + timerDelay + ", nextUpdateTime=" + nextUpdateTime + ", now=" + DateUtils.now() + ", downloadTime=" + downloadTime + ", downloadTimeText=" + entity.getDownloadTime() +  ", httpCacheAgeSec=" + httpCacheAgeSec);
        
        // A delay of zero or less means the update is already due; otherwise the timer is armed
        // for the remaining milliseconds and its tick runs validate() again.
        if (timerDelay <= 0) {
            if (Log.verbose) Log.info("WeatherUpdater.validate(), before sendRequest() because delay <= 0, delay=" + timerDelay);
            sendRequest();
            return;
        }

        myTimer.setDelay(timerDelay);
        myTimer.start();
    }
    
    /**
     * is supposed to be called from 'ui' thread
     */
    private void sendRequest() {
    	if (Log.verbose) Log.info("WeatherUpdater.sendRequest(), name=" + name + ", request...\n" + myRequest + ", retryCount=" + myRetryCount);
    	log("sendRequest(), name=" + name + ", request...\n" + myRequest + ", retryCount=" + myRetryCount);
    	debugRequestsCount++;

        // The request object itself is changed before the task gets it: ignoreLocalCache is set to
        // true and the background flag is copied from this updater.
        myRequest.background = background;
        myRequest.ignoreLocalCache = true;
        WeatherTask task = new WeatherTask(myRequest);
        task.setName(task.getName() + ", from WeatherUpdater.sendRequest(), thread=" + Thread.currentThread());
        
        // myWeatherTask is set before start() so that any validate() during the task skips sending
        // a second request.
        myWeatherTask = task;
        task.onFinishSignal.add(onWeatherTaskFinish);
        try {
        	task.start();
        }
        catch (OutOfMemoryError e) {
        	// An OutOfMemoryError at start is rethrown with the number of requests sent and the
        	// updater's age in hours, for example 90 minutes gives 1.5.
        	long time = System.currentTimeMillis();
        	double lifeTime = (double)(time - debugInitTime) / (1000 * 60 * 60);
        	throw new RuntimeException("Looks like too many download threads, requestCount=" + debugRequestsCount + ", lifeTime=" + lifeTime + " hours\ncaused by " + CoreUtil.stackTraceToString(e));
        }
    }
    
    /**
     * Maps an error id to a source: null means no error, UnknownHostException means LAN,
     * "noConnection" means no connection, and any other id is unknown.
     */
    private int findErrorSource(String code) {
    	if (code == null) return ERROR_SOURCE_NO;
    	if (CoreUtil.equalsNullSafe(code, "java.net.UnknownHostException")) return ERROR_SOURCE_LAN;
    	if (CoreUtil.equalsNullSafe(code, "noConnection")) return ERROR_SOURCE_NO_CONNECTION;
    	
    	return ERROR_SOURCE_UNKNOWN;
    }
    
    private void log(String s) {
    }
    
    /**
     * May be called from any thread; the update runs on the main thread controller. Only a change
     * of location, provider or station resets retries and the loop guard, so a change of requestId
     * alone keeps the current retry count.
     */
    public void setRequest(final WeatherRequest request) {
    	mySetRequestTrace = new Exception();
        AppContext.geti().mainThreadController.runNow(new Runnable() {
            public void run() {
                if (myRequest == null
                        || !CoreUtil.equalsNullSafe(myRequest.locationId, request.locationId)
                        || !CoreUtil.equalsNullSafe(myRequest.providerId, request.providerId)
                        || !CoreUtil.equalsNullSafe(myRequest.stationId, request.stationId)) {
                    myRetryCount = 0;
            		myInifiniteLoopCheckStart = System.currentTimeMillis();
            		myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT;
                }
                myRequest = request;
        		if (Log.verbose) Log.info("WeatherUpdater.setRequest(), main thread, locationId=" + request.locationId);
            	validate();                	            	
            }
        });	
    }

    /**
     * Replaces the intervals used for non-LAN errors; the array is kept by reference and read in
     * seconds, and it should not be empty because entry 0 is always read.
     */
    public void setServerRetryIntervals (int[] value) {
        myServerRetryIntervals = value;
    }
    
    private void onConnectivityAction(Context context) {

        // Without detection support every connectivity broadcast counts as a chance to retry, so
        // the count is cleared and validate() runs.
        if (!myIsConnectionDetectionSupported) {
            myRetryCount = 0;
            if (Log.verbose) Log.info("WeatherUpdater.onConnectivityAction(), not supported");
            validate();
            return;
        }
        

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean connected = (activeNetwork != null && activeNetwork.isConnected());
        // Only real transitions matter; on reconnect the retry count restarts at 0 so the first,
        // shortest interval applies.
        if (myIsConnected != connected) {
        	if (Log.verbose) Log.info("WeatherUpdater.onConnectivityAction(), connected=" + connected + ", name=" + name + ", activeNetwork=" + activeNetwork + ", extraInfo=" + (activeNetwork != null ? activeNetwork.getExtraInfo() : null));
            myIsConnected = connected;
            if (connected) {
                myRetryCount = 0;
            }
            Log.info("WeatherUpdater.onConnectivityAction(), end");
            validate();
        }
    }

    /**
     * Changes only the connectivity flag; validate() is not called, so the new setting takes
     * effect on the next trigger.
     */
    public void setConnectionDetectionSupported(boolean b) {
    	if (myIsConnectionDetectionSupported == b) return;
    	myIsConnectionDetectionSupported = b;
    	if (myIsConnectionDetectionSupported) {
    		myIsConnected = AppContext.geti().isNetworkConnected();
    	}
    	else {
    		myIsConnected = true; // to allow to make request even without network detection
    	}
    }
    
    /**
     * Subscribing and unsubscribing follow the flag, so the listener is never added twice;
     * myLocation must still be set, which means this must be called before dispose().
     */
    public void setIgnoreTransientLocations(boolean value) {
        if (myIgnoreTransientLocations != value) {
            myIgnoreTransientLocations = value;
            if (!myIgnoreTransientLocations) {
                myLocation.onChange.remove(onLocationChange);
            }
            else {
                myLocation.onChange.add(onLocationChange);
            }
        }
    }

}
