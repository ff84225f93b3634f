/*
 * Lists the five predefined unit systems as a single-choice step and makes the clicked one the
 * active system at once. Action ids are indexes into unitSystems. The check mark follows the
 * active system id each time the step starts, and onStop writes selectedSystem again.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v17.leanback.app.GuidedStepFragment;
import android.support.v17.leanback.widget.GuidanceStylist;
import android.support.v17.leanback.widget.GuidedAction;
import android.support.v4.content.ContextCompat;

import java.util.Arrays;
import java.util.List;

import rs.lib.util.CoreUtil;
import rs.lib.unit.UnitSystems;

import yo.app.R;
import rs.lib.locale.RsLocale;

@SuppressLint("NewApi")
public class UnitSystemFragment extends GuidedStepFragment {
	

	@NonNull
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String label = RsLocale.translate("Unit system:");
		// The text after the last colon is cut, so Unit system: becomes Unit system, which is
		// translated again for the title; a label with no colon is used whole.
		int k = label.lastIndexOf(":");
		String base;
		if(k == -1)
			base = label;
		else
			base = label.substring(0, k);
		
		base.trim();
		return new GuidanceStylist.Guidance(RsLocale.translate(base), null, null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp));
	}

	@Override
	public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
		selectedSystem = UnitSystems.getInstance().getSystem().getId();
		
		int size = unitSystems.length;
		for(int i = 0; i < size; i++) {
			String unitSystem = unitSystems[i];
			String title = RsLocale.translate(UnitSystems.getInstance().getSystemById(unitSystem).getDisplayName());
			GuidedAction action = new GuidedAction.Builder(getActivity())
				.id(i)
				.title(title)
				.checkSetId(DIALOG_SINGLE_CHOICE_ACTIONS_CHECK_SET)
				.build();
			
			if (CoreUtil.equalsNullSafe(unitSystem, selectedSystem)) {
				action.setChecked(true);
			}
			actions.add(action);
		}
		super.onCreateActions(actions, savedInstanceState);
	}
	
	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int index = (int)action.getId();
		// The id is the index given at build time, so it picks the same system id that labels the
		// clicked row.
		selectedSystem = unitSystems[index];
		saveUnitSystem();
		super.onGuidedActionClicked(action);
	} 
	
	@Override
	public void onStart() {
		super.onStart();
		String current = UnitSystems.getInstance().getSystem().getId();
		int index = Arrays.asList(unitSystems).indexOf(current);
		// An active id outside the list, such as custom, checks the first entry while
		// selectedSystem keeps that id, so onStop writes the same system back.
		if (index == -1) index = 0;
		getActions().get(index).setChecked(true);
		selectedSystem = current;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		saveUnitSystem();
	}
	
	private void saveUnitSystem() {
		UnitSystems.getInstance().setSystem(selectedSystem);
	}

	private static final String [] unitSystems;
	private static final int DIALOG_SINGLE_CHOICE_ACTIONS_CHECK_SET = 1;
	
	static {
		// This order fixes the action ids: id 0 is us and id 4 is russia.
		unitSystems = new String [] {"us", "metric", "uk", "finland", "russia"};
	}

	private String selectedSystem;
}
