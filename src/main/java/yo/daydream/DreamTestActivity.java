/*
 * Hosts an app view controller in a fullscreen activity with its action bar hidden. onCreate
 * builds the stage view, passes the main layout to init, and hides the splash view when the
 * controller's landscapeReadySignal fires. Pause and resume go to the controller, and the
 * destroyed flag makes any callback after onDestroy return early.
 */
package yo.daydream;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.AppController;
import yo.app.R;
import yo.app.activity.AppViewController;

public class DreamTestActivity extends AppCompatActivity {

    private AppController controller;

    private EventListener splashHideListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            hideSplash();
        }
    };

    private EventListener stageReadyListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            onStageReady();
        }
    };

    private boolean destroyed = false;
    /**
     * Starts true so the first onResume resumes the controller. Resume runs only after a pause, so
     * repeated onResume calls do not resume twice.
     */
    private boolean paused = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
        this.getSupportActionBar().hide();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Controls sounds of this and child activities to device "volume" rockers.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        this.setContentView(R.layout.activity_main);

        // createStageView runs before init, which receives the layout the stage goes into.
        controller = new AppViewController(null);
        controller.createStageView();

        // The preload puts the stage's GL view into the layout and starts the scene.
        RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.main_content);
        controller.init(layout);

        controller.landscapeReadySignal.add(splashHideListener);
        controller.startedSignal.add(stageReadyListener);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Set before dispose, so a later onPause, onResume or onStageReady returns before touching
        // the nulled controller.
        destroyed = true;

        controller.dispose();
        controller = null;

    }

    private void hideSplash() {
        View view = this.findViewById(R.id.splash_view);
        // GONE rather than invisible, so the splash view no longer takes layout space.
        view.setVisibility(View.GONE);
    }

    public void onStageReady() {
        if (destroyed) return;

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (destroyed) return;
        paused = true;

        controller.pause();
        if (controller.isReady()) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (destroyed) return;
        if (!paused) return;
        paused = false;

        controller.resume();
        if (controller.isReady()) {
        }

    }

}
