/*
 * Screen listing a location's weather settings: the current provider, an optional weather-station
 * row, and the forecast provider. Tapping a row opens CurrentProviderController,
 * ForecastProviderController or StationListActivity. Their signals and the station result update
 * the TextPair rows, and current-provider and station changes are written straight into the
 * LocationInfo through apply(). Back press runs finishWithResult(), which stores both chosen
 * providers on the GeoLocationInfo when one was passed in, or otherwise on the LocationInfo, and
 * returns the location id. Summary text for default choices comes from the default provider ids in
 * the intent.
 */
package yo.host.ui.weather;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.ui.TextPair;
import rs.lib.util.CoreUtil;

import yo.app.R;
import yo.host.ui.location.properties.HtmlSummaryAdapter;
import yo.host.ui.location.properties.StationListActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;

public class WeatherPropertiesActivity extends AppCompatActivity {
	private ListView propertiesList;
	private CurrentProviderController currentController;
	private ForecastProviderController forecastController;
	private LocationInfo location;
	private GeoLocationInfo geoLocation;
	private String defaultCurrentProviderId;
	private String defaultForecastProviderId;
	private boolean isGeoLocation;
	private boolean isNight;
	private String locationId;
	private String extraLocationId;
	/**
	 * Rows are told apart by the key in TextPair.first set in onCreate; firstLabel holds the shown
	 * provider id, with "" for the default.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TextPair item = (TextPair)view.getTag();
			String key = item.first;
			if (CoreUtil.equalsNullSafe(key, "station")) {
				// The station list returns through onActivityResult, not through a signal.
				openStationList();
				return;
			}
			boolean isCurrent = CoreUtil.equalsNullSafe(key, "current");
			boolean isForecast = CoreUtil.equalsNullSafe(key, "forecast");
			if (isCurrent) {
				String providerId = item.firstLabel;
				// a chosen station overrides the wunderground provider, so the dialog opens on "Default"
				if ("wunderground".equals(providerId) && location.getStationInfo() != null) {
					providerId = null;
				}
				currentController.show(providerId);
			}
			else if (isForecast) {
				String firstLabel = item.firstLabel;
				// An empty firstLabel selects the default row, since show() treats "" like null.
				forecastController.show(firstLabel);
			}

		}
	};

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_properties_layout);

		Intent intent = getIntent();
		extraLocationId = intent.getStringExtra("extra_location_id");
		isGeoLocation = intent.getBooleanExtra("isGeoLocation", false);
		if (isGeoLocation) {
			geoLocation = (GeoLocationInfo) intent.getSerializableExtra("geoLocationInfo");
			String geoLocationId = geoLocation.getLocationId();
			if (geoLocationId != null) {
				locationId = geoLocationId;
			}
		}
		locationId = extraLocationId;
		defaultCurrentProviderId = intent.getStringExtra("defaultCurrentProviderId");
		defaultForecastProviderId = intent.getStringExtra("defaultForecastProviderId");
		isNight = intent.getBooleanExtra("isNight", false);

		// The action bar title below dereferences this lookup, so the id is expected to resolve.
		location = LocationInfoCollection.geti().get(extraLocationId);
		LocationInfo model = LocationInfoCollection.geti().get(extraLocationId);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(model.getName() + " - " + RsLocale.translate("Weather"));

		propertiesList = (ListView) findViewById(R.id.weatherList);
		final List<TextPair> items = new ArrayList<TextPair>();
		// Controllers are built before the rows so the rows' initial labels can come from their
		// selected ids.
		currentController = new CurrentProviderController(this, location);
		String currentProviderId = getCurrentProviderId();
		forecastController = new ForecastProviderController(this, location);
		forecastController.setSelectedProviderId(getForecastProviderId());

		TextPair item;
		item = new TextPair("current", RsLocale.translate("Current weather"));
		// Null becomes "" so updateItemSummary takes its default branch and shows the default
		// provider's name.
		item.firstLabel = currentProviderId == null ? "" : currentProviderId;
		updateItemSummary("current", item);
		items.add(item);
		currentController.setSelectedProviderId(currentProviderId);
		// Passed through to the icon picker so the current-weather rows use day or night icons.
		currentController.setNightTime(isNight);
		// The station row is added only with a location id, because openStationList requires one.
		if (locationId != null) {
			item = new TextPair("station", RsLocale.translate("Weather station"));
			item.secondLabel = getStationLabel();
			items.add(item);
		}

		item = new TextPair("forecast", RsLocale.translate("Weather forecast"));
		item.firstLabel = forecastController.getSelectedProviderId() == null ? "" : forecastController.getSelectedProviderId();
		updateItemSummary("forecast", item);
		items.add(item);

		HtmlSummaryAdapter adapter = new HtmlSummaryAdapter(this, R.layout.list_property_item_layout, items);
		propertiesList.setAdapter(adapter);
		propertiesList.setOnItemClickListener(itemClickListener);

		// Runs on any dismissal of the current dialog. It writes the pick to the location, clears
		// any chosen station because a provider pick replaces it, applies the change, and
		// refreshes the rows.
		currentController.signal.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				String providerId = currentController.getSelectedProviderId();
				LocationInfo model = location;
				if (model != null) {
					model.setCurrentProviderId(providerId);
					model.setStationInfo(null);
					model.apply();
				}
				TextPair item = items.get(0);
				// A null pick stays null here, so updateItemSummary calls describeProvider with
				// null and the summary reads just "Default", without the default provider's name.
				item.firstLabel = providerId;
				refreshStationRow(items, item);
			}
		});
		forecastController.signal.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				String providerId = forecastController.getSelectedProviderId();
				TextPair item = items.get(2);
				item.firstLabel = providerId;
				refreshStationRow(items, item);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Stops the weather tasks still running for the current dialog so no further results are
		// delivered to it.
		currentController.cancelRequests();
		forecastController.release();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Replaces the default back handling so the chosen providers are saved and a result is set
		// before finish.
		finishWithResult();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		dispatchActivityResult(requestCode, resultCode, data);
	}

	private void finishWithResult() {
		Intent intent = new Intent();
		LocationInfo info = location;
		// A geolocation only receives the ids and is passed back in the intent, while a stored
		// location is updated and applied here.
		if (isGeoLocation) {
			geoLocation.setCurrentProviderId(currentController.getSelectedProviderId());
			geoLocation.setForecastProviderId(forecastController.getSelectedProviderId());
			intent.putExtra("geoLocationInfo", geoLocation);
		}
		else if (info != null) {
			info.setCurrentProviderId(currentController.getSelectedProviderId());
			info.setForecastProviderId(forecastController.getSelectedProviderId());
			info.apply();
		}
		intent.putExtra("extra_location_id", extraLocationId);
		intent.putExtra("isGeoLocation", isGeoLocation);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Example: for "current" with firstLabel "" and defaultCurrentProviderId "x", the summary is
	 * "Default: " plus x's provider name. A non-empty id gives only its own name, and a null
	 * default gives "Default: Default".
	 */
	private void updateItemSummary(String type, TextPair item) {
		String childId = item.firstLabel;
		if (!"".equals(childId)) {
			item.secondLabel = describeProvider(type, childId);
		}
		else {
			String parentId = null;
			if ("current".equals(type)) {
				parentId = defaultCurrentProviderId;
			}
			else if ("forecast".equals(type)) {
				parentId = defaultForecastProviderId;
			}
			item.secondLabel = RsLocale.translate("Default") + ": " + describeProvider(type, parentId);
		}
	}


	/**
	 * The station label depends on the selected current provider, so it is rebuilt after either
	 * dialog, followed by the changed row's summary.
	 */
	private void refreshStationRow(List<TextPair> items, TextPair item) {
		TextPair stationItem = items.get(1);
		stationItem.secondLabel = getStationLabel();
		updateItemSummary(item.first, item);
		((BaseAdapter)propertiesList.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * A station set on the location wins. Otherwise the server's station is used only if the
	 * server's current provider equals the selected one, and it is then prefixed as default.
	 * Example: clean id "A1" and name "Park" give "<b>A1</b> Park", or "Default: <b>A1</b> Park"
	 * when taken from the server.
	 */
	public String getStationLabel() {
		String label = null;
		StationInfo stationInfo = null;
		boolean isDefault = false;
		LocationInfo location = this.location;
		if (location != null) {
			stationInfo = location.getStationInfo();
			if (stationInfo == null) {
				isDefault = true;
				ServerLocationInfo serverLocationInfo = location.getServerInfo();
				// Null-safe, so a null server provider matches a null (default) selection.
				if (CoreUtil.equalsNullSafe(serverLocationInfo.getCurrentProviderId(), currentController.getSelectedProviderId())) {
					stationInfo = serverLocationInfo.getStationInfo();
				}
			}
		}

		if (stationInfo == null) {
			label = RsLocale.translate("Default");
		}
		else {
			String localId = stationInfo.getCleanId();
			label = stationInfo.getName();
			if (localId != null) {
				label = "<b>" + localId + "</b> " + label;
			}

			if (isDefault) {
				if (label == null) {
					label = RsLocale.translate("Default");
				}
				else {
					label = RsLocale.translate("Default") + ": " + label;
				}
			}
		}

		return label;
	}

	private String describeProvider(String type, String providerId) {
		String name;
		// True only when providerId is null, which maps to "Default".
		if (CoreUtil.equalsNullSafe(providerId, null)) {
			name = RsLocale.translate("Default");
		}
		else {
			name = WeatherManager.getProviderName(providerId);
		}
		return name;
	}


	private void openStationList() {
		// The station row exists only when locationId is set, so reaching here without one is
		// treated as an error.
		if (locationId == null) {
			throw new RuntimeException("locationId missing");
		}
		Intent intent = new Intent();
		double latitude;
		double longitude;
		// A geolocation carries its own coordinates; otherwise they come from the location's earth
		// position.
		if (isGeoLocation) {
			latitude = geoLocation.getLatitude();
			longitude = geoLocation.getLongitude();
		}
		else {
			latitude = location.getEarthPosition().getLatitude();
			longitude = location.getEarthPosition().getLongitude();
		}
		intent.putExtra("extraServerScriptUrl", YoServer.geti().getServerScriptUrl());
		intent.putExtra("extraLatitudeId", latitude);
		intent.putExtra("extraLongitudeId", longitude);
		intent.putExtra("extraLocationId", locationId);
		intent.putExtra("extraIsNight", isNight);
		intent.setClass(this, StationListActivity.class);
		// Request code 1 is the one dispatchActivityResult routes to handleStationResult.
		startActivityForResult(intent, 1);
	}

	/**
	 * The provider and station are set on the location together and applied; then the current and
	 * station rows are refreshed.
	 */
	private void applyStation(String providerId, StationInfo station) {
		TextPair currentItem = (TextPair) propertiesList.getItemAtPosition(0);
		currentController.setSelectedProviderId(providerId);
		currentItem.firstLabel = providerId;
		updateItemSummary("current", currentItem);
		location.setCurrentProviderId(providerId);
		location.setStationInfo(station);
		location.apply();
		TextPair item = (TextPair)propertiesList.getItemAtPosition(1);
		item.secondLabel = getStationLabel();
		((BaseAdapter)propertiesList.getAdapter()).notifyDataSetChanged();
	}

	private void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				handleStationResult(resultCode, data);
				return;
			default:
				break;
		}
	}

	public void handleStationResult(int resultCode, Intent data) {
		// No data means nothing was picked, and the location stays unchanged.
		if (data == null) {
			return;
		}
		final String providerId = data.getStringExtra("extraProviderId");
		String stationId = data.getStringExtra("extraStationId");
		JSONObject stationJson = JsonUtil.parseObject(data.getStringExtra("extraStationJson"));
		final StationInfo station = StationInfo.fromJson(stationJson);
		boolean pws = CoreUtil.equalsNullSafe(JsonUtil.getString(stationJson, "type"), "pws");
		if (pws) {
			stationId = "pws:" + stationId;
		}
		// Non-PWS stations are applied at once; PWS stations go through a warning dialog, and
		// applyStation runs only on OK.
		if (stationId == null || !pws) {
			applyStation(providerId, station);
			return;
		}

		String title = RsLocale.translate("Warning").toUpperCase();
		String message = RsLocale.format("Private Weather Stations may not be reliable.", new String[0]) + "\n\n" + RsLocale.format("Do you really want to receive the weather from \"{0}\"?", new String[]{station.getCleanId() + " " + station.getName()});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				applyStation(providerId, station);
			}
		});
		String cancelAction = RsLocale.translate("Cancel");
		builder.setNegativeButton(cancelAction, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel leaves the location and rows unchanged.
				dialog.cancel();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * For a geolocation, its own current provider wins, falling back to the location's when null.
	 */
	private String getCurrentProviderId() {
		String id = null;
		GeoLocationInfo geo = getGeoLocation();
		if (geo != null) {
			id = geo.getCurrentProviderId();
			if (id == null) {
				id = location.getCurrentProviderId();
			}
		}
		else {
			id = location.getCurrentProviderId();
		}
		return id;
	}

	/**
	 * Unlike the current provider, a geolocation's forecast id is returned even when null, with no
	 * fallback to the location.
	 */
	private String getForecastProviderId() {
		String id = null;
		GeoLocationInfo geo = getGeoLocation();
		if (geo != null) {
			id = geo.getForecastProviderId();
		}
		else {
			id = location.getForecastProviderId();
		}
		return id;
	}

	public GeoLocationInfo getGeoLocation() {
		return geoLocation;
	}
}
