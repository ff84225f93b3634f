/*
 * Runs one weather request on the app's task thread. On start, it either waits on an identical
 * registered task and mirrors its progress and outcome, or registers itself and gets a cache
 * entity. That entity comes from the in-memory cache, or else is read from the database on a
 * background task. An unexpired entity finishes the task at once; otherwise, when connected, a
 * load task fetches the weather and writes the result into the cache. On finish, a task that
 * registered itself unregisters, and a cancelled task cancels whatever it was waiting on.
 */
package yo.lib.model.weather;

import rs.lib.AppContext;
import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.task.BackgroundTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;

import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;

public class WeatherTask extends Task2 {

	public boolean manual = false;
	private static final long DEFAULT_TIMEOUT = 5000;
	private WeatherRequest myRequest;
	private WeatherLoadTask myLoadTask;
	/**
	 * myPendingTask is the identical task being mirrored, and myIsPendingTask marks this task as a
	 * waiter that never enters the manager's pool.
	 */
	private WeatherTask myPendingTask;
	private boolean myIsPendingTask;
	/**
	 * Holds the entity read on the background task until onEntityTaskFinish passes it on; it is
	 * cleared afterward.
	 */
	private WeatherCacheEntity myCacheEntity;

	public WeatherTask(WeatherRequest request) {
		setThread(AppContext.geti().threadController.getThread());
		myName = "WeatherTask, request=" + request.requestId;
		myLabel = RsLocale.translate("Updating weather");
		myRequest = request;
	}
	
	@Override
	protected boolean doNeed(){
		if(myRequest.ignoreLocalCache)return true;
		WeatherCacheEntity e = WeatherManager.geti().getCache().getEntity(myRequest.locationId, myRequest.requestId, myRequest.providerId, false);
		return e==null ? true : e.isExpired();
	}
	
	@Override
	protected void doStart() {
		log("doStart: %s", myRequest);
		myIsPendingTask = false;
		// The lookup runs before this task registers itself, so it cannot find itself.
		WeatherTask pendingTask = WeatherManager.geti().findWeatherTask(myRequest.locationId, myRequest.requestId, myRequest.providerId); 
		if(pendingTask!=null){
			myIsPendingTask = true;
			myPendingTask = pendingTask;
			myPendingTask.onProgressSignal.add(onPendingLoadProgress);
			myPendingTask.onFinishSignal.add(onPendingLoadFinish);
		}else{
			// The task registers before the cache lookup, so identical tasks started during the
			// database read wait on this one.
			WeatherManager.geti().onWeatherTaskLaunch(this);
			WeatherCache cache = WeatherManager.geti().getCache();
			WeatherCacheEntity e = cache.getEntity(myRequest.locationId, myRequest.requestId, myRequest.providerId, false);
			if(e!=null){
				onCacheEntityReady(e);
			}else{
				// The database read runs in doRun; when that background task finishes, its
				// doFinish calls onEntityTaskFinish.
				BackgroundTask tx = new BackgroundTask() {
					
					@Override
					protected void doRun() {
						loadEntity();
					}
					
					@Override
					protected void doFinish(TaskEvent event) {
						onEntityTaskFinish();
					}
				};
				tx.start();
			}
		}	
	}

	private void loadEntity() {
		long t = System.currentTimeMillis();
		// A null request or provider id becomes an empty string for the database lookup.
		String requestId = myRequest.requestId == null ? "" : myRequest.requestId;
		String providerId = myRequest.providerId == null ? "" : myRequest.providerId;
		myCacheEntity = WeatherDatabaseHolder.geti().getEntity(myRequest.locationId, requestId, providerId);
		log("loadEntity: node found %b finished in %d ms", myCacheEntity!=null, System.currentTimeMillis()-t);
	}
	
	private void onEntityTaskFinish(){
		// If the task was cancelled during the read, the loaded entity is dropped and not cached.
		if(!myIsCancelled){
			// A missing entity is replaced by a new one for this key and cached;
			// onCacheEntityReady then decides whether to load.
			if(myCacheEntity==null)myCacheEntity = new WeatherCacheEntity(myRequest.locationId, myRequest.requestId, myRequest.providerId);
			WeatherManager.geti().getCache().putEntity(myCacheEntity);
			onCacheEntityReady(myCacheEntity);
			myCacheEntity = null;
		}
	}
	
	private void onCacheEntityReady(WeatherCacheEntity e) {
		// A network load is needed when the entity is missing or expired, or when the local cache
		// is bypassed. Without a connection, the task fails with a "noConnection" error instead.
		if(e==null || e.isExpired() || myRequest.ignoreLocalCache){
			if(!AppContext.geti().isConnected()){
				errorFinish(new RsError("noConnection", "No connection"));
			}else{
				loadWeather();				
			}
		}else{
			done();
		}

	}
	private EventListener onPendingLoadProgress = new EventListener() {
		@Override
		public void onEvent(Event event) {
			TaskEvent e = (TaskEvent)event;
			progress(e.units, e.totalUnits);
		}
	};

	private EventListener onPendingLoadFinish = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			// The listeners are removed first so the finished task holds no callbacks into this
			// one.
			myPendingTask.onProgressSignal.remove(onPendingLoadProgress);
			myPendingTask.onFinishSignal.remove(onPendingLoadFinish);
			Task2 t = myPendingTask;
			myPendingTask = null;
			// If the mirrored task was cancelled, this task cancels only if it is still running.
			// An error is copied, and otherwise the task completes.
			if(t.isCancelled()){
				if(myIsRunning)cancel();
			}else{
				if(t.getError()!=null){
					errorFinish(t.getError());
				}else{
					done();
				}
			}
		}
	};
	
	private EventListener onWeatherLoadProgress = new EventListener(){

		@Override
		public void onEvent(Event event) {
			// Progress that arrives after cancellation is ignored.
			if(myIsCancelled)return;
			TaskEvent e = (TaskEvent)event;
			progress(e.units, e.totalUnits);
		}
		
	};
	
	private EventListener onWeatherLoadFinish = new EventListener(){

		@Override
		public void onEvent(Event event) {
			log("onEvent: finish");
			if(myLoadTask!=null){
				myLoadTask.onProgressSignal.remove(onWeatherLoadProgress);
				myLoadTask.onFinishSignal.remove(onWeatherLoadFinish);				
			}
			// The cache is updated from the load task before the outcome is checked, so even a
			// failed or cancelled load reaches the cache. An error finishes the task even after
			// cancellation, while success completes it only when not cancelled.
			WeatherManager.geti().getCache().update(myLoadTask);
			RsError error = myLoadTask.getError();
			if(error!=null){
				errorFinish(error);
			}else if(!myIsCancelled){
				done();
			}
		}
		
	};
	
	private void loadWeather() {
		log("loadWeather:");
		// The listeners are attached before start so no early event is missed.
		myLoadTask = new WeatherLoadTask(myRequest);
		myLoadTask.onProgressSignal.add(onWeatherLoadProgress);
		myLoadTask.onFinishSignal.add(onWeatherLoadFinish);
		myLoadTask.start();		
	}
	
	@Override
	protected void doFinish(TaskEvent event) {
		log("doFinish");
		// Only tasks that registered with the manager unregister; a waiter was never in the pool.
		if(!myIsPendingTask)WeatherManager.geti().handleWeatherTaskFinish(event);
		// On cancellation, the task cancels the task it was mirroring or its own load task,
		// whichever exists.
		if(myIsCancelled){
			if(myPendingTask!=null){
				myPendingTask.cancel();
			}
			if(myLoadTask!=null){
				myLoadTask.cancel();
			}
		}
	}
	
	public WeatherRequest getRequest(){
		return myRequest;
	}
	public WeatherLoadTask getLoadTask() {
		return myLoadTask;
	}
	public void setTimeoutMs(long value){
	}
	
	@Override
	public String toString() {
		return "[WeatherTask] " + myRequest.toString() + ", uin=" + getUin();
	}
	
}
