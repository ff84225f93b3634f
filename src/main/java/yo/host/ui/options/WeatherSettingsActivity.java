/*
 * Shows pickers for the current-weather and forecast providers plus a switch for NWS forecasts in
 * the USA, backed by WeatherProviderSettings. Each list is filled in onCreate from a fixed id
 * array, with names from WeatherManager held in a matching array. onStart copies the stored
 * settings into the widgets, a change only refreshes the list summary, and onPause writes all
 * three values back. A stored null is shown as the "" entry and an "" value is saved as null, so
 * the two map onto each other both ways.
 */
package yo.host.ui.options;

import android.os.Bundle;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;

import java.util.Arrays;
import java.util.List;

import rs.lib.Log2;
import rs.lib.locale.RsLocale;
import rs.lib.util.CoreUtil;

import yo.app.R;
import yo.host.model.options.WeatherProviderSettings;
import yo.lib.model.weather.WeatherManager;

public class WeatherSettingsActivity extends BaseSettingsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager()
					.beginTransaction()
					.replace(android.R.id.content, new WeatherSettingsFragment())
					.commit();
		setTitle(RsLocale.translate("Weather"));
	}

	public static class WeatherSettingsFragment extends OptionsFragment {
		/**
		 * Name arrays are parallel to the id arrays; the id lists exist so a provider id can be
		 * turned into an index with indexOf.
		 */
		private String[] currentProviderNames;
		private List<String> currentProviderIdList;
		private static final String[] currentProviderIds = {"", "metar", "owm", "wunderground"};

		private String[] forecastProviderNames;
		private List<String> forecastProviderIdList;
		private static final String[] forecastProviderIds = {"", "yrno"};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.weather_settings);

			currentProviderNames = new String[currentProviderIds.length];
				for (int i = 0; i < currentProviderIds.length; i++) {
				String id = currentProviderIds[i];
				currentProviderNames[i] = WeatherManager.getProviderName(id);
			}
			// Arrays.asList wraps the static array, so its indexOf runs over currentProviderIds.
			currentProviderIdList = Arrays.asList(currentProviderIds);

			ListPreference listPreference = (ListPreference)findPreference("current_weather_provider");
			listPreference.setOnPreferenceChangeListener(this);
			listPreference.setTitle(RsLocale.translate("Current weather"));
			listPreference.setEntries(currentProviderNames);
			listPreference.setEntryValues(currentProviderIds);

			forecastProviderNames = new String[forecastProviderIds.length];
			for (int i = 0; i < forecastProviderIds.length; i++) {
				String id = forecastProviderIds[i];
				forecastProviderNames[i] = WeatherManager.getProviderName(id);
			}
			forecastProviderIdList = Arrays.asList(forecastProviderIds);

			listPreference = (ListPreference)findPreference("forecast_provider");
			listPreference.setOnPreferenceChangeListener(this);
			listPreference.setTitle(RsLocale.translate("Weather forecast"));
			listPreference.setEntries(forecastProviderNames);
			listPreference.setEntryValues(forecastProviderIds);

			SwitchPreference switchPreference = (SwitchPreference)findPreference("nws_forecast_for_usa");
			switchPreference.setTitle(RsLocale.translate("NWS forecasts for the USA"));
		}

		@Override
		public void onStart() {
			super.onStart();

			loadProviderSettings();
		}

		@Override
		public void onPause() {

			saveProviderSettings();

			super.onPause();
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String id = preference.getKey();
			String value;
			boolean handled = true;

			// Keys are compared without regard to case.
			if ("current_weather_provider".equalsIgnoreCase(id)) {
				value = (String)newValue;
				updateCurrentProviderSummary(value);
			}
			else if ("forecast_provider".equalsIgnoreCase(id)) {
				value = (String)newValue;
				updateForecastProviderSummary(value);
			} else {
				// Any other key makes the method return false, which rejects the change.
				handled = false;
			}

			return handled;
		}

		private void loadProviderSettings() {
			ListPreference listPreference = (ListPreference)findPreference("current_weather_provider");
			String id = WeatherProviderSettings.getCurrentProviderId();
			// null becomes "" so it matches the first entry in the list.
			if (id == null) id = "";
			listPreference.setValue(id);
			updateCurrentProviderSummary(id);

			listPreference = (ListPreference)findPreference("forecast_provider");
			id = WeatherProviderSettings.getForecastProviderId();
			if (id == null) id = "";
			listPreference.setValue(id);
			updateForecastProviderSummary(id);

			SwitchPreference switchPreference = (SwitchPreference)findPreference("nws_forecast_for_usa");
			id = WeatherProviderSettings.getUsaForecastProviderId();
			// The switch is on only for the id "nws"; null or any other id leaves it off.
			switchPreference.setChecked(CoreUtil.equalsNullSafe(id, "nws"));

		}

		private void updateCurrentProviderSummary(String id) {
			ListPreference p = (ListPreference)findPreference("current_weather_provider");
			// For example "metar" gives index 1; an unknown id logs a warning and falls back to
			// the name at index 0.
			int index = currentProviderIdList.indexOf(id);
			if (index == -1) {
				Log2.warning("current weather provider not found");
				index = 0;
			}
			String summary = currentProviderNames[index];
			p.setSummary(summary);
		}

		private void updateForecastProviderSummary(String id) {
			ListPreference p = (ListPreference)findPreference("forecast_provider");
			int index = forecastProviderIdList.indexOf(id);
			// Same fallback as the current provider: a missing id is logged with its value and
			// index 0 is shown.
			if (index < 0) {
				Log2.warning("forecast provider not found, index="+index+", id=" + id);
				index = 0;
			}
			String summary = forecastProviderNames[index];
			p.setSummary(summary);

		}

		private void saveProviderSettings() {
			ListPreference p;
			p = (ListPreference)findPreference("current_weather_provider");
			String id = p.getValue();
			// The "" entry is stored as null, reversing the mapping done when loading.
			if ("".equals(id)) id = null;
			WeatherProviderSettings.setCurrentProviderId(id);

			p = (ListPreference)findPreference("forecast_provider");
			id = p.getValue();
			if ("".equals(id)) id = null;
			WeatherProviderSettings.setForecastProviderId(id);

			SwitchPreference switchPreference = (SwitchPreference)findPreference("nws_forecast_for_usa");
			// Turning the switch off stores null rather than another provider id.
			id = switchPreference.isChecked() ? "nws" : null;
			WeatherProviderSettings.setUsaForecastProviderId(id);
		}
	}

}
