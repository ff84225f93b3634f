/*
 * Base for the settings screens: onCreate calls getSupportActionBar without using its result, and
 * onResume only calls the superclass.
 */
package yo.host.ui.options;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BaseSettingsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
