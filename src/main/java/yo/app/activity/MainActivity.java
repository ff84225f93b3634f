package yo.app.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * The launcher activity. It holds MainFragment, which builds the main screen, and passes the
 * activity's own callbacks on to it. It handles rotation and resizing itself (see the manifest),
 * so the GL stage survives them; listeners hear of them through the signals below.
 */
public class MainActivity extends AppCompatActivity {
    private static final String FRAGMENT_TAG = "main";

    /**
     * Dispatched each time the activity has resumed and its window can be drawn again.
     */
    public Signal renderSignal = new Signal();
    public Signal onResumeSignal = new Signal();
    public Signal onPauseSignal = new Signal();
    /**
     * Dispatched after a configuration change, which may change the size of the window.
     */
    public Signal onResizeSignal = new Signal();
    /**
     * Dispatched with a ConfigurationEvent on every configuration change.
     */
    public Signal orientationEvent = new Signal();

    /**
     * Starts true, so the activity counts as paused until its first onResume.
     */
    private boolean paused = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored activity gets its fragment back from the fragment manager.
        if (getMainFragment() == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new MainFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }

    /**
     * Can be null: right after onCreate the add is only committed, and the fragment is not
     * findable until the transaction has run.
     */
    public BaseFragment getMainFragment() {
        return (BaseFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        BaseFragment fragment = getMainFragment();
        if (fragment != null) {
            fragment.onNewIntent(intent);
        } else {
            // With no fragment to take the intent, it becomes the activity's intent, so a later
            // getIntent() still sees it.
            setIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the dispatch, so listeners already read isPaused() as false.
        paused = false;
        onResumeSignal.dispatch(null);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        BaseFragment fragment = getMainFragment();
        // The fragment finishes its resume before renderSignal asks for drawing.
        if (fragment != null) fragment.onResumeReady();
        renderSignal.dispatch(null);
    }

    @Override
    protected void onPause() {
        // Set before the dispatch and before super, so listeners and anything checking isPaused()
        // already see the pause.
        paused = true;
        onPauseSignal.dispatch(null);
        super.onPause();
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Listeners get the new configuration before the resize signal.
        orientationEvent.dispatch(new ConfigurationEvent(newConfig));
        onResizeSignal.dispatch(new Event(Event.RESIZE));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        BaseFragment fragment = getMainFragment();
        if (fragment != null) fragment.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onBackPressed() {
        BaseFragment fragment = getMainFragment();
        // A missing fragment, or one that does not consume the press, falls back to the default
        // back handling.
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
