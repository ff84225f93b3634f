/*
 * Main settings screen. The activity hosts SettingsFragment under a fixed tag so that
 * onActivityResult can find it and forward results. The fragment sets translated titles in
 * onCreate. Each onResume wires click listeners, removes entries not available for the store, API
 * level or edition, and shows the debug entry only while debug mode is on; it then loads switch
 * and volume values, which onPause writes back. Clicks open sub-screens. The full-version entry,
 * result 5 from Advanced and result 6 from the daydream screen each finish this activity with that
 * result code for its caller.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceScreen;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.locale.RsLocale;
import rs.lib.util.DeviceUtil;

import yo.app.R;
import yo.app.WeatherText;
import yo.daydream.DreamSettingsActivityForApp;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.StoreConfig;
import yo.host.model.options.AppSettings;
import yo.host.model.options.DebugSettings;
import yo.host.model.options.Options;
import yo.host.model.options.SoundSettings;
import yo.host.ui.alarm.AlarmListActivity;
import yo.wallpaper.WallpaperSettingsActivityForApp;

public class SettingsActivity extends BaseSettingsActivity {
	/**
	 * This tag is what onActivityResult uses to find the fragment again.
	 */
	private static String MAIN_FRAGMENT_TAG = "mainFragment";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingsFragment fragment = new SettingsFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, fragment, MAIN_FRAGMENT_TAG).commit();
		String title = RsLocale.translate("Options");
		// When translation gives back the English key unchanged, the title "Settings" is shown
		// instead of "Options".
		if (title.equals("Options")) {
			title = "Settings";
		}
		setTitle(title);

		// The volume keys adjust the music stream while this screen is open.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(MAIN_FRAGMENT_TAG);
		// The support library packs the fragment index into the upper 16 bits of a fragment's
		// request code. Masking restores the plain code, so 0x10001 becomes 1 and the fragment's
		// switch sees 1 or 2.
		fragment.onActivityResult(0xffff & requestCode, resultCode, data);
	}

	public static class SettingsFragment extends OptionsFragment {
		/**
		 * Kept across onResume calls because, once the entry is removed from its category,
		 * root.findPreference can no longer find it. The saved reference lets it be added back.
		 */
		private Preference debugPreference;
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Tracker tracker = Host.getInstance().getTracker();
			tracker.setScreenName("Settings");
            tracker.send(new HitBuilders.AppViewBuilder().build());


			addPreferencesFromResource(R.xml.settings);
			PreferenceScreen root = (PreferenceScreen)findPreference("root");

			Preference fullVersionPreference = findPreference("get_full_version");
			fullVersionPreference.setTitle(RsLocale.translate("Get Full Version"));
			String noAdsDescription = "No advertising";
			// The text is chosen as follows: "No advertising" when a translation exists; otherwise
			// the longer text when that has a translation; otherwise "No advertising" again.
			if ( RsLocale.findString("No advertising") == null) {
				noAdsDescription = "No ads, no limitations, all landscapes available";
				if (RsLocale.findString("No ads, no limitations, all landscapes available") == null) {
					noAdsDescription = "No advertising";
				}
			}
			fullVersionPreference.setSummary(RsLocale.translate(noAdsDescription));

			Preference unitsPreference = findPreference("units");
			unitsPreference.setTitle(RsLocale.translate("Units"));

			Preference notificationPreference = findPreference("notification");
			notificationPreference.setTitle(RsLocale.translate("Notification"));
			notificationPreference.setSummary(RsLocale.translate("Temperature in Status Bar"));

			Preference alarmClockPreference = findPreference("alarm_clock");
			alarmClockPreference.setTitle(RsLocale.translate("Alarm Clock"));
			alarmClockPreference.setSummary(RsLocale.translate("Wake up with YoWindow"));

			Preference soundPreference = findPreference("sound");
			soundPreference.setTitle(RsLocale.translate("Sound"));

			Preference viewPreference = findPreference("view");
			viewPreference.setTitle(RsLocale.translate("View"));

			Preference parallaxPreference = findPreference("parallax_effect");
			parallaxPreference.setTitle(RsLocale.translate("Parallax effect"));
			parallaxPreference.setSummary(RsLocale.translate("An illusion of 3D space when you tilt the device"));

            Preference animatePhotoLandscapesPreference = findPreference("animate_photo_landscapes");
            animatePhotoLandscapesPreference.setTitle(RsLocale.translate("Animate photo-landscapes"));

            Preference fullScreenPreference = findPreference("full_screen");
            if (fullScreenPreference != null) {
                fullScreenPreference.setTitle(RsLocale.translate("Full Screen"));
            }

            Preference enablePreference = findPreference("wallpaper");
			// Only "Wallpaper" is translated; the "Android " prefix is always English.
			enablePreference.setTitle("Android " + RsLocale.translate("Wallpaper"));

			Preference dreamPreference = findPreference("dream");
			dreamPreference.setTitle(RsLocale.translate("Daydream"));
			
			Preference morePreference = findPreference("more");
			morePreference.setTitle(RsLocale.translate("More"));

            Preference advancedPreference = findPreference("advanced");
            advancedPreference.setTitle(RsLocale.translate("Advanced"));

			Preference aboutPreference = findPreference("about");
			aboutPreference.setTitle(RsLocale.translate("About"));

			Preference widgetsPreference = findPreference("widgets");
			widgetsPreference.setTitle(RsLocale.translate("Widgets"));

		}

		@Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();


            if ("get_full_version".equalsIgnoreCase(key)) {
                // Result code 1 tells the caller that the full version was requested.
                getActivity().setResult(1);
                getActivity().finish();
            }
            else if ("units".equalsIgnoreCase(key)) {
                Intent unitsSettingsActivityIntent = new Intent(getActivity(), yo.host.ui.options.UnitsSettingsActivity.class);
                int navFlag = Intent.FLAG_ACTIVITY_CLEAR_TOP;
                unitsSettingsActivityIntent.setFlags(unitsSettingsActivityIntent.getFlags() | navFlag);
                startActivity(unitsSettingsActivityIntent);
            }
            else if ("notification".equalsIgnoreCase(key)) {
                Intent notificationSettingsActivityIntent = new Intent(getActivity(), yo.host.ui.options.NotificationSettingsActivity.class);
                int navFlag = Intent.FLAG_ACTIVITY_CLEAR_TOP;
                notificationSettingsActivityIntent.setFlags(notificationSettingsActivityIntent.getFlags() | navFlag);
                startActivity(notificationSettingsActivityIntent);
            }
            else if ("alarm_clock".equalsIgnoreCase(key)) {
                AlarmListActivity.start(getActivity());
            }
            else if ("wallpaper".equalsIgnoreCase(key)) {
                Intent wallpaperSettingsActivityIntent = new Intent(getActivity(), WallpaperSettingsActivityForApp.class);
                wallpaperSettingsActivityIntent.putExtra("inApp", true);
                int navFlag = Intent.FLAG_ACTIVITY_CLEAR_TOP;
                wallpaperSettingsActivityIntent.setFlags(wallpaperSettingsActivityIntent.getFlags() | navFlag);
                startActivity(wallpaperSettingsActivityIntent);
            }
            else if ("widgets".equalsIgnoreCase(key)) {
                Intent widgetSettingsActivityIntent = new Intent(getActivity(), WidgetSettingsActivity.class);
                startActivity(widgetSettingsActivityIntent);
            }
            else if ("dream".equalsIgnoreCase(key)) {
                Intent dreamSettingsActivityIntent = new Intent(getActivity(), DreamSettingsActivityForApp.class);
                dreamSettingsActivityIntent.putExtra("inApp", true);
                int navFlag = Intent.FLAG_ACTIVITY_CLEAR_TOP;
                dreamSettingsActivityIntent.setFlags(dreamSettingsActivityIntent.getFlags() | navFlag);
                // The daydream screen starts only if some activity can handle the intent;
                // otherwise the click does nothing but still counts as handled.
                if (DeviceUtil.isIntentResolvable(getActivity(), dreamSettingsActivityIntent)) {
                    startActivityForResult(dreamSettingsActivityIntent, 2);
                }
            }
            else if ("debug".equalsIgnoreCase(key)) {
                Intent debugSettingsActivityIntent = new Intent(getActivity(), DebugSettingsActivity.class);
                int navFlag = Intent.FLAG_ACTIVITY_CLEAR_TOP;
                debugSettingsActivityIntent.setFlags(debugSettingsActivityIntent.getFlags() | navFlag);
                startActivity(debugSettingsActivityIntent);
            }
            else if ("about".equalsIgnoreCase(key)) {
                Intent aboutActivityIntent = new Intent(getActivity(), AboutActivity.class);
                int navFlag = Intent.FLAG_ACTIVITY_CLEAR_TOP;
                aboutActivityIntent.setFlags(aboutActivityIntent.getFlags() | navFlag);
                startActivity(aboutActivityIntent);
            }
            else if ("advanced".equalsIgnoreCase(key)) {
                Intent advancedSettingsActivityIntent = new Intent(getActivity(), AdvancedActivity.class);
                int navFlag = Intent.FLAG_ACTIVITY_CLEAR_TOP;
                advancedSettingsActivityIntent.setFlags(advancedSettingsActivityIntent.getFlags() | navFlag);
                // Request code 1 pairs with case 1 in onActivityResult, where result 5 from
                // Advanced is passed up.
                startActivityForResult(advancedSettingsActivityIntent, 1);
            } else {
                return false;
            }

            return true;
        }

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Request 1 (Advanced) passes on only result 5, and request 2 (daydream) passes on
			// only result 6. Either one finishes this screen with the same code.
			switch (requestCode) {
				case 1: {
					if (resultCode == 5) {
						getActivity().setResult(resultCode);
						getActivity().finish();
					}
					break;
				}
				case 2: {
					if (resultCode == 6) {
						getActivity().setResult(resultCode);
						getActivity().finish();
					}
				}
			}

		}

		@Override
		public void onResume() {
			super.onResume();
			PreferenceScreen root = (PreferenceScreen)findPreference("root");
			Preference fullVersionPreference = findPreference("get_full_version");
			// The purchase entry is kept only for the free edition outside one particular store.
			// Otherwise it is removed, and on later resumes the lookup returns null.
			if (Host.getInstance().getHostModel().getPurchaseManager().isFreeVersion() && StoreConfig.store != HostModel.Store.HUAWEI) {
				fullVersionPreference.setOnPreferenceClickListener(this);
			}
			else if (fullVersionPreference != null) {
                root.removePreference(fullVersionPreference);
            }

			Preference unitsPreference = findPreference("units");
			unitsPreference.setOnPreferenceClickListener(this);
			unitsPreference.setSummary(WeatherText.getWeatherDescription());

			Preference notificationPreference = findPreference("notification");
			notificationPreference.setOnPreferenceClickListener(this);

			Preference alarmClockPreference = findPreference("alarm_clock");
			if (alarmClockPreference != null) {
				alarmClockPreference.setOnPreferenceClickListener(this);
			}

			Preference fullScreenPreference = findPreference("full_screen");
			// The wallpaper and daydream entries live in this "android" category, so they are
			// removed from it rather than from root.
			PreferenceCategory androidCategory = (PreferenceCategory)root.findPreference("android");

			Preference preference = findPreference("wallpaper");
			if (preference != null) {

				// This one store value hides the wallpaper entry.
				if (StoreConfig.store == HostModel.Store.AMAZON) {
					androidCategory.removePreference(preference);
				}
				else {
					preference.setOnPreferenceClickListener(this);
				}
			}

			// Daydream settings are offered only from API level 18 upward.
			boolean dreamEnabled = android.os.Build.VERSION.SDK_INT >= 18;

			preference = findPreference("dream");
			if (dreamEnabled) {
				preference.setOnPreferenceClickListener(this);
			}
			else if (preference != null) {
				androidCategory.removePreference(preference);
			}

			preference = findPreference("advanced");
			preference.setOnPreferenceClickListener(this);

			PreferenceCategory moreCategory = (PreferenceCategory)findPreference("more");
			if (debugPreference == null) {
				debugPreference = root.findPreference("debug");
			}
			debugPreference.setOnPreferenceClickListener(this);
			// Adding or removing the entry on every resume lets a debug toggle made on the About
			// page take effect on return.
			if (DebugSettings.isEnabled()) {
				moreCategory.addPreference(debugPreference);
			}
			else {
				moreCategory.removePreference(debugPreference);
			}

			preference = findPreference("about");
			preference.setOnPreferenceClickListener(this);

            Preference widgetsPreference = findPreference("widgets");
            widgetsPreference.setOnPreferenceClickListener(this);

            // Values are loaded after the listeners are wired, on each resume, so returning from a
            // sub-screen refreshes them.
            this.loadValuesFromModel();
		}

		@Override
		public void onPause() {
			super.onPause();
			this.saveValuesToModel();
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object o) {
			return true;
		}

		private void loadValuesFromModel() {
            SwitchPreference switchPreference;
			switchPreference = (SwitchPreference)findPreference("parallax_effect");
			switchPreference.setChecked(AppSettings.isParallaxEnabled());

            switchPreference = (SwitchPreference)findPreference("animate_photo_landscapes");
            switchPreference.setChecked(AppSettings.isAnimatePhotoLandscapes());

            switchPreference = (SwitchPreference)findPreference("full_screen");
            if (switchPreference != null) {
                switchPreference.setChecked(AppSettings.isImmersiveMode());
            }
			
			SoundPreference soundPreference = (SoundPreference)findPreference("sound");
			float volume = SoundSettings.getVolume();
			// The stored volume runs from 0 to 1 and the preference uses 0 to 100. For example,
			// 0.35 becomes 35, and the cast truncates, so 0.357 also becomes 35.
			soundPreference.setSavedProgress((int) (100 * volume));
		}

		private void saveValuesToModel() {
            SwitchPreference switchPreference;
			switchPreference = (SwitchPreference)findPreference("parallax_effect");
			AppSettings.setParallaxEnabled(switchPreference.isChecked());

            switchPreference = (SwitchPreference)findPreference("animate_photo_landscapes");
            AppSettings.setAnimatePhotoLandscapes(switchPreference.isChecked());
	
            switchPreference = (SwitchPreference)findPreference("full_screen");
            if (switchPreference != null) {
                AppSettings.setImmersiveMode(switchPreference.isChecked());
            }

            SoundPreference soundPreference = (SoundPreference)findPreference("sound");
			// The progress is converted back to 0 to 1, so 35 becomes 0.35. The sound is released
			// only after its progress has been read.
			SoundSettings.setVolume(soundPreference.getCurrentProgress() / 100.0f);
			soundPreference.releaseSound();
			
			// The setters above only stage their values, and apply commits them all.
			Options.getMainThreadInstance().apply();
		}
	}
}
