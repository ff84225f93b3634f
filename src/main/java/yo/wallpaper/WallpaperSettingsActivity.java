/*
 * Wallpaper settings screen. The activity hosts SettingsFragment, which fills the switches,
 * landscape summary and volume from WallpaperSettings on every start and writes them back on pause
 * before applying the main-thread options. Tapping the landscape entry opens the landscape
 * organizer with request code 1, and the activity receives the result. Plain ids are stored
 * directly, while content URIs are first imported by LandscapeImportTask behind a progress dialog.
 * For remote landscapes whose manifest is not yet known, a manifest load is started, and its
 * finish refreshes the summary.
 */
package yo.wallpaper;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.device.DeviceProfile;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.task.Task2;
import rs.lib.util.CoreUtil;
import rs.lib.util.UriUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.options.Options;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.options.AboutActivity;
import yo.host.ui.options.BaseSettingsActivity;
import yo.host.ui.options.OptionsFragment;
import yo.host.ui.options.SoundPreference;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.stage.landscape.LandscapeImportTask;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeManager;
import yo.lib.stage.landscape.LandscapeManifestLoadTask;
import yo.wallpaper.config.prefs.InspectorSettings;
import yo.wallpaper.config.prefs.WallpaperSettings;

public class WallpaperSettingsActivity extends BaseSettingsActivity {
	private SettingsFragment settingsFragment;
	private LandscapeImportTask landscapeImportTask;
	/**
	 * Non-null exactly while a dialog is showing, which makes showProgress and hideProgress safe
	 * to call twice.
	 */
	private ProgressDialog progressDialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settingsFragment = new SettingsFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, settingsFragment).commit();
		setTitle(RsLocale.translate("Wallpaper"));
		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1, which openLandscapeOrganizer uses, is handled; other codes are
		// ignored.
		switch (requestCode) {
		case 1:
			onLandscapeOrganizerResult(resultCode, data);
			break;
		}
	}

	public void onLandscapeOrganizerResult(int resultCode, Intent data) {
		// A result without data is logged and dropped; only RESULT_OK leads to an import.
		if (data == null) {
			Log2.warning("onLandscapeOrganizerFinish(), intent is null, skipped");
			return;
		}
		if (resultCode == RESULT_OK) {
			importLandscape(data.getStringExtra("selectedLandscapeId"));
		}
	}
	
	private void importLandscape (String landscapeId) {
		// Ids that are not URLs, or URLs without the content scheme, are stored directly; an http
		// landscape id, for example, skips the import. Only content URIs go through
		// LandscapeImportTask.
		if (!UriUtil.isUrl(landscapeId) || !landscapeId.startsWith("content:")) {
			applyLandscape(landscapeId);
			settingsFragment.refreshPreferences();
			return;
		}
		
		landscapeImportTask = new LandscapeImportTask(Uri.parse(landscapeId));
		
		landscapeImportTask.onFinishSignal.add(importFinishListener);
		showProgress();
		landscapeImportTask.start();
	}
	

	final EventListener importFinishListener = new EventListener() {
		public void onEvent(Event e) {
			// A finish with no tracked task is ignored, and the listener removes itself so it
			// fires once per import.
			if (landscapeImportTask == null) return;
			landscapeImportTask.onFinishSignal.remove(this);
			final Uri id = landscapeImportTask.getResultUri();
			// The progress dialog is always hidden. The landscape is applied only when a result
			// URI was produced.
				AppContext.getInstance().getMainHandler().post(new Runnable() {
					public void run() {
						hideProgress();
						if (id != null) applyLandscape(id.toString());
						}
						
					});
		}
	};

	private void applyLandscape(String landscapeId) {
		// Only a real change rewrites the setting and invalidates and applies the main-thread
		// options; reselecting the same id does nothing.
		if (!CoreUtil.equalsNullSafe(WallpaperSettings.getSelectedLandscapeId(), landscapeId)) {
			WallpaperSettings.setSelectedLandscapeId(landscapeId);
			Options.getMainThreadInstance().invalidate();
			Options.getMainThreadInstance().apply();
		}
	}
	
	private void showProgress() {
		if (progressDialog != null) return;
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(RsLocale.translate("Please wait..."));
		// Not cancelable, so the dialog stays until the import finishes.
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}
	
	private void hideProgress () {
		if (progressDialog == null) return;
		progressDialog.cancel();
		progressDialog = null;
	}


	public static class SettingsFragment extends OptionsFragment {
		/**
		 * Snapshot of the landscape shown at the last refresh; openLandscapeOrganizer reads it.
		 */
		private LandscapeChoice landscapeChoice;
		/**
		 * The manifest load this fragment listens to, kept so its listener can be detached.
		 */
		private Task2 manifestLoadTask;
		/**
		 * Read from the launching intent's inApp extra; when true, the vote and about entries are
		 * removed.
		 */
		private boolean inApp = false;

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.wallpaper_settings);
			Intent intent = getActivity().getIntent();
			inApp = intent.getBooleanExtra("inApp", false);

			PreferenceScreen root = (PreferenceScreen)findPreference("root");
			
			Preference vote = findPreference("vote");
			vote.setTitle(RsLocale.translate("Vote!"));
			vote.setSummary(RsLocale.translate("Vote for YoWindow, thank you") + " :)");
			vote.setOnPreferenceClickListener(this);
			// Vote is hidden inside the app and on dev builds.
			if (inApp || HostModel.isDevBuild) root.removePreference(vote);

			Preference about = findPreference("about");
			about.setTitle(RsLocale.translate("About"));
			about.setOnPreferenceClickListener(this);
			if (inApp) {
				root.removePreference(about);
			}

			Preference landscape = findPreference("landscape");
			landscape.setTitle(RsLocale.translate("Landscape"));
			landscape.setOnPreferenceClickListener(this);

			Preference enableAnimations = findPreference("enable_animations");
			enableAnimations.setTitle(RsLocale.translate("Enable animations"));
			enableAnimations.setSummary(RsLocale.translate("No animation - almost no battery power consumed."));
			enableAnimations.setOnPreferenceClickListener(this);
			
			Preference parallaxEffect = findPreference("parallax_effect");
			parallaxEffect.setTitle(RsLocale.translate("Parallax effect"));
			parallaxEffect.setSummary(RsLocale.translate("An illusion of 3D space when you tilt the device"));
			
			Preference darkGlass = findPreference("darkGlass");
			darkGlass.setTitle(RsLocale.translate("Dark glass"));
			darkGlass.setSummary(RsLocale.translate("App icons are easy to see"));
			
			Preference centered = findPreference("centered");
			centered.setTitle(RsLocale.translate("Centered"));

			Preference fullScreen = findPreference("full_screen");
			fullScreen.setTitle(RsLocale.translate("Full Screen"));
			// At device level -1 the full-screen entry is removed, which is why refresh and save
			// check it for null.
			if (DeviceProfile.getInstance().getLevel() == -1){
				root.removePreference(fullScreen);
			}

			Preference sound = findPreference("sound");
			if (sound != null) {
				sound.setTitle(RsLocale.translate("Sound"));
			}

			Preference showWeather = findPreference("show_weather");
			showWeather.setTitle(RsLocale.translate("Show weather"));
		}
		
		
		@Override
		public void onDestroyView() {
			// The listener is detached so that a late manifest finish does not refresh a destroyed
			// view.
			if (manifestLoadTask != null) {
				manifestLoadTask.onFinishSignal.remove(manifestFinishListener);
				manifestLoadTask = null;
			}
			super.onDestroyView();
		}

		public void onStart() {
			Log2.debug("WallpaperSettingsActivity.onStart()");
			super.onStart();
			// Refreshing on every start makes the summary current again after returning from the
			// landscape organizer.
			refreshPreferences();
		}
		
		public void onPause() {
			// Settings are saved before the base class pauses, so leaving the screen always stores
			// the switch states.
			savePreferences();
			super.onPause();
		}
		
		

		private void refreshPreferences() {
			PreferenceScreen root = (PreferenceScreen)findPreference("root");
			
			SwitchPreference enableAnimations = (SwitchPreference)findPreference("enable_animations");
			enableAnimations.setChecked(WallpaperSettings.isDynamic());

			Preference landscape = findPreference("landscape");
			LandscapeInfo selectedInfo = null;
			// Everything below is skipped when the home location has no info entry.
			LocationInfo locationInfo = LocationInfoCollection.geti().get(Host.getInstance().getHostModel().getLocationManager().resolveId(Location.ID_HOME));
			if (locationInfo != null) {
				String selectedLandscapeId = WallpaperSettings.getSelectedLandscapeId();
				boolean isDefault = false;
				// A null setting means the wallpaper follows the location's own landscape, shown
				// as default.
				if (selectedLandscapeId == null) {
					selectedLandscapeId = locationInfo.getLandscapeId();
					isDefault = true;
				}
				if (selectedLandscapeId != null) {
					selectedInfo = LandscapeInfoCollection.geti().get(selectedLandscapeId);
				}
				
				landscapeChoice = new LandscapeChoice(selectedLandscapeId, isDefault);
				
				String value = "";
				// With a known manifest the summary is the translated name, e.g. a name N as the
				// location default gives "N (Default)".
				if (selectedInfo != null && selectedInfo.getManifest() != null) {
					value = RsLocale.translate(selectedInfo.getManifest().getName());
					if (isDefault) value += " (" + RsLocale.translate("Default") + ")";
				}
				else {
					String ownLandscapeText = "";
					if (isDefault) ownLandscapeText = "Default";
					value = ownLandscapeText;
					if (selectedLandscapeId != null && selectedLandscapeId.startsWith("http")) {
						// Any previous load's listener is removed first, so only one manifest load
						// feeds refreshPreferences. A pending load for the same id is reused; when
						// it finishes, refresh runs again and this branch is skipped once the
						// manifest is known.
						if (manifestLoadTask != null) {
							manifestLoadTask.onFinishSignal.remove(manifestFinishListener);
							manifestLoadTask = null;
						}
						Task2 task = LandscapeManager.geti().findPendingManifestLoadTask(selectedLandscapeId);
						if (task == null) {
							task = new LandscapeManifestLoadTask(selectedLandscapeId);
						}
						task.onFinishSignal.add(manifestFinishListener);
						manifestLoadTask = task;
						task.start();
					}
				}
				landscape.setSummary(value);
				
				SwitchPreference parallarEffect = (SwitchPreference)findPreference("parallax_effect");
				parallarEffect.setChecked(WallpaperSettings.isParallaxEnabled());
				
				SwitchPreference darkGlass = (SwitchPreference)findPreference("darkGlass");
				darkGlass.setChecked(WallpaperSettings.isDarkGlass());

				SwitchPreference centered = (SwitchPreference)findPreference("centered");
				centered.setChecked(WallpaperSettings.isCentered());

				SwitchPreference fullScreen = (SwitchPreference)findPreference("full_screen");
				if (fullScreen != null) {
					// The switch shows the inverse of the shift setting.
					fullScreen.setChecked(!WallpaperSettings.isShiftEnabled());
				}

				SoundPreference sound = (SoundPreference)findPreference("sound");
				// Stored volume is 0 to 1 and the slider is in percent; 0.45 shows as 45, with any
				// fraction truncated.
				sound.setSavedProgress((int)(WallpaperSettings.getVolume() * 100));
				
				SwitchPreference showWeather = (SwitchPreference)findPreference("show_weather");
				showWeather.setChecked(InspectorSettings.isVisible());
			}
		}
		
		private void savePreferences() {
			SwitchPreference enableAnimations = (SwitchPreference)findPreference("enable_animations");
			WallpaperSettings.setDynamic(enableAnimations.isChecked());
			
			SwitchPreference parallarEffect = (SwitchPreference)findPreference("parallax_effect");
			WallpaperSettings.setParallaxEnabled(parallarEffect.isChecked());

			SwitchPreference darkGlass = (SwitchPreference)findPreference("darkGlass");
			WallpaperSettings.setDarkGlass(darkGlass.isChecked());

			SwitchPreference centered = (SwitchPreference)findPreference("centered");
			WallpaperSettings.setCentered(centered.isChecked());

			SwitchPreference fullScreen = (SwitchPreference)findPreference("full_screen");
			if (fullScreen != null) {
				WallpaperSettings.setShiftEnabled(!fullScreen.isChecked());
			}

			SwitchPreference showWeather = (SwitchPreference)findPreference("show_weather");
			InspectorSettings.setVisible(showWeather.isChecked());

			SoundPreference sound = (SoundPreference)findPreference("sound");
			// Percent back to a fraction: 45 becomes 0.45. The preview sound is released after
			// storing, and the options are applied once for all the settings.
			float volume = sound.getCurrentProgress() / 100.0F;
			WallpaperSettings.setVolume(volume);
			sound.releaseSound();

			Options.getMainThreadInstance().apply();
		}

		/**
		 * Returns true for the vote, about and landscape keys and false for any other key.
		 */
		public boolean onPreferenceClick(Preference preference) {
			String key = preference.getKey();
			if ("vote".equalsIgnoreCase(key)) {
				String storeUrl = HostModel.getAppStoreUrl();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(storeUrl));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// When nothing handles the host's store URL, a fixed store page is tried; if
					// that fails as well, the failure is logged.
					storeUrl = "https://play.google.com/store/apps/details?id=yo.app";
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(storeUrl));
					try {
						startActivity(intent);
					}
					catch(ActivityNotFoundException e2) {
						Log2.logException(e);
					}
				}
				return true;
			}

			if ("about".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), AboutActivity.class);
				// CLEAR_TOP reuses an existing about screen instead of stacking another one.
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			}
			
			if ("landscape".equalsIgnoreCase(key)) {
				openLandscapeOrganizer();
				return true;
			}
			
			return false;
		}
	
		final EventListener manifestFinishListener = new EventListener() {
			public void onEvent(Event e) {
				refreshPreferences();
			}
		};

		private void openLandscapeOrganizer() {
			Intent intent = new Intent();
			intent.putStringArrayListExtra("ids", Host.getInstance().getHostModel().getFavoriteLandscapes().getIds());
			intent.putExtra("resolvedLocationId", Host.getInstance().getHostModel().getLocationManager().resolveId(Location.ID_HOME));
			intent.putExtra("openEnabled", true);
			intent.putExtra("extra_show_default_landscape", true);
			
			// Only an explicit choice is passed as selected, so a default landscape opens with
			// nothing preselected.
			if (landscapeChoice != null && !landscapeChoice.isDefault) {
				intent.putExtra("selectedLandscapeId", landscapeChoice.id);
			}
			
			intent.setClass(getActivity(), LandscapeOrganizerActivity.class);

			// Started from the activity, so the result reaches
			// WallpaperSettingsActivity.onActivityResult under request code 1.
			getActivity().startActivityForResult(intent, 1);
		}

		/**
		 * Selected landscape id plus whether it came from the location's default rather than the
		 * user's setting.
		 */
		private static class LandscapeChoice {
			public String id;
			public boolean isDefault;
			public LandscapeChoice(String id, boolean isDefault) {
				this.id = id;
				this.isDefault = isDefault;
			}
		}
		
	}

}
