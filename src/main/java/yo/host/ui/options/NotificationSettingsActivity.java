/*
 * Notification settings screen. onCreate inflates the XML, sets translated titles, and removes
 * entries the device or edition cannot use. onStart copies NotificationSettings into the widgets
 * that remain and registers listeners on them. Every click, every theme change and onPause save
 * all present widgets and apply Options. The master "show" switch enables or disables the
 * lock-screen, forecast and status-bar temperature entries.
 */
package yo.host.ui.options;

import android.os.Build;
import android.os.Bundle;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import rs.lib.Log2;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.host.model.options.NotificationSettings;
import yo.host.model.options.Options;

public class NotificationSettingsActivity extends BaseSettingsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, new NotificationSettingsFragment()).commit();
		setTitle(RsLocale.translate("Notification"));

	}

	public static class NotificationSettingsFragment extends OptionsFragment {
		
		/**
		 * Key of the theme ListPreference, used when it is set up, loaded and saved.
		 */
		private final static CharSequence themeKey = "theme";

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.notification_settings);

			PreferenceScreen root = (PreferenceScreen)findPreference("root");
			Preference weatherCategory = findPreference("weather_category");
			weatherCategory.setTitle(RsLocale.translate("Weather"));

			Preference descriptionPreference = findPreference("show");
			descriptionPreference.setTitle(RsLocale.translate("Show Notifications"));

			Preference showForecastPreference = findPreference("show_forecast");
			showForecastPreference.setTitle(RsLocale.translate("Weather forecast"));
			// The forecast entry is kept in the full edition, and also in the free edition when
			// running a debug build.
			if (Host.getInstance().getHostModel().getPurchaseManager().isFreeVersion() && !Log2.DEBUG_BUILD) {
				root.removePreference(showForecastPreference);
			}

            Preference showOnLockScreenPreference = findPreference("show_on_lock_screen");
            showOnLockScreenPreference.setTitle(RsLocale.translate("Show on Lock Screen"));
            // The lock-screen option is removed below Lollipop, so later lookups of its key return
            // null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                root.removePreference(showOnLockScreenPreference);
            }
			
			Preference showTemperatureInStatusBar = findPreference("show_temperature_in_status_bar");
			showTemperatureInStatusBar.setTitle(RsLocale.translate("Temperature in Status Bar"));
            showTemperatureInStatusBar.setSummary(RsLocale.translate("Show temperature for \"Home\" location"));
            // The entry is kept only from Jelly Bean up to, but not including, O. For example, API
            // 25 keeps it, while API 26 or API 15 removes it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // It is removed from its own parent group rather than from root, because it may
                // sit inside a category.
                showTemperatureInStatusBar.getParent().removePreference(showTemperatureInStatusBar);
            }

			this.setupThemePreference();
			this.setOtherTitles();
		}

		private void setOtherTitles() {
			Preference networkCategory = findPreference("other_category");
			networkCategory.setTitle(RsLocale.translate("Other"));
			
			SwitchPreference preference = (SwitchPreference)findPreference("enable_landscape_notification");
			preference.setTitle(RsLocale.translate("New landscape"));
		}

		private void setupThemePreference() {
			ListPreference themePreference = (ListPreference)findPreference(themeKey);
			themePreference.setTitle(RsLocale.translate("Theme"));
			// The labels are, in order, Default, Day and Night. They map by index to the entry
			// values defined for this preference in the XML.
			themePreference.setEntries(this.getThemeEntries());
			themePreference.setDialogTitle(RsLocale.translate("Theme"));
			themePreference.setDefaultValue("default");
		}

		@Override
		public void onStart() {
			super.onStart();
			
			this.loadPreferenceState();
		}

		@Override
		public void onPause() {
			this.savePreferenceState();
			super.onPause();
		}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		
		// The theme preference is the only one with a change listener. A ListPreference calls this
		// before storing the new value, so setValue runs first. That way getEntry and
		// savePreferenceState see the new choice.
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference)preference;
			listPreference.setValue((String) value);
			listPreference.setSummary(listPreference.getEntry());
			savePreferenceState();
		}
		
		return true;
	}

	private void loadPreferenceState() {
		SwitchPreference notificationPreference = (SwitchPreference)findPreference("show");
		boolean enabled = NotificationSettings.isEnabled();
		notificationPreference.setChecked(enabled);
		// A click listener is used for the switches because, by the time it fires, the switch has
		// already toggled and isChecked is the new state.
		notificationPreference.setOnPreferenceClickListener(this);
		// Dependent entries are enabled or disabled straight away to match the stored master flag.
		updateDependentEnabled(enabled);

		SwitchPreference showOnLockScreenPreference = (SwitchPreference)findPreference("show_on_lock_screen");
		// The null checks skip entries that onCreate removed for this device or edition.
		if (showOnLockScreenPreference != null) {
			showOnLockScreenPreference.setChecked(NotificationSettings.isEnabledOnLockScreen());
			showOnLockScreenPreference.setOnPreferenceClickListener(this);
		}

		SwitchPreference temperatureInStatusBarPreference = (SwitchPreference)findPreference("show_temperature_in_status_bar");
		if (temperatureInStatusBarPreference != null) {
			temperatureInStatusBarPreference.setChecked(NotificationSettings.isTemperatureEnabled());
			temperatureInStatusBarPreference.setOnPreferenceClickListener(this);
		}

		SwitchPreference showForecastPreference = (SwitchPreference)findPreference("show_forecast");
		if (showForecastPreference != null) {
			showForecastPreference.setChecked(NotificationSettings.isForecastEnabled());
			showForecastPreference.setOnPreferenceClickListener(this);
		}

		ListPreference themePreference = (ListPreference)findPreference(themeKey);
		if (themePreference != null) {
			themePreference.setValue(NotificationSettings.getTheme());
			themePreference.setOnPreferenceChangeListener(this);
			// The summary shows the label of the selected value, for example "Night" when the
			// value maps to the third entry.
			themePreference.setSummary(themePreference.getEntry());
		}

		SwitchPreference landscapePreference = (SwitchPreference)findPreference("enable_landscape_notification");
		if (landscapePreference != null) {
			landscapePreference.setChecked(NotificationSettings.isLandscapeNotificationsEnabled());
			landscapePreference.setOnPreferenceClickListener(this);
		}
		
	}

		private void savePreferenceState() {
		// "show" is never removed, so it needs no null check.
		NotificationSettings.setEnabled(((SwitchPreference) findPreference("show")).isChecked());

		SwitchPreference showOnLockScreenPreference = (SwitchPreference)findPreference("show_on_lock_screen");
		if (showOnLockScreenPreference != null) {
			NotificationSettings.setEnabledOnLockScreen(showOnLockScreenPreference.isChecked());
		}

		SwitchPreference temperatureInStatusBarPreference = (SwitchPreference)findPreference("show_temperature_in_status_bar");
		if (temperatureInStatusBarPreference != null) {
			NotificationSettings.setTemperatureEnabled(temperatureInStatusBarPreference.isChecked());
		}

		SwitchPreference showForecastPreference = (SwitchPreference)findPreference("show_forecast");
		if (showForecastPreference != null) {
			NotificationSettings.setForecastEnabled(showForecastPreference.isChecked());
		}

		SwitchPreference landscapePreference = (SwitchPreference)findPreference("enable_landscape_notification");
		if (landscapePreference != null) {
			NotificationSettings.setLandscapeNotificationsEnabled(landscapePreference.isChecked());
		}

		ListPreference themePreference = (ListPreference)findPreference(themeKey);
		if (themePreference != null) {

			// If no value is selected, the stored theme is left unchanged.
			if (themePreference.getValue() != null) {
				NotificationSettings.setTheme(themePreference.getValue());

			}
		}


		// All setters only stage their values, and one apply commits them.
		Options.getMainThreadInstance().apply();
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
		if ("show".equalsIgnoreCase(preference.getKey())) {
			// This runs before saving, so turning "show" off greys out its dependents in the same
			// click.
			updateDependentEnabled(((SwitchPreference)preference).isChecked());
		}

		// Any click on a registered switch saves the whole screen at once, not just that one
		// value.
		this.savePreferenceState();

		return true;
		}

		/**
		 * Keys removed in onCreate return null and are skipped.
		 */
		private void updateDependentEnabled(boolean enabled) {
			Preference showOnLockScreenPreference = findPreference("show_on_lock_screen");
			if (showOnLockScreenPreference != null) {
				showOnLockScreenPreference.setEnabled(enabled);
			}

			Preference showForecastPreference = findPreference("show_forecast");
			if (showForecastPreference != null) {
				showForecastPreference.setEnabled(enabled);
			}

			Preference temperatureInStatusBarPreference = findPreference("show_temperature_in_status_bar");
			if (temperatureInStatusBarPreference != null) {
				temperatureInStatusBarPreference.setEnabled(enabled);
			}
		}

		/**
		 * Three labels, and the order must match the entry values of the theme preference.
		 */
		private CharSequence[] getThemeEntries() {

			CharSequence[] result = new CharSequence[3];
			result[0] = RsLocale.translate("Default");
			result[1] = RsLocale.translate("Day");
			result[2] = RsLocale.translate("Night");

			return result;
		}
	}
}
