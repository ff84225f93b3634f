/*
 * Holds a location's weather forecast as a list of WeatherPoint intervals read from the weather
 * cache's "forecast" JSON, plus an hour grid that maps each hour after the first point's start to
 * a point index for fast lookups by time. The WeatherManager task, cache-change and
 * provider-change listeners move onto the location's thread controller, check the resolved id and
 * the "forecast" request id, and then rebuild through update(). update() reads the cache entity on
 * the app thread and replaces all derived state on the location thread, dispatching onChange each
 * time. After a rebuild a one-shot timer sets the expired flag once the update time is 14 hours
 * old, and dispose() detaches every listener and stops that timer.
 */
package yo.lib.model.location.weather;

import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.Log2;
import rs.lib.AppContext;
import rs.lib.json.JsonUtil;
import rs.lib.event.ValueEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.time.DateRange;
import rs.lib.time.DateUtils;
import rs.lib.util.CoreUtil;
import rs.lib.util.Timer;
import rs.lib.task.NewTaskEvent;
import rs.lib.task.TaskEvent;
import rs.lib.task.DelegatingTask;
import rs.lib.thread.ThreadController;

import yo.lib.model.location.Location;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.Precipitation;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherLink;
import yo.lib.model.yodata.YoNumber;

/**
 * Weather model
 */

public final class ForecastWeather {
	private static final String LOG_TAG = "ForecastWeather";
	/**
	 * 14 hours in seconds (50400); updateExpired compares the age of the update time against this.
	 */
	private static final long EXPIRATION_AGE_SEC = 14 * 60 * 60;
	
	/**
	 * Dispatched when forecast data or expiration state changes
	 */
	public Signal onChange;
	/**
	 * Dispatched on new task launched
	 */
	public Signal onNewTask; 
	
	/**
	 * Copied from the cache entity's error while parsing and reset to null at the start of every
	 * rebuild.
	 */
	public RsError error;
	
	/**
	 * List of forecast points read from json
	 */
	public ArrayList<WeatherPoint> forecastPoints;
	
	/**
	 * Pool of WeatherPoint objects reused across rebuilds; the tail counts how many were handed
	 * out since update() reset it to 0, so points from an earlier rebuild are overwritten by the
	 * next one.
	 */
	public int myForecastPointCacheTail = 0;
	public ArrayList<WeatherPoint> myForecastPointCache;
	
	/**
	 * One entry per hour from the first point's start, each holding the index into forecastPoints
	 * of the point covering that hour.
	 */
	private List<Long> myHourGrid;
	/**
	 * Spans from the first point's start to the last point's end; it stays null when the points or
	 * their times are missing, and then every time lookup returns -1.
	 */
	private DateRange myTimeRange;
	private Date myUpdateTime;
	private Location myLocation;
	private Object myData = null;
	/**
	 * When non-null, update() parses this instead of the cached forecast entity.
	 */
	public JSONObject myDebugJson;
	private boolean myIsDisposed;
	private WeatherUpdater myAutoUpdater;
	/**
	 * Page the user may open for details
	 */
	private String myUserPageUrl;
	private WeatherLink myWeatherLink;
	private boolean myIsAutoUpdate = false;

	private boolean myIsExpired = false;

	private Timer myExpirationTimer;

	/**
	 * Scratch number reused by findTemperatureForGmt, so only the returned float outlives a call.
	 */
	private YoNumber myTempYoNumber = new YoNumber();

	public EventListener onLocationInfoReady = new EventListener() {
		@Override
		public void onEvent(Event event) {
		}
	};
	
	public ForecastWeather(Location location) {
		myLocation = location;
		forecastPoints = new ArrayList<>();
		myForecastPointCache = new ArrayList<>();
		myAutoUpdater = new WeatherUpdater(location);
		myAutoUpdater.name = "forecast/" + myLocation.name;
		myWeatherLink = new WeatherLink();
		WeatherManager.geti().onNewTask.add(onLoadTaskLaunch);
		WeatherManager.geti().getCache().onWeatherChange.add(onWeatherChange);
		WeatherManager.geti().onProviderChange.add(onGlobalProviderChange);
		myExpirationTimer = new Timer(1000, 1);
		myExpirationTimer.tickDispatcher.add(tickExpired);
		onChange = new Signal();
		onNewTask = new Signal();
	}

	/**
	 * The flag is set first so that runnables already queued by the listeners or by update()
	 * return without touching the nulled fields; the updater itself is disposed on the app thread.
	 */
	public void dispose() {
		myIsDisposed = true;
		WeatherManager.geti().onNewTask.remove(onLoadTaskLaunch);
		WeatherManager.geti().getCache().onWeatherChange.remove(onWeatherChange);
		WeatherManager.geti().onProviderChange.remove(onGlobalProviderChange);
		myExpirationTimer.tickDispatcher.remove(tickExpired);
		myExpirationTimer.stop();
		myExpirationTimer = null;
		forecastPoints = null;
		myForecastPointCache = null;
		AppContext.geti().threadController.runNow(new Runnable() {
			@Override
			public void run () {
				myAutoUpdater.dispose();
				myAutoUpdater = null;
				myLocation = null;
			}
		});
	}

	/**
	 * Rebuilds the updater's request because the location id or provider may have changed, rereads
	 * the cache, then asks for a reload on the app thread unless disposed in the meantime.
	 */
	public void onLocationChange() {
		myAutoUpdater.setRequest(createLoadRequest());
		update();
		AppContext.geti().threadController.runNow(new Runnable() {
			@Override
			public void run() {
				if (!myIsDisposed && myLocation != null) {
					reload(false);
				}
			}
		});
	}
	
	/**
	 * Forwards a newly launched weather task to onNewTask, wrapped in a DelegatingTask, when it
	 * targets this location's resolved id and the "forecast" request.
	 */
	private EventListener onLoadTaskLaunch = new EventListener() {
		@Override
		public void onEvent(Event event) {
            if (myIsDisposed) return;
			final WeatherTask task = (WeatherTask) ((TaskEvent)event).getTask();
			WeatherRequest r = task.getRequest();
			final String resolvedId = r.locationId;
			final String requestId = r.requestId;
			ThreadController tc = myLocation.getThreadController();
			tc.runNow(new Runnable() {
				@Override
				public void run() {
					if (myIsDisposed) return;
					DelegatingTask clone = new DelegatingTask(task);
					// No task is forwarded while the location has no resolved id.
					if (getResolvedId() == null) return;
					boolean isMy =
						CoreUtil.equalsNullSafe(resolvedId, getResolvedId())
						&& requestId.equals("forecast");

					if (isMy) {
						NewTaskEvent event = new NewTaskEvent(clone);
						ForecastWeather.this.onNewTask.dispatch(event);
					}
				}
			});
		}
	};

	private EventListener onWeatherChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			WeatherCache.WeatherChangeEvent e = (WeatherCache.WeatherChangeEvent)event;
			final String locationId = e.locationId;
			final String requestId = e.requestId;
			if (locationId == null || requestId == null) return;
			ThreadController tc = myLocation.getThreadController();
			// Unlike the provider listener, a missing thread controller here throws rather than
			// logging.
			if (tc == null) throw new RuntimeException("threadController is null, skipped");
			tc.runNow(new Runnable() {
				@Override
				public void run() {
                    if (myIsDisposed) return;
                    String s = getResolvedId();
                    boolean isOur = locationId.equals(s) && requestId.equals("forecast");
					if (isOur) update();
					}
				}
			);
		}
	};
	/**
	 * On a global provider switch the request is rebuilt with the new provider, the cache is
	 * reread, a normal reload is started, and onChange is dispatched after it.
	 */
	private EventListener onGlobalProviderChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			ThreadController tc = myLocation.getThreadController();
			if (tc == null) {
				Log2.warning("threadController is null, skipped");
				return;
			}
			tc.runNow(new Runnable() {
				@Override
				public void run() {
					if (myIsDisposed || myLocation.getId() == null) {
						return;
					}

					myAutoUpdater.setRequest(createLoadRequest());

					update();

					AppContext.geti().threadController.runNow(new Runnable() {
						@Override
						public void run() {
							reload(false);
							ValueEvent event = new ValueEvent("change", new Object());
							onChange.dispatch(event);
						}
					});
				}
			});
		}
	};

	@Nullable
	@UiThread

	public WeatherTask reload(boolean ignoreLocalCache) {
		// Returns null without a server; ignoreLocalCache also sets ignoreServerCache and marks
		// the task as manual.
		if (YoServer.geti() == null) {
			return null;
		}

		WeatherRequest r = this.createLoadRequest();
		r.ignoreLocalCache = ignoreLocalCache;
		r.ignoreServerCache = ignoreLocalCache;
		// reuse a running forecast task for this location if there is one
		WeatherTask task = WeatherManager.geti().findWeatherTask (getResolvedId(), "forecast");
		// When a forecast task for this location is already running, it is returned as is and the
		// flags built into r are dropped.
		if (task == null) {
			task = new WeatherTask(r);
			task.manual = ignoreLocalCache;
			task.start();
		}
		return task;
	}

	public WeatherRequest createLoadRequest() {
		String resolvedId = myLocation.getId();
		WeatherRequest r = myLocation.getManager().createWeatherRequest(resolvedId, "forecast");
		return r;
	}

	/**
	 * Asks the cache whether the entry for this location, the "forecast" request and the
	 * location's provider has expired.
	 */
	public boolean needUpdate() {
		WeatherRequest request = createLoadRequest();
		return WeatherManager.geti().getCache().isExpired(request.locationId, request.requestId, request.providerId);
	}

	private EventListener tickExpired = new EventListener() {
		@Override
		public void onEvent(Event event) {
			ForecastWeather.this.setExpired(true);
		}
	};

	/**
	 * Clears the flag, which may dispatch onChange, then re-arms the timer; for example, an update
	 * 10 hours old gives age 36000 s, delay (50400 - 36000) * 1000 = 14400000 ms, and the timer
	 * fires after 14401000 ms. Data 15 hours old is marked expired at once, and an update time in
	 * the future leaves the timer stopped and the flag false.
	 */
	private void updateExpired () {
		setExpired(false);

		Timer timer = myExpirationTimer;
		timer.stop();
		Date updateTime = this.getUpdateTime();
		if (updateTime != null) {
			long age = (long)((DateUtils.now().getTime() - updateTime.getTime()) / 1000f);
			if (age >= 0) {
				long delay = (EXPIRATION_AGE_SEC - age) * 1000L;
				if (delay < 0) {
					setExpired(true);
				} else {
					timer.setDelay(delay + 1000L);
					timer.setRepeatLimit(1);
					timer.start();
				}
			}
		}
	}

	/**
	 * Dispatches onChange only when the value actually changes.
	 */
	public void setExpired (boolean value) {
		if (myIsExpired != value) {
			myIsExpired = value;
			ValueEvent event = new ValueEvent("change", new Object());
			onChange.dispatch(event);
		}
	}

	public boolean isExpired () {
		return myIsExpired;
	}

	/**
	 * Reloads the forecast points from the weather cache or the debug json
	 */
	private void update() {
		// Requires a resolved id; the cache read happens on the app thread and the state swap on
		// the location thread, so callers see the new points only after both hops.
		if (getResolvedId() == null) throw new RuntimeException("resolvedId is null");
		final String resolvedId = getResolvedId();
		final String providerId = myLocation.getForecastProviderId();
		AppContext.geti().threadController.runNow(new Runnable() {
			@Override
			public void run() {
				if (!myIsDisposed) {
					if (myLocation.isDisposed()) return;
					WeatherCacheEntity item = WeatherManager.geti().getCache().getEntity(resolvedId, "forecast", providerId, false);
					if (myDebugJson != null) {
						item = new WeatherCacheEntity("debug", "debug", "debug");
						item.setJson(myDebugJson);
					}
					// The entity is cloned so that parsing works on a copy made on the app thread
					// rather than on the object the cache holds.
					if (item != null) item = (WeatherCacheEntity)item.clone();
					final WeatherCacheEntity glEntity = item;
					myLocation.getThreadController().runNow(new Runnable() {
						@Override
						public void run() {
							myData = null;
							error = null;
							myHourGrid = null;
							myTimeRange = null;
							myFinishTime = null;

							forecastPoints = new ArrayList<>();
							// Resetting the tail lets requestForecastPoint reuse the pooled points
							// from the previous rebuild.
							myForecastPointCacheTail = 0;
							if (glEntity != null) {
								readForecastNode(glEntity);
								buildHourGrid();
								updateExpired();
							}
							ValueEvent event = new ValueEvent("change", new Object());
							onChange.dispatch(event);
						}
					});
				}
			}
		});

	}

	private String myLastResponseProviderId;
	private Date myFinishTime;

	/**
	 * Each interval element without an "unknown" field becomes a point whose end is set to the
	 * start of the next point and which is linked to it through setNext.
	 */
	private void readForecastNode(WeatherCacheEntity entity) {

		WeatherPoint lastPoint = null; 
				
		JSONObject result = entity.getJson();
		RsError resultError = entity.getError();
		if (resultError != null) {
			this.error = resultError;
		}
		JSONObject providerNode = JsonUtil.getObject(result, "provider");
		this.myLastResponseProviderId = JsonUtil.getString(providerNode, "id");
		
		JSONObject linkNode = JsonUtil.getObject(result, "link");
		myWeatherLink.readJson(linkNode);

		linkNode = JsonUtil.getObject(result, "link");
		myUserPageUrl = JsonUtil.getString(linkNode, "url");
		
		JSONObject updateTimeNode = JsonUtil.getObject(result, "updateTime");
		String updateTimeText = JsonUtil.getString(updateTimeNode, "value");
		myUpdateTime = DateUtils.parseIsoDateTime(updateTimeText);

		JSONObject intervalsNode = JsonUtil.getObject(result, "intervals", false);

		JSONArray array = JsonUtil.getArray(intervalsNode, "interval", false);
		if (array != null) {
			System.currentTimeMillis();
			boolean print = true;
			int n = array.length();
			JSONObject json = null;
			for (int i = 0; i < n; i++) {
				try {
					json = (JSONObject)array.get(i);
				} catch (JSONException e) {
					Log2.exception(e);
					// A non-object element stops parsing, keeping the points read so far.
					break;
				}
				String unknown = JsonUtil.getString(json, "unknown");
				if (unknown != null) continue;
				WeatherPoint currentPoint = requestForecastPointFromNode (json);
				if (lastPoint != null) {
					lastPoint.setEnd(DateUtils.cloneDate(currentPoint.getStart()));
					lastPoint.setNext(currentPoint);
					if (print) {
                        print = false;
                    }
				}
				this.forecastPoints.add(currentPoint);
				lastPoint = currentPoint;
			}
			if (Log2.isEnabled) {
			}
			if (lastPoint != null) {
				// json still holds the last array element fetched, so the final point's end comes
				// from that element's "finish".
				lastPoint.setEnd(DateUtils.parseIsoDateTime(JsonUtil.getString(json, "finish")));
				// lastPoint is non-null only when at least one point was added, so index 0 exists.
				WeatherPoint temp = forecastPoints.get(0);
				if (temp.getStart() != null && lastPoint.getEnd() != null) {
					myTimeRange = new DateRange(DateUtils.cloneDate(temp.getStart()), DateUtils.cloneDate(lastPoint.getEnd()));
					String text = JsonUtil.getString(intervalsNode, "finish");
					// The finish time comes from the intervals node itself and is kept apart from
					// the last point's end.
					myFinishTime = DateUtils.parseIsoDateTime(text);
				} else {
					Log2.error("ForecastWeather.update(), start or end time is missing");
				}
			}
		}
	}

	/**
	 * Example: points 10:00-13:00 and 13:00-14:00 produce the grid [0, 0, 0, 1]. Hours come from
	 * hoursSinceEpoch, so each interval spans the difference of its whole-hour values.
	 */
	private void buildHourGrid() {
		int forecastPointCount = forecastPoints.size();
		if (forecastPointCount == 0) return;

		myHourGrid = new ArrayList<>();
		long gridStartHour = DateUtils.hoursSinceEpoch(forecastPoints.get(0).getStart());
		if (forecastPointCount > 500 || forecastPointCount < 0)
			throw new RuntimeException("forecastPointCount is too big, value=" + forecastPointCount);
		for (int i = 0; i < forecastPointCount; i++) {
			WeatherPoint point = this.forecastPoints.get(i);
			Date from = point.getStart();
			if (Log2.isDebug) {
				if (from.getYear() == 1970) throw new RuntimeException("unexpected year, from=" + from + ", location=" + myLocation.getId() + ", name=" + myLocation.getInfo().getName() + ", from text=" + point.getStartText());
			}
			Date to = point.getEnd();
			// A reversed interval ends the grid there, so later points cannot be found by time.
			if (from.getTime() > to.getTime()) {
				Log2.error("forecast interval, from > to");
				break;
			}
			long startHour = DateUtils.hoursSinceEpoch(from);
			long endHour = DateUtils.hoursSinceEpoch(to);
			long expectedIndex = startHour - gridStartHour;
			if (expectedIndex != myHourGrid.size()) {
				// A mismatch is only logged, so the indices of all later hours are shifted from
				// the true time.
				Log2.error("ForecastWeather.buildHourGrid(), index mismatched, expectedIndex=" + expectedIndex + ", grid.length=" + myHourGrid.size());
			}
			long nhours = endHour - startHour;
			// Outside debug builds an interval over 100 hours adds nothing to the grid, so later
			// entries shift and the mismatch log reports it.
			if (nhours > 100) {
				if (Log2.isDebug) {
					throw new RuntimeException("nhours is too big, value=" + nhours + ", from=" + from + ", from.text=" + point.getStartText() + ", parsed=" + DateUtils.parseIsoDateTime(point.getStartText()) + ", to=" + to + ", location=" + myLocation.getId() + ", name=" + myLocation.getInfo().getName());
				}
			} else {
				pushPointIndexToHourGrid(nhours, i);
			}
		}

	}

	/**
	 * Appends fromIndex nhours times; zero or negative counts append nothing.
	 */
	private void pushPointIndexToHourGrid(long nhours, long fromIndex) {
		for (int i = 0; i < nhours; i++) {
			myHourGrid.add(fromIndex);
		}
	}

	/**
	 * Returns null before the first successful rebuild or when the time falls outside the grid.
	 */
	public WeatherPoint findForecastPointForGmt(Date gmt) {
		WeatherPoint out = null;
		if (myHourGrid != null) {
			int index = findForecastPointIndexForGmt(gmt);
			if (index != -1) {
				out = forecastPoints.get(index);
			}
		}
		return out;
	}
	
	public WeatherPoint findForecastPointForGmtMs(long gmt) {
		int index = findForecastPointIndexForGmtMs(gmt);
		return index == -1 ? null : this.forecastPoints.get(index);
	}
	
	public float findTemperatureForGmt(Date gmt) {
		WeatherPoint point = findForecastPointForGmt(gmt);
		float result;
		if (point == null) {
			result = Float.NaN;
		}
		else {
			Weather w = point.getWeather();
			YoNumber t = myTempYoNumber;

			t.setValue(w.temperature.getValue());
			WeatherPoint next = point.getNext();
			if (next != null) {
				// k is the fraction of the interval already elapsed; at 13:00 in a 12:00-15:00
				// point k = 1/3, which is passed with the next point's temperature to interpolate.
				float k = (float)(gmt.getTime() - point.getStart().getTime()) / (point.getEnd().getTime() - point.getStart().getTime());
				t.interpolate(next.getWeather().temperature, k);
			}
			result = t.value;
		}
		return result;
	}
	
	public Weather findWeatherForGmt(Date gmt) {
		WeatherPoint point = findForecastPointForGmt(gmt);
		return point == null ? null : point.getWeather();
	}

	public int findForecastPointIndexForGmt(Date gmt) {
		return gmt == null ? -1 : findForecastPointIndexForGmtMs(gmt.getTime());
	}
	
	public int findForecastPointIndexForGmtMs(long gmtms) {
		int out = -1;
		if (myTimeRange != null) {
			// Whole hours since the range start pick the grid slot; for example, 2.5 hours after
			// the start gives slot 2, and times before the start give a negative slot and -1.
			int index = (int)Math.floor(((gmtms - myTimeRange.start.getTime()) / 1000f) / 60 / 60);
			if (index >= 0 && index <= myHourGrid.size() - 1) out = myHourGrid.get(index).intValue();
		}
		return out;
	}
	
	public Object getData() {
		return myData;
	}

	public boolean have() {
		return (forecastPoints.size() != 0);
	}

	public Date getUpdateTime() {
		return myUpdateTime;
	}

	/**
	 * The location's own forecast provider wins; otherwise the manager's default provider is used.
	 */
	public String getProviderId() {
		String providerId = myLocation.getForecastProviderId();
		return providerId == null ? WeatherManager.geti().getForecastProviderId() : providerId;
	}

	private WeatherPoint requestForecastPointFromNode(JSONObject jsonObject) {
		WeatherPoint point = requestForecastPoint();
		
		String text = JsonUtil.getString(jsonObject, "start");
		// A missing start aborts parsing with the offending node in the message.
		if (text == null) throw new RuntimeException("start missing, n...\n" + JsonUtil.toJsonString(jsonObject));
		point.setStartText(text);
		point.setStart(DateUtils.parseIsoDateTime(text));
		if (point.getStart().getYear() == 1970) throw new RuntimeException("parseIsoDateAndTime() produced 1970 year");

		Weather tw = point.getWeather();
		
		tw.reflectJson(jsonObject);

		// A precipitation amount sets the rate in mm, and derives the intensity only when
		// reflectJson left it unset.
		JSONObject rainNode = JsonUtil.getObject(jsonObject, "sky/precipitation", false);
		if (rainNode != null) {
			Precipitation rain = tw.sky.precipitation;

			JSONObject amountNode = JsonUtil.getObject(rainNode, "amount");
			if (amountNode != null) {
				String value = JsonUtil.getString(amountNode, "value");
				if (value != null) {
					float mm = JsonUtil.getFloat(amountNode, "value");
					if (!Float.isNaN(mm)) {
						// rain intensity
						if (rain.intensity == null) rain.intensity = WeatherUtil.mapRainRateToIntensity(mm);
						// rain rate
						rain.rate = mm;
					}
				}
			}
			
		}

		// Applied once all JSON fields, including the precipitation override, are in place.
		point.getWeather().apply();
		return point;
	}
	
	private WeatherPoint requestForecastPoint() {
		WeatherPoint p;
		// Hands out pooled points in order and grows the pool only when every pooled point is
		// already in use.
		if (myForecastPointCacheTail < myForecastPointCache.size()) {
			p = myForecastPointCache.get(myForecastPointCacheTail);
			// Clears the link left from the previous rebuild; readForecastNode relinks it when a
			// following point exists.
			p.setNext(null);
		} else {
			p = new WeatherPoint();
			myForecastPointCache.add(p);
		}
		myForecastPointCacheTail++;

		return p;
	}

	public String getUserPageUrl() {
		return this.myUserPageUrl;
	}
	
	public DateRange getTimeRangeGmt() { return this.myTimeRange; }
	
	public Date getFinishTime() { return this.myFinishTime; }
	
	private String getResolvedId() {
		return myLocation.getResolvedId();
	}

	/**
	 * Only a real change is forwarded, on the app thread, where the updater may already be null
	 * after dispose.
	 */
	public void setAutoUpdate(final boolean value) {
		if (myIsAutoUpdate == value) return;
		myIsAutoUpdate = value;

		AppContext.geti().threadController.runNow(new Runnable() {
			@Override
			public void run() {
				WeatherUpdater upd = myAutoUpdater;
				if (upd != null) {
					upd.run(value);
				}
			}
		});
	}
	
	public WeatherUpdater getAutoUpdater() {
		return myAutoUpdater;
	}
	
	/**
	 * Setting null returns to cached data on the next rebuild, which starts right away.
	 */
	public void setDebugJson(JSONObject value) {
		myDebugJson = value;
		update();
	}
	
	public boolean isDebugJson() {
		return (myDebugJson != null);
	}
	
	public String getDataProviderId() {
		return myLastResponseProviderId;
	}
	
	public WeatherLink getWeatherLink() {
		return myWeatherLink;
	}
	
	/**
	 * Lists each point's index and shallow description, separated by blank lines.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < forecastPoints.size(); i++) {
			WeatherPoint point = forecastPoints.get(i);
			builder.append(i).append("  ").append(point.toStringShallow()).append("\n\n");
		}
		return builder.toString();
	}
}
