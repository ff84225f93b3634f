/*
 * Offers the volume in eleven steps from 0% to 100% as a single-choice list and checks the step
 * nearest the stored volume. A click stores that step's volume in SoundSettings at once.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v17.leanback.app.GuidedStepFragment;
import android.support.v17.leanback.widget.GuidanceStylist;
import android.support.v17.leanback.widget.GuidedAction;
import android.support.v4.content.ContextCompat;

import java.util.List;

import yo.app.R;
import yo.host.model.options.SoundSettings;
import rs.lib.locale.RsLocale;

@SuppressLint("NewApi")
public class VolumeFragment extends GuidedStepFragment {

	@NonNull
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		return new GuidanceStylist.Guidance(RsLocale.translate("Sound"), null, null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp));
	}

	@Override
	public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
		float volume = SoundSettings.getVolume() * 100;
		for(int i = 0; i < 11; i++) {
			// Row i stands for i * 10 percent, so ids 0 to 10 map to 0% through 100%.
			int optionValue = i * 10;
			String title =  (int)Math.floor(optionValue) + "%";
			GuidedAction action = new GuidedAction.Builder()
				.id(i)
				.title(title)
				.checkSetId(DIALOG_SINGLE_CHOICE_ACTIONS_CHECK_SET)
				.build();
			
			// The option nearest to the volume is checked; for example 33% checks only 30%,
			// and 35%, exactly halfway, checks only 40%.
			if (Math.round(volume / 10) == i) {
				action.setChecked(true);
			}
			actions.add(action);
		}
		super.onCreateActions(actions, savedInstanceState);
	}
	
	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		// The id is the step index, so id 7 stores 0.7; the volume is thus kept on a 0 to 1 scale,
		// matching the percent scaling in onCreateActions.
		SoundSettings.setVolume((int)action.getId() / 10f);
		super.onGuidedActionClicked(action);
	} 
	
	public static final int DIALOG_SINGLE_CHOICE_ACTIONS_CHECK_SET = 1;
}
