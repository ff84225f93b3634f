/*
 * Builds the units step. One row opens UnitSystemFragment, and one row per aspect in AspectNames
 * opens UnitOptionsFragment with that aspect key in its arguments. Aspect rows show the active
 * system's unit, or Sea level or Location level for pressure level, and onStart recomputes them
 * after a child step pops. On stop the custom unit system is validated and the options model is
 * invalidated.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v17.leanback.app.GuidedStepFragment;
import android.support.v17.leanback.widget.GuidanceStylist;
import android.support.v17.leanback.widget.GuidedAction;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.util.List;

import rs.lib.util.CoreUtil;
import rs.lib.unit.AspectNames;
import rs.lib.unit.UnitSystem;
import rs.lib.unit.UnitSystems;
import rs.lib.unit.UnitText;

import yo.app.R;
import yo.app.WeatherText;
import yo.host.model.options.Options;
import rs.lib.locale.RsLocale;

@SuppressLint("NewApi")
public class UnitsFragment extends GuidedStepFragment {
	private GuidedAction unitSystemAction;
	private boolean settingsChanged = false;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@NonNull
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = RsLocale.translate("Units");
		return new GuidanceStylist.Guidance(title, null, getString(R.string.app_name), ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
	}

	@Override
	public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
		// The trailing colon of the translated label is cut off for the row title, as in
		// UnitSystemFragment.
		String label = RsLocale.translate("Unit system:");
		int k = label.lastIndexOf(":");
		String base;
		if(k == -1)
			base = label;
		else
			base = label.substring(0, k);
		
		base.trim();
		
		String unitsDescription = getUnitsDescription();
		unitSystemAction = new GuidedAction.Builder(getActivity())
			.id(ACTION_UNIT_SYSTEM)
			.title(RsLocale.translate(base))
			.description(unitsDescription).build();
		actions.add(unitSystemAction);

		UnitSystem unitSystem = UnitSystems.getInstance().getSystem();
		
		// AspectNames.keys, displayNames and actionIds are read by the same index, so actionIds
		// needs at least as many entries as keys, and the case for each id in
		// onGuidedActionClicked must open the key at that index.
		int size = AspectNames.keys.length; 
		for(int i = 0; i < size; i++) {
			int id = actionIds[i];
			String resKey = AspectNames.displayNames[i];
			String key = AspectNames.keys[i];
			String description = null;
			if (CoreUtil.equalsNullSafe(key, "pressureLevel")) {
				if (CoreUtil.equalsNullSafe(unitSystem.getPressureLevel(), "sea")) {
					description = RsLocale.translate("Sea level");
				}
				else {
					description = RsLocale.translate("Location level");
				}
			}
			else {
				String unit = unitSystem.getUnit(key);
				// This follows the same description rule as updateDescriptions, so the two must
				// change together.
				description = RsLocale.translate(UnitText.getUnitKey(unit));
			}
			
			GuidedAction action = new GuidedAction.Builder(getActivity())
				.id(id)
				.title(RsLocale.translate(resKey))
				.description(description).build();
			actions.add(action);
		}
		
		super.onCreateActions(actions, savedInstanceState);
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int id = (int)action.getId();
		FragmentManager fragmentManager = getFragmentManager();
		// Ids come from ACTION_UNIT_SYSTEM and actionIds; each aspect case passes the key that
		// UnitOptionsFragment uses to read and write that aspect, such as rain_rate for
		// precipitation.
		switch(id) {
			case ACTION_UNIT_SYSTEM:
				GuidedStepFragment.add(fragmentManager, new UnitSystemFragment());
				break;
				
			case ACTION_TEMPERATURE:
				openAspect("temperature");
				break;
				
			case ACTION_WIND_SPEED:
				openAspect("wind_speed");
				break;
				
			case ACTION_PRESSURE:
				openAspect("pressure");
				break;
				
			case ACTION_PRESSURE_LEVEL:
				openAspect("pressureLevel");
				break;
				
			case ACTION_VISIBILITY:
				openAspect("distance");
				break;
				
			case ACTION_PRECIPITATION:
				openAspect("rain_rate");
				break;
		}
		super.onGuidedActionClicked(action);
	}
	
	private void openAspect(String key) {
		settingsChanged = true;
		FragmentManager fragmentManager = getFragmentManager();
		// The key goes into the arguments rather than a constructor, so the child step can still
		// read it in onCreateActions after it is recreated.
		Bundle args = new Bundle();
		args.putString(UnitOptionsFragment.aspectIdKey, key);
		UnitOptionsFragment f = new UnitOptionsFragment();
		f.setArguments(args);
		GuidedStepFragment.add(fragmentManager, f);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		String unitsDescription = getUnitsDescription();
		// The summary row is at index 0 and updateDescriptions writes rows 1 onward, so every row
		// reflects the settings a popped child step saved.
		unitSystemAction.setDescription(unitsDescription);
		
		UnitSystem unitSystem = UnitSystems.getInstance().getSystem();
		updateDescriptions(unitSystem);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		commitCustomSettings();
	}

	private String getUnitsDescription() {
		String unitsDescription = WeatherText.getWeatherDescription();
		return unitsDescription;
	}

	private void commitCustomSettings() {
		// Runs on every stop, whether or not anything changed, so Options is invalidated after
		// each visit to this step.
		UnitSystems.getInstance().getSystemById("custom").validate();
		Options.getMainThreadInstance().invalidate();
	}

	private void updateDescriptions(UnitSystem unitSystem) {
		List<GuidedAction> actions = getActions();
		int size = AspectNames.keys.length; 
		for(int i = 0; i < size; i++) {
			String key = AspectNames.keys[i];
			String description = null;
			if (CoreUtil.equalsNullSafe(key, "pressureLevel")) {
				if (CoreUtil.equalsNullSafe(unitSystem.getPressureLevel(), "sea")) {
					description = RsLocale.translate("Sea level");
				}
				else {
					description = RsLocale.translate("Location level");
				}
			}
			else {
				String unit = unitSystem.getUnit(key);
				description = RsLocale.translate(UnitText.getUnitKey(unit));
			}
			// Action 0 is the unit system entry, aspect actions follow it
			GuidedAction action = actions.get(i + 1);
			action.setDescription(description);
		}
	}

	private static final int ACTION_UNIT_SYSTEM = 1;
	private static final int ACTION_TEMPERATURE = 2;
	private static final int ACTION_WIND_SPEED = 3;
	private static final int ACTION_PRESSURE = 4;
	private static final int ACTION_PRESSURE_LEVEL = 5;
	private static final int ACTION_VISIBILITY = 6;
	private static final int ACTION_PRECIPITATION = 7;

	private static final int[] actionIds;
	
	static {
		// The order must match AspectNames.keys: index 0 is the temperature row and index 5 is
		// precipitation.
		actionIds = new int[] {
			ACTION_TEMPERATURE, 
			ACTION_WIND_SPEED,
			ACTION_PRESSURE,
			ACTION_PRESSURE_LEVEL, 
			ACTION_VISIBILITY,
			ACTION_PRECIPITATION,
		};
	}
	

}
