package yo.host.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import yo.app.R;

/**
 * An activity whose layout holds its own toolbar (R.id.toolbar_actionbar), which becomes the
 * support action bar the first time it is asked for.
 */
public class ToolbarActivity extends AppCompatActivity {
    private Toolbar toolbar;

    public Toolbar getToolbar() {
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        return toolbar;
    }

    /**
     * Goes up to the given intent's screen, or just closes this one when there is none.
     */
    protected void navigateUp(Activity activity, Intent upIntent) {
        if (upIntent == null) {
            activity.finish();
        } else {
            NavUtils.navigateUpTo(activity, upIntent);
        }
    }
}
