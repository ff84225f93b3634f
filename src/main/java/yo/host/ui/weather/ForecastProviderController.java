/*
 * Shows a single-choice dialog of forecast providers for one location and records the pick. The
 * constructor builds providerIds with the default "" first, then "nws" only when isUsa() is true,
 * then the configured forecast providers, and mirrors that order into providerItems. show() opens
 * the dialog with the current id checked. A click stores selectedProviderId, and dismissing
 * dispatches signal for the host to read it. No weather is fetched, so rows show only titles and
 * summaries.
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

import rs.lib.Log2;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;

import yo.host.ui.weather.ProviderListAdapter.ProviderItem;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.weather.WeatherManager;

public class ForecastProviderController {
	private final WeakReference<Activity> activityRef;
	private final LocationInfo location;
	private final List<String> providerIds;
	/**
	 * A new map on each show(); nothing is put into it, and the adapter's showWeather stays false,
	 * so it is never drawn.
	 */
	private Map<String, ProviderListAdapter.ProviderWeatherInfo> weatherByProvider;
	private ProviderListAdapter adapter;
	private String selectedProviderId;
	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			// Dispatched on every dismissal, including back, so selectedProviderId then holds
			// either the last pick or the value set beforehand.
			signal.dispatch(null);
		}

	};
	private List<ProviderItem> providerItems;

	public Signal signal = new Signal();

	public ForecastProviderController(Activity activity, LocationInfo locationInfo) {
		activityRef = new WeakReference<Activity>(activity);
		location = locationInfo;
		providerIds = new ArrayList<String>();
		// Index 0 is the default row, which the i == 0 branch and show() depend on.
		providerIds.add("");
		String[] apiProviders = WeatherManager.FORECAST_PROVIDERS;
		if (Log2.debug) {
			apiProviders = WeatherManager.DEBUG_FORECAST_PROVIDERS;
		}
		// For US locations, nws becomes index 1 and shifts the configured providers down by one;
		// show() takes indices from this same list, so the checked row still matches.
		if (locationInfo.isUsa()) {
			providerIds.add("nws");
		}
		List<String> list = Arrays.asList(apiProviders);
		providerIds.addAll(list);
		providerItems = new ArrayList<ProviderItem>();
		for (int i = 0; i < providerIds.size(); i++) {
			String providerId = providerIds.get(i);
			ProviderItem item = new ProviderItem();
			item.providerId = providerId;
			item.title = WeatherManager.getProviderName(providerId);
			// The default row shows the server-assigned forecast provider as its summary;
			// serverProviderId stays null when the server has none.
			if (i == 0) {
				item.title = RsLocale.translate("Default");
				String serverProviderId = null;
				ServerLocationInfo serverLocationInfo = location.getServerInfo();
				if (serverLocationInfo.getForecastProviderId() != null) {
					serverProviderId = serverLocationInfo.getForecastProviderId();
				}
				item.summary = WeatherManager.getForecastProviderName(serverProviderId);
			}
			providerItems.add(item);
		}
	}

	public void release() {

	}

	public void show(String providerId) {
		if (providerId == null) providerId = "";
		weatherByProvider = new HashMap<String, ProviderListAdapter.ProviderWeatherInfo>();
		AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
		builder.setTitle(location.getName() + " - " + RsLocale.translate("Weather forecast"));
		// An id not in the list gives -1, so no row starts checked.
		int checkedItem = providerIds.indexOf(providerId);
		if ("".equals(providerId)) {
			checkedItem = 0;
		}
		final ProviderListAdapter adapter = new ProviderListAdapter(activityRef.get(), providerItems, checkedItem, weatherByProvider);
		builder.setSingleChoiceItems(adapter, checkedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onItemChosen(which);
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		ListView listView = dialog.getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		dialog.setOnDismissListener(dismissListener);
		dialog.show();
		this.adapter = adapter;
	}

	private void onItemChosen(int which) {
		ProviderItem p = (ProviderItem)adapter.getItem(which);
		String s = p.providerId;
		// The default row's "" is stored as null.
		selectedProviderId = "".equals(s) ? null : s;
	}

	public String getSelectedProviderId() {
		return selectedProviderId;
	}

	public void setSelectedProviderId(String providerId) {
		selectedProviderId = providerId;
	}
}
