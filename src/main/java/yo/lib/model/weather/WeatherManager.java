/*
 * A single shared manager that tracks the weather tasks now running, owns the shared weather
 * cache, and stores the chosen current, forecast and US forecast provider ids. A task registers
 * through onWeatherTaskLaunch when it starts its own load and is removed in
 * handleWeatherTaskFinish. Meanwhile findWeatherTask lets a new task find an identical running one
 * and wait on it instead of loading again. The provider setters fire onProviderChange only on a
 * real change, and they dispatch after leaving the lock. Static helpers turn provider ids into
 * display names from lookup maps that are built on first use.
 */
package yo.lib.model.weather;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import rs.lib.Log2;
import rs.lib.event.EventDispatcher;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.util.CoreUtil;
import rs.lib.task.NewTaskEvent;
import rs.lib.task.TaskEvent;

import yo.lib.model.weather.cache.WeatherCache;

public final class WeatherManager extends EventDispatcher {
	public boolean desktopEdition = false;
	/**
	 * A null id means no explicit choice; getCurrentProviderName and getForecastProviderName then
	 * report the name of the matching default.
	 */
	private String myCurrentProviderId = null;
	private String myForecastProviderId = null;
	/**
	 * Unlike the other two ids, the US forecast provider starts set to the NWS id rather than
	 * null.
	 */
	private String myUsaForecastProviderId = WeatherRequest.PROVIDER_NWS;
	
	public static final String CURRENT_PROVIDER_DEFAULT = WeatherRequest.PROVIDER_METAR;
	public static final String FORECAST_PROVIDER_DEFAULT = WeatherRequest.PROVIDER_METNO;
	/**
	 * Both current-provider lists hold the same six ids in a different order; the two forecast
	 * lists are identical.
	 */
	public static final String DEBUG_CURRENT_PROVIDERS[] = new String[]{WeatherRequest.PROVIDER_METAR, WeatherRequest.PROVIDER_METNO, WeatherRequest.PROVIDER_FORECA_NOWCASTING, WeatherRequest.PROVIDER_FORECA, WeatherRequest.PROVIDER_WUNDERGROUND, WeatherRequest.PROVIDER_OWM};
	public static final String CURRENT_PROVIDERS[] = new String[]{WeatherRequest.PROVIDER_METAR, WeatherRequest.PROVIDER_FORECA_NOWCASTING, WeatherRequest.PROVIDER_METNO, WeatherRequest.PROVIDER_WUNDERGROUND, WeatherRequest.PROVIDER_FORECA, WeatherRequest.PROVIDER_OWM};
	public static final String DEBUG_FORECAST_PROVIDERS[] = new String[]{WeatherRequest.PROVIDER_METNO, WeatherRequest.PROVIDER_FORECA, WeatherRequest.PROVIDER_OWM};
	public static final String FORECAST_PROVIDERS[] = new String[]{WeatherRequest.PROVIDER_METNO, WeatherRequest.PROVIDER_FORECA, WeatherRequest.PROVIDER_OWM};

	public Signal onNewTask;
	public Signal onProviderChange;
	public Signal onWeatherTaskFinish;
	
	private static WeatherManager ourInstance;
	/**
	 * Guarded by this. It holds only tasks that do their own loading, from launch until finish;
	 * tasks that wait on another task are never added.
	 */
	private List<WeatherTask> myTaskPool;
	private WeatherCache myCache;

	private static final String LOG_TAG = "WeatherManager";

	private static HashMap<String,String> ourProviderIdToName;
	private static HashMap<String,String> ourProviderIdToShortName;
	
	
	/**
	 * Instances come only from geti(); a second construction while an instance exists throws.
	 */
	private WeatherManager () {
		if(ourInstance!=null){
			throw new Error("Singleton can only be accessed through Singleton.getInstance()");
		}
		myTaskPool = new ArrayList<WeatherTask>();
		myCache = new WeatherCache();
		onNewTask = new Signal();
		onProviderChange = new Signal();
		onWeatherTaskFinish = new Signal();
	}
	
	/**
	 * The add happens under the lock and the dispatch outside it, so listeners run without holding
	 * the manager's lock.
	 */
	public void onWeatherTaskLaunch(WeatherTask task) {
		synchronized(this){
			myTaskPool.add(task);			
		}
		NewTaskEvent e = new NewTaskEvent(task);
		onNewTask.dispatch(e);
	}
	
	/**
	 * Logs a warning off the main thread but still proceeds. A cancelled task is still removed
	 * from the pool, but onWeatherTaskFinish is not dispatched for it; a failed task is logged and
	 * still dispatched.
	 */
	public void handleWeatherTaskFinish(TaskEvent e) {
		WeatherTask task = (WeatherTask)e.getTask();
		if(Looper.getMainLooper().getThread()!=Thread.currentThread())Log2.warn("WeatherManager.onWeatherTaskFinish() not a main thread, thread="+Thread.currentThread());
		synchronized(this){
			int index = myTaskPool.indexOf(task);
			if(index!=-1){
				myTaskPool.remove(index);	
			}else{
				Log2.error("WeatherManager.onWeatherTaskFinish(), index not found");
			}
			if(task.isCancelled())return;
			if(task.getError()!=null){
				Log2.error("WeatherManager.onWeatherTaskFinish(), error...\n" + task.getError());
			}
		}
		onWeatherTaskFinish.dispatch(e);
	}
	
	/**
	 * A null provider id matches a task for any provider.
	 */
	public WeatherTask findWeatherTask(String locationId, String requestId){
		return findWeatherTask(locationId, requestId, null);
	}
	
	/**
	 * Returns the first match in launch order, or null. For example, with a registered task for
	 * ("L", "current", "metar"), a search with provider null or "metar" returns it, while "yrno"
	 * returns null. A registered task whose request or locationId is null makes the search throw.
	 */
	public synchronized WeatherTask findWeatherTask(String locationId, String requestId, String providerId){
		WeatherTask result = null;
		Iterator<WeatherTask> iterator = myTaskPool.iterator();
		while(iterator.hasNext()){
			WeatherTask task = iterator.next();
			WeatherRequest request = task.getRequest();
			if(request==null){
				throw new RuntimeException("request is null, task=" + task);
			}
			if(request.locationId==null){
				throw new RuntimeException("request is null, task=" + task + ", request=" + request);				
			}
			if(request.locationId.equals(locationId) && request.requestId.equals(requestId)){
				if(providerId==null || providerId.equals(request.providerId)){
					result = task;
					break;
				}				
			}
		}
		return result;
	}
	
	/**
	 * This is true only while a matching task is registered. Waiting tasks are not registered
	 * themselves, but the task they wait on is.
	 */
	public boolean isLoading(String locationId, String requestId){
		return findWeatherTask(locationId, requestId)!=null;
	}

	public synchronized WeatherCache getCache() {
		return myCache;
	}

	/**
	 * equalsNullSafe treats two nulls as equal, so repeating the same value, null included, fires
	 * no second event.
	 */
	public void setCurrentProviderId(String providerId) {
		synchronized (this){
		if(CoreUtil.equalsNullSafe(myCurrentProviderId,providerId))return;
		myCurrentProviderId = providerId;
		}
		WeatherManagerEvent e = new WeatherManagerEvent(WeatherManagerEvent.PROVIDER_CHANGE);
		onProviderChange.dispatch(e);
	}
	
	public synchronized String getCurrentProviderId() {
		return myCurrentProviderId;
	}
	
	public void setForecastProviderId(String providerId) {
		synchronized (this){
			if(CoreUtil.equalsNullSafe(myForecastProviderId,providerId))return;
			myForecastProviderId = providerId;
		}
		WeatherManagerEvent e = new WeatherManagerEvent(WeatherManagerEvent.PROVIDER_CHANGE);
		onProviderChange.dispatch(e);
	}
	
	public synchronized String getForecastProviderId() {
		return myForecastProviderId;
	}

	public void setUsaForecastProviderId(String providerId) {
		synchronized (this){
			if(CoreUtil.equalsNullSafe(myUsaForecastProviderId,providerId))return;
			myUsaForecastProviderId = providerId;
		}
		WeatherManagerEvent e = new WeatherManagerEvent(WeatherManagerEvent.PROVIDER_CHANGE);
		onProviderChange.dispatch(e);
	}
	
	public synchronized String getUsaForecastProviderId() {
		return myUsaForecastProviderId;
	}
	
	/**
	 * A null id falls back to the name of the default provider.
	 */
	public static String getCurrentProviderName(String providerId) {
		return providerId==null ? getProviderName(CURRENT_PROVIDER_DEFAULT) : getProviderName(providerId);
	}
	
	public static String getForecastProviderName(String providerId) {
		return providerId==null ? getProviderName(FORECAST_PROVIDER_DEFAULT) : getProviderName(providerId);
	}
	
	/**
	 * Only two ids have short names; every other id falls back to getProviderName, which gives
	 * null for an unknown id.
	 */
	public static String getShortProviderName(String providerId) {
		if(ourProviderIdToShortName==null){
			ourProviderIdToShortName =  new HashMap<String, String>();
			ourProviderIdToShortName.put(WeatherRequest.PROVIDER_OWM, "OWM");
			ourProviderIdToShortName.put(WeatherRequest.PROVIDER_NWS, "NWS");
		}
		String result = ourProviderIdToShortName.get(providerId);
		if(result==null)result = getProviderName(providerId);
		return result;
	}
	
	/**
	 * The empty string maps to the translated "Default" label; null and unknown ids return null.
	 */
	public static String getProviderName(String providerId) {
		String result = null;
		if("".equals(providerId)){
			result = RsLocale.translate("Default");
		}else{
			if(ourProviderIdToName==null){
				ourProviderIdToName =  new HashMap<String, String>();
				ourProviderIdToName.put(WeatherRequest.PROVIDER_METAR, "METAR");
				ourProviderIdToName.put(WeatherRequest.PROVIDER_METNO, "met.no");
				ourProviderIdToName.put(WeatherRequest.PROVIDER_OWM, "Open Weather Map");
				ourProviderIdToName.put(WeatherRequest.PROVIDER_NWS, "National Weather Service");
				ourProviderIdToName.put(WeatherRequest.PROVIDER_WUNDERGROUND, "Weather Underground");
				ourProviderIdToName.put(WeatherRequest.PROVIDER_FORECA, "Foreca");
				ourProviderIdToName.put(WeatherRequest.PROVIDER_FORECA_NOWCASTING, "Nowcasting");
			}
			result = ourProviderIdToName.get(providerId);
		}
		return result;
	}
	
	/**
	 * It is synchronized, so concurrent first calls still create exactly one instance.
	 */
	public static synchronized WeatherManager geti() {
		if(ourInstance==null){
			ourInstance = new WeatherManager();
		}
		return ourInstance;
	
	}
}
