/*
 * Hosts the Advanced preference screen, which is a fragment inflated from the advanced_settings
 * resource with translated titles. The "fun" switch is loaded from AppSettings in onStart and
 * written back and applied in onPause. The weather entry exists only in debug builds and opens
 * WeatherSettingsActivity. The send-report entry finishes the activity with result code 5, which
 * SettingsActivity passes on to its own caller.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.os.Bundle;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import rs.lib.Log2;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.host.model.options.AppSettings;
import yo.host.model.options.Options;

public class AdvancedActivity extends BaseSettingsActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager().beginTransaction()
		.replace(android.R.id.content, new AdvancedSettingsFragment()).commit();
		setTitle(RsLocale.translate("Advanced"));

	}

	public static class AdvancedSettingsFragment extends OptionsFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.advanced_settings);

			PreferenceScreen root = (PreferenceScreen)findPreference("root");

            Preference weatherPreference = findPreference("weather");
            // Release builds remove the weather entry, so the lookups in loadPreferenceState must
            // handle a null result.
            if (!Log2.DEBUG_BUILD) {
                root.removePreference(weatherPreference);
            } else {
			    weatherPreference.setTitle(RsLocale.translate("Weather"));
            }

			Preference miscPreference = findPreference("fun");
			miscPreference.setTitle(RsLocale.translate("I want to have fun"));
			miscPreference.setSummary(RsLocale.translate("Enable surprises"));

            Host.getInstance().getHostModel().getPurchaseManager().isFreeVersion();
            Preference sendReportPreference = findPreference("send_report");
            sendReportPreference.setTitle(RsLocale.translate("Send report"));
        }
		
		@Override
		public void onStart() {
			super.onStart();
			this.loadPreferenceState();
		}

		@Override
		public void onPause() {
			// Settings are saved before super.onPause, while the fragment and its preferences are
			// still fully usable.
			this.saveSettings();
			super.onPause();
		}

		/**
		 * Every change is accepted; nothing is stored here, because values are written only in
		 * saveSettings.
		 */
		@Override
		public boolean onPreferenceChange(Preference preference, Object o) {
			return true;
		}

		private void loadPreferenceState() {
			Preference weatherPreference = findPreference("weather");
			if (weatherPreference != null) {
				weatherPreference.setOnPreferenceClickListener(this);
			}

			SwitchPreference funPreference = (SwitchPreference)findPreference("fun");
			funPreference.setChecked(AppSettings.isFunEnabled());

            Preference sendReportPreference = findPreference("send_report");
            if (sendReportPreference != null) {
                sendReportPreference.setOnPreferenceClickListener(this);
            }
        }

		private void saveSettings() {
			AppSettings.setFunEnabled(((SwitchPreference)findPreference("fun")).isChecked());
			// The AppSettings setter only stages the value, and apply commits it.
			Options.getMainThreadInstance().apply();
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			String key = preference.getKey();

			if ("weather".equalsIgnoreCase(key)) {
				Intent intent = new Intent(this.getActivity(), WeatherSettingsActivity.class);
				int navFlag = Intent.FLAG_ACTIVITY_CLEAR_TOP;
				intent.setFlags(intent.getFlags() | navFlag);
				// Request code 1 is shared with SettingsActivity's launch of this screen; this
				// fragment does not override onActivityResult to handle it.
				startActivityForResult(intent, 1);
			}
			else if ("send_report".equalsIgnoreCase(key)) {
				// Result code 5 reaches SettingsFragment.onActivityResult under request code 1,
				// which then finishes the settings screen with the same code.
				getActivity().setResult(5);
				getActivity().finish();
			}
			else {
				// Returning false leaves clicks on keys not handled here to the default handling.
				return false;
			}

			return true;
		}
	}
}
