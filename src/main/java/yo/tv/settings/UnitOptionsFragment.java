/*
 * Shows a single-choice list of the units for one measurement aspect, or the sea or location
 * choice for pressure level, with the active system's value checked. The aspect id arrives in the
 * fragment arguments under aspectIdKey, as UnitsFragment.openAspect sets it. Action ids are
 * indexes into values, which maps a click back to the chosen string. A choice is saved into the
 * custom unit system, which then becomes the active one.
 */
package yo.tv.settings;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v17.leanback.app.GuidedStepFragment;
import android.support.v17.leanback.widget.GuidanceStylist;
import android.support.v17.leanback.widget.GuidedAction;
import android.support.v4.content.ContextCompat;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import rs.lib.util.CoreUtil;
import rs.lib.unit.UnitMap;
import rs.lib.unit.UnitSystem;
import rs.lib.unit.UnitSystems;
import rs.lib.unit.UnitText;
import rs.lib.unit.AspectNames;

import yo.app.R;
import rs.lib.locale.RsLocale;

public class UnitOptionsFragment extends GuidedStepFragment {

	public static String aspectIdKey = "aspectId";
	
	@NonNull
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		// aspectId is read here but assigned in onCreateActions, so the title depends on that
		// callback having run first.
		String resKey = AspectNames.getDisplayName(aspectId);
		return new GuidanceStylist.Guidance(RsLocale.translate(resKey), null, getString(R.string.app_name), ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
	}

	@Override
	public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Arguments must be set before the step is shown; a null bundle fails here.
		aspectId = args.getString(aspectIdKey);
		UnitSystem unitSystem = UnitSystems.getInstance().getSystem();
		if (CoreUtil.equalsNullSafe(aspectId, "pressureLevel")) {
			selectedValue = unitSystem.getPressureLevel();
			values = new String[] {"sea", "location"};
		}
		else {
			selectedValue = unitSystem.getUnit(aspectId);
			Map<String, Object> conversions = UnitMap.getInstance().getConversions(aspectId);
		
			values = new String[conversions.size()];
			// The iteration order of the conversions map's keys decides the order of the options,
			// and so what each action id means.
			conversions.keySet().toArray(values);
		}
		
		for(int i = 0; i < values.length; i++) {
			String value = values[i];
			String title = value;
			if (CoreUtil.equalsNullSafe(aspectId, "pressureLevel")) {
				if ("sea".equals(value)) {
					title = RsLocale.translate("Sea level");
				}
				else
				{
					title = RsLocale.translate("Location level");
					
				}
			}
			else {
				title = UnitText.getPostfix(value);
			}
			
			GuidedAction action = new GuidedAction.Builder(getActivity())
				.id(i)
				.title(title)
				.checkSetId(DIALOG_SINGLE_CHOICE_ACTIONS_CHECK_SET)
				.build();
			
			// A current value missing from the options leaves nothing checked here; onStart then
			// checks the first option.
			if (CoreUtil.equalsNullSafe(value, selectedValue)) {
				action.setChecked(true);
			}
			actions.add(action);
		}
		super.onCreateActions(actions, savedInstanceState);
	}
		
	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int index = (int)action.getId();
		// The choice is written to the custom system at once: the step that comes back starts
		// before this one stops.
		selectedValue = values[index];
		valueChanged = true;
		saveSelection();
		super.onGuidedActionClicked(action);
	} 
	
	@Override
	public void onStart() {
		super.onStart();
		// Resetting the flag means onStop writes only a choice made since this step last started.
		valueChanged = false;
		UnitSystem unitSystem = UnitSystems.getInstance().getSystem();
		if (CoreUtil.equalsNullSafe(aspectId, "pressureLevel")) {
			selectedValue = unitSystem.getPressureLevel();
		}
		else {
			selectedValue = unitSystem.getUnit(aspectId);
		}
		
		int index = Arrays.asList(values).indexOf(selectedValue);
		if (index == -1) index = 0;
		getActions().get(index).setChecked(true);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		saveSelection();
	}
	
	private void saveSelection() {
		if (valueChanged) {
			UnitSystem unitSystem = UnitSystems.getInstance().getSystemById("custom");
			if (CoreUtil.equalsNullSafe(aspectId, "pressureLevel")) {
				unitSystem.setPressureLevel(selectedValue);
			}
			else {
				unitSystem.setUnit(aspectId, selectedValue);
			}
			unitSystem.validate();
			// Validating first and then switching makes the custom system, holding the new value,
			// the active one.
			UnitSystems.getInstance().setSystem("custom");
		}
	}

	private static final int DIALOG_SINGLE_CHOICE_ACTIONS_CHECK_SET = 1;

	private String selectedValue;
	private String aspectId;
	private String[] values;
	/**
	 * Tells if selected value was changed by user
	 */
	private boolean valueChanged = false;

}
