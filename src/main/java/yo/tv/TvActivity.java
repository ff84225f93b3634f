package yo.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import rs.lib.Constants2;

import yo.app.R;

public class TvActivity extends Activity {
    /**
     * The flag is set in the constructor, before onCreate, so code that runs while the layout
     * inflates already sees TV mode.
     */
    public TvActivity() {
        Constants2.isTv = true;
        // The screen choice reads the flag under this name.
        Constants2.tv = true;
        // Constants2 read the form factor before the TV was known: a TV is no phone.
        Constants2.isPhone = Constants2.compact = Constants2.isCompact = Constants2.compactLayout = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_activity);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ((TvRootFragment) getFragmentManager().findFragmentById(R.id.tv_root_fragment)).onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // The root fragment gets the first chance to consume back; the default handling runs only
        // if it returns false.
        if (!((TvRootFragment) getFragmentManager().findFragmentById(R.id.tv_root_fragment)).onBackPressed()) {
            super.onBackPressed();
        }
    }
}
