package yo.app.activity;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;

/**
 * Base of the fragments that fill an app activity (the main screen, the TV root). The activity
 * forwards new intents, back presses, window focus and the end of its resume to it.
 */
public abstract class BaseFragment extends Fragment {
    protected View fragmentView;
    protected boolean destroyed = false;
    /**
     * False until the first onPause, so the first onResume is known as a start, not a return.
     */
    protected boolean paused = false;

    public MainActivity getMainActivity() {
        // Holds only while the fragment is attached to a MainActivity; getActivity() gives null
        // before attach and after detach.
        return (MainActivity) getActivity();
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDisposed() {
        return destroyed;
    }

    /**
     * The default ignores the intent; fragments that care override this.
     */
    public void onNewIntent(Intent intent) {
    }

    /**
     * Returns true when the fragment consumed the back press.
     */
    public boolean onBackPressed() {
        // Subclasses override handleBackPressed. The default false lets the activity handle the
        // press itself.
        return handleBackPressed();
    }

    public boolean handleBackPressed() {
        return false;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /**
     * Called when the activity has finished resuming, after onResume of its fragments.
     */
    public void onResumeReady() {
    }

    public void onPanelClosed() {
    }

    public void onVisibilityChanged(boolean visible) {
    }
}
