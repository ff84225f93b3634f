/*
 * Lets the user pick a weather station for one location. onCreate reads the location, night flag
 * and coordinates from the intent and adds an "Auto" row. When both coordinates are present, it
 * fetches a station list from the server script, and the finish listener adds stations with no
 * duplicates and checks the currently saved one. As rows are drawn, the adapter starts one
 * current-weather load per row, tracked in pendingLoads by provider and station, and each result
 * fills that row's icon, temperature and age. Tapping a row returns its provider, station id and
 * station JSON as the result and finishes.
 */
package yo.host.ui.location.properties;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonLoadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.time.DateUtils;
import rs.lib.util.CoreUtil;
import rs.lib.task.TaskEvent;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.StationInfo;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.weather.WeatherIcon;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.widget.WidgetIcons;

public class StationListActivity extends AppCompatActivity {

	private StationAdapter adapter;
	private ListView stationListView;
	private LinearLayout progressContainer;
	private View errorView;
	private Button retryButton;
	private JsonLoadTask loadTask;
	private String locationId;
	private LocationInfo locationInfo;
	private String serverScriptUrl;
	private boolean isNight;
	/**
	 * Runs when the station list request finishes. On error it shows the error view, and the retry
	 * button shows progress again and asks the event's error callback to retry, with the listener
	 * still attached. On success the listener detaches and loadTask is cleared before the JSON is
	 * read.
	 */
	private EventListener stationListListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			final TaskEvent taskEvent = (TaskEvent) event;
			// The task is captured now because the success path sets loadTask to null before
			// reading its result.
			final JsonLoadTask finishedTask = loadTask;
			progressContainer.setVisibility(View.GONE);
            final Exception error = finishedTask.getError();
			if (error != null) {
				Log2.log("onLoadFinish(), error...\n" + error.getMessage());
				taskEvent.markHandled();
				errorView.setVisibility(View.VISIBLE);
				retryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						progressContainer.setVisibility(View.VISIBLE);
						taskEvent.errorCallback.retry(error, true);
					}
				});
			}
			else {
				loadTask.onFinishSignal.remove(this);
				loadTask = null;
				// A cancelled task returns before showList, so the list stays hidden and no rows
				// are added.
				if (finishedTask.isCancelled()) {
                    return;
				}
                JSONObject json = finishedTask.getJson();
				// Row index to check afterwards. It stays -1 when the location has no station or
				// none matches, and then nothing is checked.
				int number = -1;
				StationInfo stationInfo = locationInfo.getStationInfo();
				String stationKey = null;
				if (stationInfo != null) {
					stationKey = stationInfo.getId();
				}
				String stationId;
				Set<String> ids = new HashSet<String>();
				JSONArray stations = JsonUtil.getArray(json, "station");
				if (stations != null) {
					int n = stations.length();
					for (int i = 0; i < n; i++) {
						try {
							JSONObject stationJson = (JSONObject)stations.get(i);
							stationId = stationJson.getString("id");
							// Only the first entry for an id becomes a row; later entries with the
							// same id are skipped.
							if (ids.contains(stationId)) {
								continue;
							}
							ids.add(stationId);
							String name = stationJson.getString("name");
							String key;
							// personal weather stations are keyed with a "pws:" prefix
							if (CoreUtil.equalsNullSafe(stationJson.getString("type"), "pws")) {
								key = "pws:" + stationId;
							}
							else {
								key = stationId;
								name = RsLocale.translate("Airport") + " " + name;
							}
							// The comparison uses the prefixed key, so a saved key "pws:ABC"
							// matches a pws entry with id "ABC". The Auto row is already at index
							// 0, so getCount before add is the new row's index: the first station
							// gets 1.
							if (stationKey != null && CoreUtil.equalsNullSafe(stationKey, key)) {
								number = adapter.getCount();
							}
							StationItem item = new StationItem(key, name);
							item.summary = stationId;
							item.stationJson = stationJson;
							adapter.add(item);
						} catch (JSONException e) {
							Log2.logException(e);
							break;
						}
					}
				}
				showList();
				final int selected = number;
				// The check is posted so it runs after the list view has taken in the newly added
				// rows.
				stationListView.post(new Runnable() {
					@Override
					public void run() {
						if (selected != -1) {
							stationListView.setItemChecked(selected, true);
						}
					}
				});
			}
		}
	};
	/**
	 * Handles a finished weather load. It builds the same "provider_station" key that loadWeather
	 * stored and ignores results whose key is no longer pending. Otherwise it removes the key and
	 * passes on the "weather" object, which may be null.
	 */
	private EventListener weatherListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			TaskEvent taskEvent = (TaskEvent)event;
			WeatherLoadTask task = (WeatherLoadTask) taskEvent.getTask();
			WeatherRequest request = task.getRequest();
			String key = request.providerId + "_" + request.stationId;
			if (!pendingLoads.containsKey(key)) {
				return;
			}
			pendingLoads.remove(key);
			JSONObject json = task.getJson();
			JSONObject weatherJson = JsonUtil.getObject(json, "weather");
			onWeatherLoaded(request.providerId, request.stationId, weatherJson);
		}
	};
	private double latitude = Double.NaN;
	private double longitude = Double.NaN;
	/**
	 * One shared parse target: each result is reflected into it before the row's text and icon are
	 * read from it, so it only holds the latest result.
	 */
	private Weather weatherData = new Weather();
	private WeatherIconPicker iconPicker = new WeatherIconPicker();
	/**
	 * Weather loads in flight, keyed "provider_station". The map stops duplicate requests for a
	 * station and lets onDestroy cancel whatever is still running.
	 */
	private Map<String, WeatherLoadTask> pendingLoads = new HashMap();
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			StationItem item = adapter.getItem(i);
			selectStation(item);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.station_list);
        this.isNight = getIntent().getBooleanExtra("extraIsNight", false);
		this.latitude = getIntent().getDoubleExtra("extraLatitudeId", Double.NaN);
		this.longitude = getIntent().getDoubleExtra("extraLongitudeId", Double.NaN);
		this.locationId = getIntent().getStringExtra("extraLocationId");
		if (this.locationId == null) throw new RuntimeException("locationId missing");
		LocationInfoCollection lic = LocationInfoCollection.geti();
		this.locationInfo = lic.get(this.locationId);
        this.serverScriptUrl = getIntent().getStringExtra("extraServerScriptUrl");
		if (this.serverScriptUrl == null) throw new RuntimeException("myServerScriptUrl is null");
		setTitle(this.locationInfo.getName() + " / " + RsLocale.translate("Weather station"));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        adapter = new StationAdapter(this, R.layout.station_item_layout, new ArrayList());
        stationListView = (ListView) findViewById(R.id.station_list);
        stationListView.setAdapter(adapter);
		stationListView.setOnItemClickListener(itemClickListener);

		progressContainer = (LinearLayout)findViewById(R.id.progress_container);

		errorView = findViewById(R.id.errorView);
		errorView.setVisibility(View.GONE);
		TextView label = (TextView)errorView.findViewById(R.id.label);
		label.setText(RsLocale.translate("Error"));
		retryButton = (Button)findViewById(R.id.retryButton);
		retryButton.setText(RsLocale.translate("Retry"));
		// The Auto row has an empty key and always sits at index 0. Selecting it returns a null
		// provider and a null station.
		StationItem item = new StationItem("", RsLocale.translate("Auto"));
		item.summary = RsLocale.translate("We recommend");
		adapter.add(item);
		// Without both coordinates, no station request is made and only the Auto row is shown.
		if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
			loadStations();
		}

	}

	@Override
	protected void onDestroy() {
		// Each task's listener is detached before it is cancelled, so a finish signal from a
		// cancelled task no longer reaches this activity's views.
		Iterator<String> it = pendingLoads.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			WeatherLoadTask task = pendingLoads.get(key);
			task.onFinishSignal.remove(weatherListener);
			task.cancel();
		}
		pendingLoads.clear();
        super.onDestroy();
    }

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? super.onCreateView(parent, name, context, attrs) : null;
	}

	private void loadStations() {
		// Only one station-list request runs at a time; an older one is cancelled before the new
		// one starts.
		if (loadTask != null) {
			Log2.warn("myLoadTask is not null");
			loadTask.cancel();
		}
		String url = serverScriptUrl + "?request=station_list&lat=" + LocationManager.formatEarthCoordinate(latitude) + "&lon=" + LocationManager.formatEarthCoordinate(longitude);
		hideList();
		progressContainer.setVisibility(View.VISIBLE);
		loadTask = new JsonLoadTask(url);
		loadTask.onFinishSignal.add(stationListListener);
		loadTask.start();
	}

	private void loadWeather(StationItem item) {
		Log2.logFormatted("StationListActivity", "loadWeather: item=%s", item.title);
		String providerId = null;
		String stationId = null;
		// The Auto row gives a null provider and station, so its key is "null_null". A key
		// containing "pws:" selects wunderground, and any other key selects metar: "pws:ABC" gives
		// "wunderground_pws:ABC", and "KJFK" gives "metar_KJFK".
		if (CoreUtil.equalsNullSafe(item.stationKey, "")) {
			providerId = null;
			stationId = null;
		}
		else {
			stationId = item.stationKey;
			providerId = "metar";
			if (stationId.indexOf("pws:") != -1) {
				providerId = "wunderground";
			}
		}
		String key = providerId + "_" + stationId;
		// A row redrawn while its load is running does not start a second one.
		if (pendingLoads.containsKey(key)) {
			return;
		}

		WeatherRequest request = new WeatherRequest(locationId, "current");
		// An empty or null provider or station leaves the request's own values in place, so the
		// Auto row asks for current weather without naming a station.
		if (!TextUtils.isEmpty(providerId)) {
			request.providerId = providerId;
		}
		if (!TextUtils.isEmpty(stationId)) {
			request.stationId = stationId;
		}
		WeatherLoadTask task = new WeatherLoadTask(request);
		task.onFinishSignal.add(weatherListener);
		pendingLoads.put(key, task);
		// The row is marked before the task starts, so getView does not request it again while it
		// loads.
		item.weatherRequested = true;
		task.start();
	}

	private void onWeatherLoaded(String providerId, String stationId, JSONObject json) {
		Log2.logFormatted("StationListActivity", "onWeatherLoaded: provider=%s, station=%s, success=%b", providerId, stationId, json != null);
		// The Auto row is the default. With a provider, the rows from index 1 are searched for a
		// key equal to stationId, and if none matches, the Auto row is updated instead.
		StationItem item = adapter.getItem(0);
		if (!TextUtils.isEmpty(providerId)) {
			int count = adapter.getCount();
			for (int i=1;i<count;i++) {
				StationItem tmp = adapter.getItem(i);
				if (tmp.stationKey.equals(stationId)) {
					item = adapter.getItem(i);
					break;
				}
			}
		}
		// The spinner is hidden even when the load failed; a null json leaves no temperature and
		// the unsupported icon.
		item.loaded = true;
		int defaultIcons = WidgetIcons.getDefaultIcon(null);
		item.temperatureText = null;
		item.iconResId = defaultIcons + WeatherIcon.UNSUPPORTED;
		if (json != null) {
			weatherData.reflectJson(json);
			item.temperatureText = WeatherUtil.formatTemperature(weatherData, false);
			item.iconResId = defaultIcons + iconPicker.pickForDayTime(weatherData, isNight);
			Date date = weatherData.updateTime.value;
			if (date == null) throw new RuntimeException("updateTime is null");
			// The age is in seconds, e.g. an update 90 000 ms old gives 90.
			long age = (DateUtils.now().getTime() - date.getTime()) / 1000;
			item.age = DateUtils.formatTimeAgo(age);
		}
		adapter.notifyDataSetChanged();
	}

	private void selectStation(StationItem item) {
		String providerId = null;
		String stationId = null;
		Intent intent = new Intent();
		intent.setClass(this, StationListActivity.class);
		if (CoreUtil.equalsNullSafe(item.stationKey, "")) {
			providerId = null;
			stationId = null;
		}
		else {
			stationId = item.stationKey;
			providerId = "metar";
			if (stationId.indexOf("pws:") != -1) {
				providerId = "wunderground";
			}
		}
		intent.putExtra("extraProviderId", providerId);
		intent.putExtra("extraStationId", stationId);
		intent.putExtra("extraStationJson", JsonUtil.toJsonString(item.stationJson));
		// The caller receives the provider, station id and station JSON as extras; the Auto row
		// sends nulls for the first two.
		setResult(RESULT_OK, intent);
		finish();
	}

	private void hideList() {
		stationListView.setVisibility(View.GONE);
	}

	private void showList() {
		stationListView.setVisibility(View.VISIBLE);
	}

	/**
	 * A row model. stationKey is "" for Auto, "pws:" plus the id for pws stations, and the raw id
	 * otherwise; the weather fields stay empty until a load finishes.
	 */
	private static class StationItem {
		public String title;
		public String summary;
		public String stationKey;
		public JSONObject stationJson;
        public boolean loaded;
		public boolean weatherRequested;
		public int iconResId;
		public String temperatureText;
		public String age;
		public StationItem(String stationId, String name) {
			this.stationKey = stationId;
			this.title = name;
		}
	}

	private class StationAdapter extends ArrayAdapter<StationItem> {

		private int layoutResId;
		private LayoutInflater inflater;

        public StationAdapter(Context context, int layoutResId, List<StationItem> objects) {
            super(context, layoutResId, objects);
			this.layoutResId = layoutResId;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(layoutResId, parent , false);
			}
			StationItem item = getItem(position);
			TextView tv = (TextView)view.findViewById(R.id.title);
			tv.setText(item.title);
			tv = (TextView)view.findViewById(R.id.summary);
			// Rows with no summary hide that view. Once a load has set an age, it is appended to
			// the summary in parentheses.
			boolean withSummary = item.summary != null;
			tv.setVisibility(withSummary ? View.VISIBLE : View.GONE);
			if (withSummary) {
				String s = item.summary;
				if (item.age != null) {
					s += " (" + item.age + ")";
				}
				tv.setText(s);
			}
			ImageView iconView = (ImageView) view.findViewById(R.id.weather_icon);
			TextView temperatureView = (TextView) view.findViewById(R.id.temperature);
			ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
			progress.setVisibility(item.loaded ? View.GONE : View.VISIBLE);
			// Temperature and icon show only once temperature text exists. A row without it that
			// was never requested triggers loadWeather here, so weather loads lazily as rows are
			// drawn.
			boolean withWeather = !TextUtils.isEmpty(item.temperatureText);
			temperatureView.setVisibility(withWeather ? View.VISIBLE : View.GONE);

			iconView.setVisibility(withWeather? View.VISIBLE : View.GONE);
			if (withWeather) {
				temperatureView.setText(item.temperatureText);
				iconView.setImageResource(item.iconResId);
			}
			else if (!item.weatherRequested) {
				loadWeather(item);
			}
			view.setTag(item);
			return view;
		}
	}
}
