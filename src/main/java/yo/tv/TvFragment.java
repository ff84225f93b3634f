/*
 * Runs the TV screen around a TvAppController: onCreateView builds the stage view, subscribes to
 * the controller's landscape-ready and started signals, then calls init. Landscape-ready hides the
 * splash, installs the key listener and hooks the HUD closed signal; started shows either an
 * uninstall prompt or the default focus. Stage work is posted to the GL thread, and posted
 * runnables check destroyRequested because they can run after onDestroy has disposed and nulled
 * the controller. Location and storage requests each keep a pending callback until
 * onRequestPermissionsResult delivers it.
 */
package yo.tv;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppContext;
import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.render.Stage;
import rs.lib.ui.ListScroller;
import rs.lib.util.CoreUtil;
import rs.lib.util.DeviceUtil;

import yo.app.AppController;
import yo.app.PermissionCallback;
import yo.app.R;
import yo.app.activity.IntentParams;
import yo.app.view.AppGLSurfaceView;
import yo.app.view.StageViewHolder;
import yo.app.view.hud2.MainView;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.options.AppSettings;
import yo.host.model.options.SoundSettings;
import yo.host.ui.UninstallDialog;
import yo.host.ui.landscape.LandscapeOrganizerActivity;

/**
 * TV host for the app controller. Key events are copied and handled on the GL thread, where the
 * default focus is set too.
 */
public class TvFragment extends Fragment {
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // The handler runs later on the GL thread, so it gets its own copy of the event and
            // the time it arrived rather than the instance the framework passed in.
            final KeyEvent e = new KeyEvent(event);
            final long updateTime = System.currentTimeMillis();
            TvFragment.this.appController.glThreadController.post(new Runnable() {
                @Override
                public void run() {
                    TvFragment.this.handleKey(e, updateTime);
                }
            });
            // DPAD_LEFT and BACK are consumed at once so the view system does nothing with them
            // while the GL thread handles them.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            }
            // Every other key is also passed on to the view system, so both the GL thread and the
            // views may act on it.
            return false;
        }
    };
    /**
     * Holds the single pending location request; set in requestLocationPermission and cleared once
     * grantLocation delivers the answer.
     */
    private PermissionCallback locationPermissionCallback;
    private EventListener preloadListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            TvFragment.this.onPreloadFinished();
        }
    };
    private EventListener startListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            TvFragment.this.showScreen();
        }
    };
    /**
     * Subscribed to the HUD root's closed signal on the GL thread in onPreloadFinished and removed
     * in onDestroy; each close moves focus back to the default button.
     */
    private EventListener transitionListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // The completion signal fires off the main thread, so focus is moved by posting to the
            // GL thread, which owns the stage.
            TvFragment.this.appController.glThreadController.post(new Runnable() {
                @Override
                public void run() {
                    TvFragment.this.focusDefaultButton();
                }
            });
        }
    };
    private TvAppController appController;
    /**
     * Set first thing in onDestroy; lifecycle calls and posted runnables check it so none touches
     * the controller after disposal.
     */
    private boolean destroyRequested;
    /**
     * True between onPause and onResume; mutes sound in updateDimming and lets onResume resume the
     * controller only after a real pause.
     */
    private boolean paused;
    private boolean screenReady;
    private View splashView;
    /**
     * Set by focusDefaultButton on the GL thread; until then handleKey drops every key.
     */
    private boolean started;
    private boolean upgradeShown;
    private PermissionCallback storagePermissionCallback;

    public TvFragment() {
        this.started = false;
        this.upgradeShown = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Also set by TvActivity's constructor; TvLocationSuggestionProvider answers only while it
        // is true.
        Constants2.isTv = true;
        Tracker tracker = Host.getInstance().getTracker();
        tracker.setScreenName("TvFragment");
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intent intent = getActivity().getIntent();
        IntentParams params = new IntentParams();
        // Launch parameters come from the activity's intent and reach the controller before the
        // stage view is built.
        params.parse(intent);
        this.appController = new TvAppController(this);
        this.appController.launchParams = params;
        // focusDefaultButton skips focusing only in start mode 2, so mode 3 gets a default focus.
        this.appController.setStartMode(3);
        this.appController.createStageView();
        AppGLSurfaceView glView = this.appController.getViewHolder().glView;
        // Lets the GL view hold focus and receive keys through the listener installed in
        // onPreloadFinished.
        glView.setFocusable(true);
        glView.setFocusableInTouchMode(true);
        View view = inflater.inflate(R.layout.tv_fragment, container, false);
        this.splashView = view.findViewById(R.id.splash_view);
        // Not paused yet, so volume starts at a fifth of the sound setting.
        updateDimming();
        FrameLayout mainContentView = (FrameLayout) view.findViewById(R.id.main_content);
        // Both listeners are added before init() so any signal that init triggers reaches them.
        this.appController.landscapeReadySignal.add(this.preloadListener);
        this.appController.startedSignal.add(this.startListener);
        this.appController.init(mainContentView);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before teardown so runnables already queued on the GL or main thread see it and
        // return.
        this.destroyRequested = true;
        this.appController.landscapeReadySignal.remove(this.preloadListener);
        this.appController.startedSignal.remove(this.startListener);
        // Clearing the key listener stops new key events from being posted to a disposed
        // controller.
        this.appController.getViewHolder().glView.setOnKeyListener(null);
        MainView screen = this.appController.getViewHolder().stageView;
        // The stage view or HUD root may be missing when destroy comes before preload finishes, so
        // the closed listener is removed only if both exist.
        if (screen != null && screen.getHudRoot() != null) screen.getHudRoot().closed.remove(this.transitionListener);
        this.appController.dispose();
        this.appController = null;
    }

    public void onNewIntent(Intent intent) {
        // Only VIEW actions, in any letter case, are handled; other intents are ignored.
        if ("android.intent.action.VIEW".equalsIgnoreCase(intent.getAction())) {
            handleViewIntent(intent);
        }
    }

    private void handleViewIntent(Intent intent) {
        String uri = intent.getDataString();
        // The data string is parsed as a JSON object; the literal error string is skipped, and a
        // parse failure is logged and leaves the id null so nothing is posted.
        if (!CoreUtil.equalsNullSafe(uri, (Object) "error")) {
            String geonameId;
            try {
                geonameId = JsonUtil.getString(new JSONObject(uri), "geoname_id");
            } catch (JSONException e) {
                Log2.logException(e);
                geonameId = null;
            }
            if (geonameId != null) {
                final String id = geonameId;
                this.appController.glThreadController.post(new Runnable() {
                    @Override
                    public void run() {
                        // On the GL thread the switch is skipped after destroy, or when
                        // equalsNullSafe finds the current location info equal to the id.
                        if (!TvFragment.this.destroyRequested && !CoreUtil.equalsNullSafe(TvFragment.this.appController.getModel().getLocation().getInfo(), id)) {
                            TvFragment.this.appController.atomicSelectLocation(id, false);
                        }
                    }
                });
            }
        }
    }

    private void onPreloadFinished() {
        // Runs from landscapeReadySignal: the splash goes, keys start flowing to handleKey, the
        // closed signal is hooked on the GL thread, then the pager snaps.
        this.splashView.setVisibility(View.GONE);
        this.appController.getViewHolder().glView.setOnKeyListener(this.keyListener);
        this.appController.glThreadController.post(new Runnable() {
            @Override
            public void run() {
                TvFragment.this.appController.getViewHolder().stageView.getHudRoot().closed.add(TvFragment.this.transitionListener);
            }
        });
        onScreenReady();
    }

    /**
     * Runs from startedSignal. With the unlimited edition, outside debug and with the free package
     * installed, the uninstall dialog shows and no default focus is posted, so started stays false
     * and keys are dropped until focusDefaultButton runs from the closed signal.
     */
    public void showScreen() {
        if (!this.destroyRequested) {
            this.upgradeShown = true;
            if (HostModel.edition == HostModel.Edition.UNLIMITED && !Log2.debug && DeviceUtil.isPackageInstalled(getActivity(), "yo.app.free")) {
                UninstallDialog.showUninstallDialog(getActivity());
            } else {
                this.appController.glThreadController.post(new Runnable() {
                    @Override
                    public void run() {
                        TvFragment.this.focusDefaultButton();
                    }
                });
            }
        }
    }

    /**
     * Runs on the GL thread. started is set before the mode check, so keys are accepted even in
     * mode 2, where nothing takes focus. Without a home location id the info strip is reset before
     * it takes focus.
     */
    private void focusDefaultButton() {
        if (!this.destroyRequested) {
            this.started = true;
            if (this.appController.getStartMode() != 2) {
                TabletScreenController screen = (TabletScreenController) this.appController.getViewHolder().stageView;
                if (Host.getInstance().getHostModel().getLocationManager().getHomeId() == null) {
                    InfoStrip infoStrip = screen.getInfoStrip();
                    infoStrip.reset();
                    infoStrip.setFocused(true);
                    return;
                }
                screen.getInfoStrip().setFocused(true);
            }
        }
    }

    private void onScreenReady() {
        if (!this.destroyRequested) {
            StageViewHolder viewComponent = this.appController.getViewHolder();
            // Assumes the stage view is a TabletScreenController; the cast throws otherwise.
            TabletScreenController screen = (TabletScreenController) viewComponent.stageView;
            screen.getHudRoot().getDragController().snapToPage();
            // The pager snaps on the calling thread, and screenReady is then set on the main
            // thread.
            AppContext.getMainHolder().mainThread.post(new Runnable() {
                @Override
                public void run() {
                    TvFragment.this.screenReady = true;
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        this.appController.onStart();
        Log2.info("TvActivity.onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();
        this.appController.onStop();
        Log2.info("TvActivity.onStop()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.info("TvActivity.onResume()");
        // The first onResume after creation finds paused false and does not call resume; only a
        // resume after onPause reaches the controller.
        if (!this.destroyRequested && this.paused) {
            this.paused = false;
            this.appController.resume();
            updateDimming();
            if (this.appController.isPreloading()) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.info("TvActivity.onPause()");
        if (!this.destroyRequested) {
            this.paused = true;
            this.appController.pause();
            updateDimming();
            if (this.appController.isPreloading()) {
            }
        }
    }

    /**
     * Runs on the GL thread for each posted key and does nothing until the stage exists and
     * started is set. Keys taken while fully hidden never reach the stage; otherwise the stage
     * sees the key first and only unhandled key-downs fall back to paging or goBack. Example:
     * settled on page 1, a DPAD_UP key-down scrolls to page 0.
     */
    private void handleKey(KeyEvent e, long updateTime) {
        int keyCode = e.getKeyCode();
        Stage stage = this.appController.getViewHolder().getRootContainer();
        if (stage != null && this.started) {
            if (isFullyHidden()) {
                // Key-ups are ignored here.
                if (e.getAction() != KeyEvent.ACTION_DOWN) {
                    return;
                }
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    goBack();
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    focusDefaultButton();
                } else {
                    this.appController.getViewHolder().stageView.getHudRoot().getDragController().scrollToPage(0);
                }
            } else if (!stage.dispatchKey(e, updateTime) && e.getAction() == KeyEvent.ACTION_DOWN) {
                // Confirm-type keys scroll the pager to the second page
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR) {
                    this.appController.getViewHolder().stageView.getHudRoot().getDragController().scrollToPage(1);
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    goBack();
                }
            }
        }
    }

    private void goBack() {
        // Leaves the activity when exit is confirmed or the shown moment is live; the back press
        // is posted to the main thread, since this runs on the GL thread, and reaches
        // TvRootFragment through TvActivity.onBackPressed.
        if (Log2.exitConfirmed || this.appController.getModel().getMomentModel().moment.isLive()) {
            AppContext.getMainHolder().mainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (!TvFragment.this.destroyRequested) {
                        TvFragment.this.getActivity().onBackPressed();
                    }
                }
            });
        } else {
            // Otherwise the local time controller takes the back step and the activity stays.
            this.appController.getLocalTimeController().goBack();
        }
    }

    /**
     * True when the pager rests on page 1 with velocity exactly 0, or moves with any negative
     * velocity whatever its page: page 0 at velocity -3 gives true, page 1 at velocity 2 gives
     * false. Throws when no stage view exists yet.
     */
    private boolean isFullyHidden() {
        MainView screen = this.appController.getViewHolder().stageView;
        if (screen != null) {
            ListScroller scroller = screen.getHudRoot().getDragController();
            int page = scroller.getPage();
            float velX = scroller.getVelocity();
            if (page == 1 && velX == 0.0f) {
                return true;
            }
            if (velX < 0.0f) {
                return true;
            }
            return false;
        }
        throw new RuntimeException("screen is null, most likely preload is not over yet, listen to it, myIsStartedInGlThread=" + this.started + ", myIsDestroyRequested=" + this.destroyRequested);
    }

    public void startLandscapeOrganizer(String selectedId) {
        Intent intent = new Intent();
        // The organizer gets the favourite landscape ids and the current selection, with opening
        // and camera disabled.
        intent.putStringArrayListExtra("ids", Host.getInstance().getHostModel().getFavoriteLandscapes().getIds());
        intent.putExtra("openEnabled", false);
        intent.putExtra("selectedLandscapeId", selectedId);
        intent.putExtra("extra_open_camera_enabled", false);
        intent.setClass(getActivity(), LandscapeOrganizerActivity.class);
        // Rendering pauses before the organizer starts and resumes in onActivityResult for request
        // code 2.
        pauseRendering();
        startActivityForResult(intent, 2);
    }

    public void onLandscapeSelected(int resultCode, Intent data) {
        // resultCode is not read: any returned intent with a selectedLandscapeId is applied. Ids
        // with the prefix are also recorded, and the switch itself runs on the GL thread.
        if (data != null) {
            final String id = data.getStringExtra("selectedLandscapeId");
            if (id != null) {
                AppSettings.markLandscapeSelected();
                if (id.indexOf("com.yowindow.") == 0) {
                    AppSettings.markLandscapeThatWasSelected(id);
                }
                this.appController.glThreadController.post(new Runnable() {
                    @Override
                    public void run() {
                        TvFragment.this.appController.selectLandscape(id, false, false);
                    }
                });
            }
        }
    }

    public void pauseRendering() {
        this.appController.beforeNativeUiOpen();
    }

    public void resumeRendering() {
        this.appController.afterNativeUiOpen();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked before dispatching so no result is applied while the controller's GL thread
        // controller is null.
        if (this.appController.glThreadController == null) {
            Log2.warn("this.glThreadController is null, skipped");
            return;
        }
        switch (requestCode) {
            case 2:
                onLandscapeSelected(resultCode, data);
                resumeRendering();
                return;
            default:
                return;
        }
    }

    public void updateDimming() {
        // Sound plays at a fifth of the user setting, or silent while paused; a setting of 0.5
        // gives 0.1.
        float volume = SoundSettings.getVolume() * 0.2f;
        if (this.paused) {
            volume = 0.0f;
        }
        this.appController.getSoundContext().setVolume(volume);
    }

    public TvRootFragment getRootFragment() {
        getActivity().getFragmentManager();
        // Valid only when this fragment is nested inside a TvRootFragment; the cast throws
        // otherwise.
        return (TvRootFragment) getParentFragment();
    }

    public AppController getAppController() {
        return this.appController;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array delivers nothing and leaves the pending callback stored.
        if (grantResults.length != 0) {
            switch (requestCode) {
                case 1:
                    // Request codes 1 and 2 match the location and storage requests below; a
                    // result of 0 is PERMISSION_GRANTED.
                    grantLocation(grantResults[0] == 0);
                    return;
                case 2:
                    grantStorage(grantResults[0] == 0);
                    return;
                default:
                    return;
            }
        }
    }

    private void grantLocation(boolean isGranted) {
        // Cleared after delivery so the next location request can start.
        this.locationPermissionCallback.onPermissionResult(isGranted);
        this.locationPermissionCallback = null;
    }

    private void grantStorage(boolean isGranted) {
        this.storagePermissionCallback.onPermissionResult(isGranted);
        this.storagePermissionCallback = null;
    }

    @TargetApi(23)
    public void requestLocationPermission(PermissionCallback callback) {
        // Before API 23 permissions are granted at install, so true is reported at once. Only one
        // location request may be pending: a second gets false immediately. An already granted
        // permission also answers synchronously.
        if (Build.VERSION.SDK_INT < 23) {
            callback.onPermissionResult(true);
        } else if (this.locationPermissionCallback != null) {
            Log2.error("atomicRequestLocationPermission() is already running, skipped");
            callback.onPermissionResult(false);
        } else if (getActivity().checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0) {
            callback.onPermissionResult(true);
        } else {
            this.locationPermissionCallback = callback;
            requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
        }
    }

    @TargetApi(23)
    public void requestStoragePermission(PermissionCallback callback) {
        // Unlike the location request there is no pending check: a new request replaces any stored
        // callback.
        if (Build.VERSION.SDK_INT < 23) {
            callback.onPermissionResult(true);
        } else if (getActivity().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            callback.onPermissionResult(true);
        } else {
            this.storagePermissionCallback = callback;
            requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
        }
    }
}
