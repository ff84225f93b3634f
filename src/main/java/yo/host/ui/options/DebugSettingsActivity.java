/*
 * Debug settings screen. Its fragment copies five DebugSettings flags into switches in onStart and
 * writes them back in onPause, then applies Options once. The landscape-locking switch is hidden
 * outside debug builds but is still loaded and saved like the others.
 */
package yo.host.ui.options;

import android.os.Bundle;
import android.support.v14.preference.SwitchPreference;

import rs.lib.Log2;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.model.options.DebugSettings;
import yo.host.model.options.Options;

public class DebugSettingsActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new DebugSettingsFragment()).commit();
        setTitle(RsLocale.translate("Debug"));
    }

    public static class DebugSettingsFragment extends OptionsFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.debug_settings);
            // This runs after inflation because any setup here depends on the preferences that
            // addPreferencesFromResource creates.
            this.initPreferences();
        }

        @Override
        public void onStart() {
            super.onStart();
            loadPreferenceValues();
        }

        @Override
        public void onPause() {
            // Values are saved before super.onPause, so the switches are read while the fragment
            // is still active.
            this.savePreferenceValues();
            super.onPause();
        }

        /**
         * Left empty; onCreate calls it once, after the XML has been inflated.
         */
        private void initPreferences() {
        }

        private void loadPreferenceValues() {
            SwitchPreference preference = (SwitchPreference)findPreference("fps_counter");
            preference.setChecked(DebugSettings.isFpsCounterEnabled());

            preference = (SwitchPreference)findPreference("debug_panel");
            preference.setChecked(DebugSettings.isPanelVisible());

            preference = (SwitchPreference)findPreference("parallax_panel");
            preference.setChecked(DebugSettings.ParallaxSettings.isPanelVisible());

            preference = (SwitchPreference)findPreference("debug_visibility");
            preference.setChecked(DebugSettings.isVisible());

            preference = (SwitchPreference)findPreference("do_not_lock_landscapes");
            preference.setChecked(DebugSettings.isLandscapesLockingDisabled());
            // setVisible only hides the switch and keeps it in the hierarchy, so
            // savePreferenceValues still finds it and writes its value in release builds.
            preference.setVisible(Log2.DEBUG_BUILD);
        }
        
        private void savePreferenceValues() {
            SwitchPreference preference = (SwitchPreference)findPreference("fps_counter");
            DebugSettings.setFpsCounterEnabled(preference.isChecked());

            preference = (SwitchPreference)findPreference("debug_panel");
            DebugSettings.setPanelVisible(preference.isChecked());

            preference = (SwitchPreference)findPreference("parallax_panel");
            DebugSettings.ParallaxSettings.setPanelVisible(preference.isChecked());

            preference = (SwitchPreference)findPreference("debug_visibility");
            DebugSettings.setVisible(preference.isChecked());

            preference = (SwitchPreference)findPreference("do_not_lock_landscapes");
            DebugSettings.setLandscapesLockingDisabled(preference.isChecked());

			// Each setter above only stages its value, and one apply commits all five together.
			Options.getMainThreadInstance().apply();
        }
    }
}
