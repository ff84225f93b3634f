/*
 * Runs the app scene as an Android daydream. onAttachedToWindow applies the stored fullscreen,
 * night mode and volume settings, sends an analytics screen hit, and starts a DreamController in
 * the daydream layout. Once the stage reports ready, registerExit installs the exit paths on the
 * GL thread. A tap on the overlay finishes the dream, and off TV a press on the header's location
 * control opens MainActivity and finishes. onDetachedFromWindow removes that listener and disposes
 * the controller, and the detached flag makes later callbacks return early.
 */
package yo.daydream;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.service.dreams.DreamService;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.AppContext;
import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.R;
import yo.app.activity.MainActivity;
import yo.host.Host;

@SuppressLint("NewApi")
public class YoDreamService extends DreamService {


    private EventListener onSplashListener = new EventListener() {

        @Override
        public void onEvent(Event e) {
            onSplashHidden();
        }
    };

    private EventListener onStageListener = new EventListener() {

        @Override
        public void onEvent(Event e) {
            onStageReady();
        }
	};

    /**
     * Posts twice to the main thread, so the activity starts only after a second pass through its
     * queue. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
     */
    private EventListener exitListener = new EventListener() {

        @Override
        public void onEvent(Event e) {
            AppContext.getInstance().mainThreadController.post(new Runnable() {

                @Override
                public void run() {
                    AppContext.getInstance().mainThreadController.post(new Runnable() {

                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setClass(YoDreamService.this, MainActivity.class);
                            YoDreamService.this.startActivity(intent);
                            YoDreamService.this.finish();
                        }
                    });
                }
            });
        }
    };

    private DreamController screen;

	/**
	 * Finishes the dream when the controller's spareSignal fires.
	 */
	private EventListener finishListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			YoDreamService.this.finish();
		}
	};
	
	private boolean detached = false;
	/**
	 * Set in registerExit, so detaching removes the location listener only if it was added. Both
	 * the add and the removal skip TV.
	 */
	private boolean exitListenerAdded = false;

    @Override
	public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();

        // Interactive mode lets touches reach the scene instead of ending the dream. Exits are
        // provided by registerExit instead.
        this.setInteractive(true);
        this.setFullscreen(DreamSettings.isFullscreen());

        // Night mode turns off screen brightness through setScreenBright(false).
        this.setScreenBright(!DreamSettings.isNightMode());

        Tracker tracker = Host.getInstance().getTracker();
        String name = Constants2.isTv ? "TvDaydream" : "Daydream";
        tracker.setScreenName(name);
        tracker.send(new HitBuilders.AppViewBuilder().build());

        this.setContentView(R.layout.daydream);

        this.screen = new DreamController(this);
        screen.setStartMode(2);
        screen.createStageView();

        float volume = DreamSettings.getVolume();
        // The stored volume fraction goes straight to the controller's sound context.
        screen.getSoundContext().setVolume(volume);


        screen.landscapeReadySignal.add(this.onSplashListener);
        screen.startedSignal.add(this.onStageListener);
		screen.spareSignal.add(this.finishListener);

        RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.main_content);

        screen.init(layout);

    }

    @Override
    public void onDetachedFromWindow() {
        // Set first, so GL-thread tasks already posted by onStageReady see it and skip
        // registerExit.
        this.detached = true;
        if (exitListenerAdded) {
            if (!Constants2.isTv) {
                screen.getViewHolder().stageView.getHeaderPanel().getLocationController().pressed.remove(this.exitListener);
            }
        }

        screen.dispose();
        screen = null;

        super.onDetachedFromWindow();
    }

    private void onSplashHidden() {

    }

    public void onStageReady() {
		// Checked here and again inside the posted task, since the service can detach between
		// posting and running.
		if (this.detached) return;

        screen.glThreadController.post(new Runnable() {
            @Override
            public void run() {
                if (YoDreamService.this.detached) {
                    return;
                }

                YoDreamService.this.registerExit();
            }
        });
    }

    private void registerExit() {

        // The overlay's tap action posts finish() to the main thread.
        screen.getOverlayController().tapAction = new Runnable() {
            @Override
            public void run() {

                AppContext.getInstance().mainThreadController.post(new Runnable() {
                    @Override
                    public void run() {
                        YoDreamService.this.finish();
                    }
                });
            }
        };

        exitListenerAdded = true;
        if (!Constants2.isTv) {
            screen.getViewHolder().stageView.getHeaderPanel().getLocationController().pressed.add(this.exitListener);
        }
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        Log2.log("onDreamingStarted()");

        if (this.detached) return;

        // The controller is started only while still attached.
        screen.onStart();
    }

    /**
     * When the daydream wakes up, we need to stop all activity.
     */
    @Override
    public void onDreamingStopped() {
        Log2.log("onDreamingStopped()");

        if (this.detached) return;

        // The controller stops before the superclass handles the stop.
        screen.onStop();

        super.onDreamingStopped();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.screen != null) {
            if (this.detached) return;
            // On a configuration change the scene is re-rendered, but only while still attached.
            this.screen.onRender();
        }
    }
}
