/*
 * Hosts the TV settings flow by adding OptionsFragment as the root guided step in the content view
 * on first creation; after recreation the restored back stack is kept.
 */
package yo.tv.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v17.leanback.app.GuidedStepFragment;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TvSettingsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			GuidedStepFragment.addAsRoot(this, new OptionsFragment(), android.R.id.content);
		}
	}
}
