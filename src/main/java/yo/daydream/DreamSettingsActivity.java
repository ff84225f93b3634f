/*
 * Shows the daydream preference screen and copies values between its widgets and DreamSettings.
 * The activity only installs the fragment. The fragment loads the preference XML and sets
 * translated titles in onCreate, and fills the widgets from DreamSettings in onStart. In onPause
 * it writes them back and applies the main-thread Options. A click on "set_as_daydream" finishes
 * the activity with result code 6.
 */
package yo.daydream;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.model.options.Options;
import yo.host.ui.options.BaseSettingsActivity;
import yo.host.ui.options.OptionsFragment;
import yo.host.ui.options.SoundPreference;

public class DreamSettingsActivity extends BaseSettingsActivity {

    public static class DreamSettingsFragment extends OptionsFragment {
        private boolean launchedFromApp = false;

        // preferences are added in onCreate()
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Every findPreference below depends on keys in this XML. "sound" is the only one
            // null-checked before its title is set.
            addPreferencesFromResource(R.xml.dream_settings);
            launchedFromApp = this.getActivity().getIntent().getBooleanExtra("inApp", false);

            PreferenceScreen root = (PreferenceScreen) this.findPreference("root");

            Preference pref = findPreference("set_as_daydream");
            pref.setTitle(RsLocale.translate("Set As Daydream"));

            pref = findPreference("sound");
            if (pref != null) pref.setTitle(RsLocale.translate("Sound"));

            pref = findPreference("full_screen");
            pref.setTitle(RsLocale.translate("Full Screen"));

            pref = findPreference("night_mode");
            pref.setTitle(RsLocale.translate("Night mode"));
            pref.setSummary(RsLocale.translate("Very dim display (for dark rooms)"));

        }

        @Override
        public void onStart() {
            super.onStart();

            // Runs on every start, so returning to the screen re-reads the stored values.
            this.syncPreferences();
        }

        @Override
        public void onPause() {
            // Saving runs on every pause, before the superclass pause, so leaving the screen
            // writes the widget values back.
            this.savePreferences();

            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();

            PreferenceScreen root = (PreferenceScreen) this.findPreference("root");
            Preference pref = findPreference("set_as_daydream");
            // The fragment itself handles clicks on "set_as_daydream" through onPreferenceClick,
            // and the listener is set again on each resume.
            pref.setOnPreferenceClickListener(this);
        }

        private void syncPreferences() {
            PreferenceScreen root = (PreferenceScreen) this.findPreference("root");

            //
            // sound
            //
            SoundPreference sp = (SoundPreference) findPreference("sound");

            // The stored fraction is scaled to the slider's 0 to 100 range. The cast truncates, so
            // 0.355 shows as 35.
            int progress = (int) (100 * DreamSettings.getVolume());
            sp.setSavedProgress(progress);

            SwitchPreference swp;

            swp = (SwitchPreference) findPreference("full_screen");
            if (swp != null) swp.setChecked(DreamSettings.isFullscreen());

            swp = (SwitchPreference) findPreference("night_mode");
            if (swp != null) swp.setChecked(DreamSettings.isNightMode());
        }


        private void savePreferences() {
            SwitchPreference swp;

            swp = (SwitchPreference) findPreference("full_screen");
            if (swp != null) DreamSettings.setFullscreen(swp.isChecked());

            swp = (SwitchPreference) findPreference("night_mode");
            if (swp != null) DreamSettings.setNightMode(swp.isChecked());

            SoundPreference sp = (SoundPreference) findPreference("sound");
            // Slider progress becomes a fraction again: 35 becomes 0.35. The preference's sound is
            // released only after its progress has been read.
            float volume = sp.getCurrentProgress() / 100.0f;
            DreamSettings.setVolume(volume);
            sp.releaseSound();

            // The three setters above only invalidate the main-thread Options. apply() is then
            // called once for all of them.
            Options.getMainThreadInstance().apply();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if ("set_as_daydream".equalsIgnoreCase(preference.getKey())) {
                // Result code 6 goes back to the activity that started this one. Every click
                // returns true, marking it handled.
                getActivity().setResult(6);
                getActivity().finish();
            }

            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = new DreamSettingsFragment();
        // The fragment replaces the activity's root content view.
        ft.replace(android.R.id.content, fragment);
        ft.commit();

        this.setTitle(RsLocale.translate("Daydream"));

        // The volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
