/*
 * Shows a single-choice dialog of current-weather providers for one location and fills each row
 * with a live temperature and icon as results arrive. The constructor builds providerIds and
 * providerItems in the same order, with the empty-string default entry at index 0 followed by the
 * configured providers. show() creates an adapter over those items and a fresh weatherByProvider
 * map, then requestWeather() fills rows from unexpired cache entries and starts one WeatherTask
 * per provider inside a CompositeTask. Each finished task feeds onWeatherLoaded(), which writes
 * into the shared map and refreshes the adapter. Picking a row stores selectedProviderId, and
 * dismissing the dialog dispatches signal.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;
import rs.lib.util.CoreUtil;

import yo.host.Host;
import yo.host.ui.weather.ProviderListAdapter.ProviderItem;
import yo.host.ui.weather.ProviderListAdapter.ProviderWeatherInfo;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.weather.WeatherIcon;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.widget.WidgetIcons;

public class CurrentProviderController {
	/**
	 * Held weakly so the controller does not keep the activity alive; show() needs the activity
	 * still reachable to build the dialog and adapter.
	 */
	private final WeakReference<Activity> activityRef;
	private LocationInfo location;
	/**
	 * Keyed by provider id, with "" for the default row. It is replaced on each show() and handed
	 * to the adapter by reference, so entries put here are what the adapter draws.
	 */
	private Map<String, ProviderWeatherInfo> weatherByProvider;
	private ProviderListAdapter adapter;
	private String selectedProviderId;
	/**
	 * One model reused for every row: each entry's JSON is reflected into it and read out at once
	 * as a temperature string and an icon id.
	 */
	private Weather weatherModel = new Weather();
	private boolean nightTime;
	private WeatherIconPicker iconPicker = new WeatherIconPicker();
	/**
	 * Parallel to providerItems, so an index found here addresses the matching item.
	 */
	private List<String> providerIds;
	private List<ProviderItem> providerItems;
	/**
	 * Null until requestWeather() runs, and set back to null once the group finishes or is
	 * cancelled.
	 */
	private CompositeTask requestGroup;
	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Fires on every dismissal, including backing out without a pick, so listeners must
			// read getSelectedProviderId() to learn the outcome.
			signal.dispatch(null);
		}
	};

	private EventListener taskFinishedListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			WeatherTask task = (WeatherTask)((TaskEvent)e).getTask();
			// Each task reports only once, so the shared listener detaches itself from that task.
			task.onFinishSignal.remove(this);
			WeatherRequest request = task.getRequest();
			WeatherCache cache = WeatherManager.geti().getCache();
			WeatherCacheEntity entity = null;
			// On failure the entity stays null, which onWeatherLoaded turns into the unsupported
			// icon with no temperature, so the row stops showing progress.
			if (task.isSuccess()) {
				entity = cache.getEntity(request.locationId, request.requestId, request.providerId, false);
			}
			onWeatherLoaded(request.providerId, entity);
		}

	};

	private EventListener requestGroupFinishedListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			if (requestGroupFinishedListener == null || requestGroup == null) return;
			// Clearing the field leaves cancelRequests() nothing to cancel once the group is done.
			requestGroup.onFinishSignal.remove(requestGroupFinishedListener);
			requestGroup = null;
		}
	};

	public Signal signal = new Signal();

	public CurrentProviderController(Activity activity, LocationInfo locationInfo) {
		activityRef = new WeakReference<Activity>(activity);
		location = locationInfo;
		String[] apiProviders = WeatherManager.CURRENT_PROVIDERS;
		if (Log2.debug) {
			apiProviders = WeatherManager.DEBUG_CURRENT_PROVIDERS;
		}

		providerIds = new ArrayList<String>();
		// The empty id stands for the location's default provider; it always sits at index 0,
		// which the i == 0 branch below and show() rely on.
		providerIds.add("");
		List<String> list = Arrays.asList(apiProviders);
		providerIds.addAll(list);
		providerItems = new ArrayList<ProviderItem>();
		for (int i = 0; i < providerIds.size(); i++) {
			String providerId = providerIds.get(i);
			String title = WeatherManager.getProviderName(providerId);
			ProviderItem item = new ProviderItem();
			if (CoreUtil.equalsNullSafe(providerId, "foreca-nowcasting")) {
				item.summary = "By Foreca";
			}
			item.providerId = providerId;
			item.title = title;
			// The default row's summary names the provider the server assigned to this location;
			// serverProviderId stays null when the server has none.
			if (i == 0) {
				item.title = RsLocale.translate("Default");
				ServerLocationInfo serverLocationInfo = location.getServerInfo();
				String serverProviderId = null;
				if (serverLocationInfo.getCurrentProviderId() != null) {
					serverProviderId = serverLocationInfo.getCurrentProviderId();
				}
				item.summary = WeatherManager.getCurrentProviderName(serverProviderId);
			}
			providerItems.add(item);
		}
	}


	public void cancelRequests() {
		// Only a group that is still running is cancelled; a finished group has already been
		// nulled by requestGroupFinishedListener.
		if (requestGroup != null && requestGroup.isRunning()) {
			requestGroup.cancel();
			requestGroup = null;
		}
	}

	public void show(String providerId) {
		// Null and "" both select the default row.
		if (providerId == null) providerId = "";
		weatherByProvider = new HashMap<String, ProviderWeatherInfo>();
		AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
		builder.setTitle(location.getName() + " - " + RsLocale.translate("Current weather"));
		// An id that is not in the list gives -1, so no row starts checked.
		int checkedItem = providerIds.indexOf(providerId);
		if ("".equals(providerId)) {
			checkedItem = 0;
		}
		// Same items list and same map instance as this controller holds, so later puts become
		// visible after notifyDataSetChanged().
		final ProviderListAdapter adapter = new ProviderListAdapter(activityRef.get(), providerItems, checkedItem, weatherByProvider);
		adapter.setShowWeather(true);
		builder.setSingleChoiceItems(adapter, checkedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onItemChosen(which);
				// Dismissing triggers dismissListener, so signal fires only after onItemChosen has
				// stored the pick.
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		ListView listView = dialog.getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		dialog.setOnDismissListener(dismissListener);
		dialog.show();
		// Stored before requestWeather() because cached results call onWeatherLoaded
		// synchronously, and that calls adapter.notifyDataSetChanged().
		this.adapter = adapter;
		requestWeather();
	}

	private void requestWeather() {
		requestGroup = new CompositeTask();
		LocationManager lm = Host.getInstance().getHostModel().getLocationManager();
		for (String providerId : providerIds) {
			String locationId = lm.resolveId(location.getId());
			WeatherRequest request = new WeatherRequest(locationId, "current");
			// For the default row, providerId is left as the request sets it, and onWeatherLoaded
			// maps a null id back to the "" key.
			if (!"".equals(providerId)) {
				request.providerId = providerId;
			}
			WeatherCache cache = WeatherManager.geti().getCache();
			// A fresh cache entry fills the row at once; the task is still queued, so the row can
			// change again when the task finishes.
			if (!cache.isExpired(request.locationId, request.requestId, request.providerId)) {
				WeatherCacheEntity cacheEntity = cache.getEntity(request.locationId, request.requestId, request.providerId, false);
				onWeatherLoaded(request.providerId, cacheEntity);
			}
			WeatherTask task = new WeatherTask(request);
			task.onFinishSignal.add(taskFinishedListener);
			requestGroup.add(task, true, "parallel");
		}
		requestGroup.onFinishSignal.add(requestGroupFinishedListener);
		requestGroup.start();
	}

	public void setNightTime(boolean value) {
		nightTime = value;
	}

	/**
	 * Builds one row's display data. Example: a default-row result arrives with a null providerId,
	 * id becomes "", indexOf gives 0, and the info is stored under the default item's "" key.
	 */
	private void onWeatherLoaded(String providerId, WeatherCacheEntity entity) {
		String id = providerId == null ? "" : providerId;
		int index = providerIds.indexOf(id);
		ProviderItem item = providerItems.get(index);
		ProviderWeatherInfo info = new ProviderWeatherInfo();
		// Icon values from WeatherIcon and the picker are offsets added to this base resource id.
		int baseIconResId = WidgetIcons.getDefaultIcon(null);
		info.temperatureText = null;
		info.iconResId = WeatherIcon.UNSUPPORTED + baseIconResId;
		JSONObject json = entity == null ? null : entity.getJson();
		if (entity != null) {
			weatherModel.reflectJson(json);
			info.temperatureText = WeatherUtil.formatTemperature(weatherModel, false);
			info.iconResId = iconPicker.pickForDayTime(weatherModel, nightTime) + baseIconResId;
			// Only the default row gets this: its summary is refreshed from the provider the
			// server now reports for the entity's location.
			if (providerId == null) {
				LocationInfo locationInfo = LocationInfoCollection.geti().get(entity.getLocationId());
				if (locationInfo != null) {
					ServerLocationInfo serverLocationInfo = locationInfo.getServerInfo();
					if (serverLocationInfo.getCurrentProviderId() != null) {
						item.summary = WeatherManager.getCurrentProviderName(serverLocationInfo.getCurrentProviderId());
					}
				}
			}
		}
		// Keyed by the item's own id, so a null provider id from the request lands under "".
		weatherByProvider.put(item.providerId, info);
		adapter.notifyDataSetChanged();
	}

	private void onItemChosen(int which) {
		ProviderItem p = (ProviderItem)adapter.getItem(which);
		String s = p.providerId;
		// The default row's "" is stored as null, so callers see null for the default.
		selectedProviderId = "".equals(s) ? null : s;
	}

	public String getSelectedProviderId() {
		return selectedProviderId;
	}

	public void setSelectedProviderId(String providerId) {
		selectedProviderId = providerId;
	}
}
