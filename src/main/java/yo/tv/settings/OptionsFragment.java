/*
 * Builds the root TV settings step, a leanback guided list of daydream, units and sound rows whose
 * ids drive the click switch. Units and sound each push a child guided step onto the same fragment
 * manager. Daydream launches the system TV settings screen by explicit class name. Row
 * descriptions show the current unit summary and volume, and onStart rewrites them because the
 * child steps change those settings and this step starts again when they are popped.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v17.leanback.app.GuidedStepFragment;
import android.support.v17.leanback.widget.GuidanceStylist;
import android.support.v17.leanback.widget.GuidedAction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import rs.lib.Log2;
import rs.lib.util.CoreUtil;
import rs.lib.util.DeviceUtil;

import yo.app.R;
import yo.app.WeatherText;
import yo.host.model.HostModel;
import yo.host.model.StoreConfig;
import yo.host.model.options.SoundSettings;
import rs.lib.locale.RsLocale;

@SuppressLint("NewApi")
public class OptionsFragment extends GuidedStepFragment {
	private GuidedAction daydreamAction;
	private GuidedAction unitsAction;
	private GuidedAction soundAction;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@NonNull
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = RsLocale.translate("Options");
		// A translation equal to its key is taken as no translation, and the step is titled
		// Settings instead.
		if (title.equals("Options")) {
			title = "Settings";
		}
		return new GuidanceStylist.Guidance(title, null, getString(R.string.app_name), ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
	}

	@Override
	public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
		// Daydream settings are not offered on Amazon store builds or Amazon devices
		if (StoreConfig.store != HostModel.Store.AMAZON
				&& !(Log2.debug && CoreUtil.equalsNullSafe(Build.MANUFACTURER, "Amazon"))) {
			daydreamAction = new GuidedAction.Builder(getActivity())
					.id(ACTION_DAYDREAM)
					.title(RsLocale.translate("Daydream"))
					.description(RsLocale.translate("Set As Daydream")).build();
			actions.add(daydreamAction);
		}
		
		String unitsDescription = getUnitsDescription();
		unitsAction = new GuidedAction.Builder(getActivity())
			.id(ACTION_UNITS)
			.title(RsLocale.translate("Units"))
			.description(unitsDescription).build();
		actions.add(unitsAction);

		String soundDescription = getSoundDescription();
		soundAction = new GuidedAction.Builder(getActivity())
				.id(ACTION_SOUND)
				.title(RsLocale.translate("Sound"))
				.description(soundDescription).build();
		actions.add(soundAction);
		
		super.onCreateActions(actions, savedInstanceState);
	}

	private String getUnitsDescription() {
		String unitsDescription = WeatherText.getWeatherDescription();
		return unitsDescription;
	}

	private String getSoundDescription() {
		// The volume is scaled by 100 and truncated, not rounded: 0.335 gives 33.5 and then 33%,
		// while VolumeFragment rounds 33.5 / 10 to 3 and checks its 30% row.
		return (int)(SoundSettings.getVolume() * 100) + "%";
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		// The id is one of the ACTION_ constants given to the builders; an id with no case falls
		// through the switch and reaches only the superclass handler.
		int id = (int)action.getId();
		switch(id) {
			case ACTION_DAYDREAM:
				onDaydream();
				break;
				
			case ACTION_UNITS:
				onUnits();
				break;

			case ACTION_SOUND:
				onSound();
				break;
				
			case ACTION_LOCATIONS:
				onLocations();
				break;
		}
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs each time the step becomes visible again, for example after UnitsFragment or
		// VolumeFragment is popped, so the descriptions show the values those steps saved.
		unitsAction.setDescription(getUnitsDescription());
		if (soundAction != null) {
			soundAction.setDescription(getSoundDescription());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void onDaydream() {
		try {
			// An explicit component in the TV settings package opens the system daydream screen;
			// when no such activity exists, the catch logs it and shows a translated error toast
			// instead of crashing.
			Intent intent = new Intent("android.intent.action.MAIN");
			intent.setClassName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity");
			getActivity().startActivity(intent);
			DeviceUtil.isIntentResolvable(getActivity(), intent);
		}
		catch (ActivityNotFoundException e) {
			Log2.e("TV Daydream activity not found");
			Toast.makeText(getContext(), RsLocale.translate("Error"), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void onUnits() {
		// GuidedStepFragment.add pushes the child step on the back stack, so going back returns
		// here and runs onStart.
		GuidedStepFragment.add(getFragmentManager(), new UnitsFragment());
	}

	private void onSound () {
		GuidedStepFragment.add(getFragmentManager(), new VolumeFragment());
	}
	
	private void onLocations () {
		Log2.log("onLocations()");
	}

	/**
	 * These ids tie each built action to its case in onGuidedActionClicked, so they must stay
	 * distinct.
	 */
	private static final int ACTION_DAYDREAM = 1;
	private static final int ACTION_UNITS = 2;
	private static final int ACTION_SOUND = 3;
	private static final int ACTION_LOCATIONS = 4;
}
