/*
 * Drives the app's launch and lifetime. init builds a main composite preload task that stays open
 * until the GL surface exists, a location is known and a landscape has loaded. When it finishes,
 * afterPreload and startApp wire up the stage, fade out the wait screen and show the launch
 * screen. Work is split between the main thread and the GL thread, handed across with
 * mainThreadController.post and glThreadController.post; most posted runnables check the disposing
 * flag first because dispose may run in between. After launch, lifecycle calls emit the public
 * signals, location and landscape changes run as cancellable select tasks watched by the wait
 * controller, and dispose cancels pending tasks, detaches listeners and releases the stage, model
 * and GL controller.
 */
package yo.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Date;
import java.util.Map;

import rs.lib.AppContext;
import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.atlas.TextureAtlas;
import rs.lib.atlas.TextureAtlasLoadTask;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.event.ValueEvent;
import rs.lib.render.RenderContext;
import rs.lib.render.Stage;
import rs.lib.render.TextureManager;
import rs.lib.render.TextureWrapper;
import rs.lib.sound.SoundContext;
import rs.lib.task.CallbackTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.DelegatingTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.thread.AbstractThreadController;
import rs.lib.thread.ThreadManager;
import rs.lib.time.Moment;
import rs.lib.ui2.UiManager;
import rs.lib.util.CoreUtil;
import rs.lib.util.DeviceUtil;
import rs.lib.util.Timer;

import yo.app.activity.IntentParams;
import yo.app.demo.DemoController;
import yo.app.model.ModelHolder;
import yo.app.view.AppGLSurfaceView;
import yo.app.view.LocalTimeController;
import yo.app.view.StageViewHolder;
import yo.app.view.ViewOverlayController;
import yo.app.view.YoStageController;
import yo.host.Host;
import yo.host.UiPreloadTask;
import yo.host.control.LocationSelectTask;
import yo.host.control.PrefsManager;
import yo.host.model.HostModel;
import yo.host.model.options.AppSettings;
import yo.host.model.options.DebugSettings;
import yo.host.model.options.Options;
import yo.host.skins.HostStageController;
import yo.host.skins.WaitScreenController;
import yo.host.skins.WidgetStyler;
import yo.lib.YoApp;
import yo.lib.landscapes.DefaultLandscapes;
import yo.lib.model.location.IpLocationInfo;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.location.geo.GeoLocationRequestTask;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.stage.YoStage;
import yo.lib.stage.YoStageLandscapeSelectTask;
import yo.lib.stage.landscape.LandscapeImportTask;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.ui.screen.wait.ProgressWaitPage;
import yo.lib.ui.screen.wait.WaitScreen;

/**
 App controller holds live objects which are running and need disposal
 */
@SuppressLint("RtlHardcoded")
abstract public class AppController {
    /**
     * Only gates the lifecycle log lines in onStart, onStop, resume and pause.
     */
    public static boolean debugEnabled = false;
    /**
     * When set, the first reloadWeather call also starts a self-reposting runnable that reloads
     * current weather every 5000 ms on the GL thread.
     */
    public static boolean autoReloadWeather = false;

    /**
     * Location id settled during launch. glOnLocationKnown reads it, and if it is already set when
     * the surface-created handler runs, that handler does the GL-side location work at once.
     */
    private String locationId;
    /**
     * Built on the GL thread by the surface-created handler, which throws if one already exists;
     * it stays null if the surface never appears, and dispose checks for that.
     */
    private ModelHolder model;
    protected Fragment fragment;
    private ScreenshotManager screenshotManager;
    private DemoController demoController;
    /**
     * Launch watchdog. It is stopped and set to null in startApp and dispose, stopped in onStop
     * and while the location permission dialog is open, and restarted from onStart and
     * onFirstLocationKnown.
     */
    private Timer launchTimeout;
    /**
     * Set at construction and used by startApp to log how many milliseconds the launch took.
     */
    private long startTime;

    /**
     * Tutorial atlas loader made in startUiPreload; dispose releases its atlas if one was loaded.
     */
    public TextureAtlasLoadTask tutorialTask;

    private ViewGroup rootView;
    private StageViewHolder viewHolder;
    private ViewOverlayController overlayController;
    private PrefsManager prefsManager;
    private LocalTimeController localTimeController;
    private HostStageController stageController;
    private SoundContext soundContext;
    /**
     * Landscape loader started by loadLandscape. afterPreload hands it to the stage controller and
     * then disposes it and sets it to null.
     */
    private LandscapeLoadTask landscapeLoader;
    /**
     * At most one landscape select runs at a time: startLandscapeSelect and selectLandscape cancel
     * the previous task before storing a new one here.
     */
    private YoStageLandscapeSelectTask landscapeSelectTask;
    /**
     * Pending location select. resolveCurrentLocation compares against its target while it runs,
     * and locationSelectedListener clears the field only if the finished task is still this one.
     */
    private LocationSelectTask locationSelectTask;
    /**
     * Non-null while a landscape import runs; importLandscape ignores a second request until the
     * finish listener clears it.
     */
    private LandscapeImportTask importTask;
    /**
     * Non-null once the auto-reload loop has started, so later reloadWeather calls do not start a
     * second loop.
     */
    private Runnable weatherReloadTask;
    /**
     * Both flags start true because the app counts as stopped and paused until onStart and resume
     * are called.
     */
    protected boolean stopped = true;
    protected boolean paused = true;
    protected boolean nativeUiOpen = false;
    /**
     * Created on the GL thread with YoApp.create and disposed in dispose.
     */
    private YoApp libraryInstance;


    /**
     * Main preload task, the app starts when it finishes
     */
    private CompositeTask preloadTask;
    /**
     * Main GL thread task which includes all GL thread tasks
     */
    private CompositeTask glPreloadTask;
    /**
     * UI preload task. It is awaited by glPreloadTask only when it was not already finished, and
     * finishTutorialLoad releases it and sets it to null.
     */
    private UiPreloadTask rendererTask;
    /**
     * Null until the GL surface is created. Many methods post to it without a null check, so they
     * may only be called after the surface-created handler has run.
     */
    public AbstractThreadController glThreadController;
    /**
     * Holds glPreloadTask open from surface creation until glOnLocationKnown has queued the stage
     * texture load.
     */
    private CallbackTask glSurfaceTask;
    /**
     * Holds the main preload open from onLocationKnown until the landscape load finishes; the
     * finish step runs on the main thread, where the field is cleared.
     */
    private CallbackTask landscapeLoadTask;

    /**
     * Holds the main preload open until the main-thread part of the surface-created handler runs.
     * It is then set to null, and that null is how a second surface-created call is detected.
     */
    private Task2 surfaceCreatedTask;

    /**
     * landscapeReadySignal fires after the wait screen fades out, welcomeSignal after the UI atlas
     * is ready, and startedSignal once the main-thread part of startApp runs.
     */
    public Signal landscapeReadySignal = new Signal();
    public Signal welcomeSignal = new Signal();
    public Signal startedSignal = new Signal();
    public Signal startSignal = new Signal();
    public Signal stopSignal = new Signal();
    public Signal resumeSignal = new Signal();
    public Signal pauseSignal = new Signal();
    public Signal nativeUiOpenSignal = new Signal();
    public Signal nativeUiClosedSignal = new Signal();
    public Signal spareSignal = new Signal();
    public Signal renderSignal = new Signal();
    @NonNull
    public IntentParams launchParams = new IntentParams();
    /**
     * Launch mode read during onHostReady and createLocationDetectTask: 2 switches a saved
     * selection back to home, and 3 lets IP detection stand in when geolocation is unavailable.
     */
    private int startMode = 1;
    private boolean disposing = false;
    /**
     * Placeholder child of the geo-detect composite; it stays open until the location permission
     * callback answers, whatever the answer.
     */
    private CallbackTask permissionTask;
    /**
     * True from init until afterPreload runs. onStart and onStop skip the foreground toggles while
     * it is set, and afterPreload makes up for a stop that happened during preload.
     */
    private boolean preloading = false;
    /**
     * Guards glOnLocationKnown, which can be reached both from the surface-created handler and
     * from the GL post in onLocationKnown.
     */
    private boolean glLocationKnown = false;
    /**
     * On its tick, posts localTimeController.snapToNow to the GL thread (see hudRefreshListener).
     */
    private Timer autoDetectTimeout;
    /**
     * On its tick, posts a switch back to the home location on the GL thread (see
     * homeLocationListener).
     */
    private Timer pauseTimeout;
    /**
     * Runs when a location select task ends. It writes the chosen id into the host location
     * manager, applies it, and flushes the GL thread controller's deferred queue.
     */
    private Task2.FinishCallback locationSelectedListener = new Task2.FinishCallback() {
        @Override
        @UiThread
        public void onFinish(TaskEvent event) {
            LocationSelectTask task = (LocationSelectTask)event.getTask();
            // A newer select task may already have replaced the field; only clear it when this
            // finished task is the current one.
            if (task == locationSelectTask) locationSelectTask = null;
            // A cancelled or failed select leaves the location manager's selection untouched.
            if (task.isCancelled()) return;
            if (task.getError() != null) {
                return;
            }

            String locationId = task.getLocationId();
            HostModel hostModel = Host.geti().getHostModel();
            LocationManager locationManager = hostModel.getLocationManager();
            locationManager.selectLocation(locationId);
            locationManager.apply();
            glThreadController.getDeferrer().flush();
        }
    };
    protected Context context;

    /**
     * Sets up the watchdog, view holder, overlay, preferences, both 60-second timers and the sound
     * context. The GL view itself is made separately by createStageView.
     */
    public AppController(Context context) {
        // The watchdog is built with 60 * 1000 (60 000 ms) and started at the end of this block,
        // so it covers the whole launch from construction on.
        launchTimeout = new Timer(60 * 1000, 1);

        launchTimeout.tickDispatcher.add(new EventListener() {
            public void onEvent(Event e) {
                // The listener removes itself before reporting, so one watchdog tick produces at
                // most one report.
                launchTimeout.tickDispatcher.remove(this);
                // The report includes the launch count, the accumulated log text and the state of
                // the GL preload task.
                String log = "App launch stuck, launch count=" + AppSettings.getLaunchCount() + ", log...\n" + Log2.logText;
                log += "myGlPreloadTask=" + glPreloadTask;
                // Devices from one specific manufacturer are exempt from the report.
                if ("TrendMicro".equals(Build.MANUFACTURER)) {
                    return;
                }
                // In dev mode a stuck launch crashes with the full log; otherwise it is only
                // logged as an error.
                if (Log2.devMode) throw new RuntimeException(log);
                else Log2.error("Launch stuck", log);
            }
        });
        launchTimeout.start();

        this.context = context;
        startTime = System.currentTimeMillis();
        viewHolder = new StageViewHolder(this);
        overlayController = new ViewOverlayController(this);
        prefsManager = new PrefsManager();
        autoDetectTimeout = new Timer(60 * 1000, 1);
        // Each timer has one fixed listener for its tick; dispose removes both before stopping the
        // timers.
        autoDetectTimeout.tickDispatcher.add(hudRefreshListener);
        pauseTimeout = new Timer(60 * 1000, 1);
        pauseTimeout.tickDispatcher.add(homeLocationListener);
        soundContext = new SoundContext(this.context, "sound");
    }

    /**
     * Releases all resources held.
     */
    public void dispose() {
        // disposing is set first so that every runnable already posted to either thread, which
        // checks the flag, returns without touching objects released below.
        Log2.log("App.dispose(), this=" + this);
        disposing = true;
        if (glThreadController != null) glThreadController.setDisposing(true);
        if (launchTimeout != null) {
            launchTimeout.stop();
            launchTimeout = null;
        }
        // If cancelling reports a finish, preloadFinishListener sees a cancelled task and returns
        // without scheduling afterPreload.
        if (preloadTask != null) {
            preloadTask.cancel();
            preloadTask = null;
        }
        Options.geti().onChange.remove(settingsListener);
        autoDetectTimeout.tickDispatcher.remove(hudRefreshListener);
        autoDetectTimeout.stop();
        autoDetectTimeout = null;
        pauseTimeout.tickDispatcher.remove(homeLocationListener);
        pauseTimeout.stop();
        pauseTimeout = null;
        // Pending location and landscape work is cancelled before the stage and model it acts on
        // are released.
        if (locationSelectTask != null) {
            locationSelectTask.cancel();
            locationSelectTask = null;
        }
        if (landscapeLoader != null) {
            landscapeLoader.cancel();
            landscapeLoader = null;
        }
        if (landscapeSelectTask != null) {
            landscapeSelectTask.cancel();
            landscapeSelectTask = null;
        }
        // Undoes the shake subscription and running state set up in startApp's main-thread step.
        prefsManager.signal.remove(shakeListener);
        prefsManager.setRunning(false);
        prefsManager = null;
        // This listener is attached in afterPreload.
        Host.geti().getHostModel().getPurchaseManager().onChange.remove(dataChangeListener);
        if (overlayController != null) overlayController.dispose();
        soundContext.dispose();
        soundContext = null;
        // The UI manager's dispatcher is the WidgetStyler set in finishTutorialLoad; it is
        // disposed only when the stage exists.
        if (viewHolder.getStage() != null) {
            UiManager lm = viewHolder.getStage().getUiManager();
            if (lm.dispatcher != null) {
                lm.dispatcher.dispose();
                lm.dispatcher = null;
            }
        }
        if (tutorialTask != null) {
            TextureAtlas atlas = tutorialTask.getAtlas();
            if (atlas != null) atlas.dispose();
            tutorialTask = null;
        }
        if (libraryInstance != null) {
            libraryInstance.dispose();
            libraryInstance = null;
        }
        if (stageController != null) {
            stageController.dispose();
            stageController = null;
        }
        viewHolder.waitScreen = null;
        viewHolder.dispose();
        viewHolder = null;
        // model and localTimeController are created together in the surface-created handler, so
        // both are released inside the same null check.
        if (model != null) {
            model.getLocation().onChange.remove(this.homeChangeListener);
            localTimeController.dispose();
            localTimeController = null;

            model.dispose();
            model = null;
        }
        overlayController = null;

        // The GL thread controller goes last, after everything that could still post to it.
        if (glThreadController != null) {
            glThreadController.dispose();
            glThreadController = null;
        }
    }

    /**
     * Must run before init, because onHostReady reads viewHolder.glView and adds it to the root
     * view.
     */
    public void createStageView() {
        AppGLSurfaceView surfaceView = new AppGLSurfaceView(this);
        viewHolder.glView = surfaceView;
    }

    /**
     * Implemented by subclasses. createGeoDetectComposite uses it and expects the callback to be
     * invoked exactly once so the permission placeholder task can finish.
     */
    abstract public void requestLocationPermission(PermissionCallback callback);

    abstract public void requestStoragePermission(PermissionCallback callback);

    /**
     * Adds the GL view to the root view and starts preloading
     */
    @MainThread
    public void init(final ViewGroup rootView) {
        // preloadTask is created before onHostReady because that method adds child tasks to it.
        // The finish callback is attached and the task started only after those children are in
        // place.
        this.rootView = rootView;
        preloading = true;
        preloadTask = new CompositeTask();
        preloadTask.setName("MainActivity.preload task");
        onHostReady();
        preloadTask.onFinishCallback = preloadFinishListener;
        preloadTask.start();
    }

    private void onHostReady() {
        Log2.log("App.onHostReady()");

        // The intro is shown only on a first launch, and never on TV or in robot, screenshot or
        // test-lab runs.
        if (HostModel.isFirstLaunch() && !Constants2.isTv && !Log2.isRobot && !Log2.isScreenshotMode && !HostModel.isTestLab) {
            overlayController.showIntro();
        }
        AppGLSurfaceView view = viewHolder.glView;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // A Log2 size of -1 keeps MATCH_PARENT on that axis; any other value fixes the view to
        // that many pixels.
        if (Log2.viewWidth != -1) lp.width = Log2.viewWidth;
        if (Log2.viewHeight != -1) lp.height = Log2.viewHeight;
        rootView.addView(view, lp);

        // The task is started at once and added to the main preload, so the preload cannot finish
        // until the surface-created handler marks it done on the main thread.
        surfaceCreatedTask = new CallbackTask();
        surfaceCreatedTask.setName("Surface Created");
        surfaceCreatedTask.start();
        view.lifecycleEvents.add(glSurfaceCreatedListener);
        // Debug builds attach the sound context to the view and turn on GL error checking and call
        // logging.
        if (Log2.debug) {
            view.components.add(soundContext);
            view.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR | GLSurfaceView.DEBUG_LOG_GL_CALLS);
        }

        if (surfaceCreatedTask != null) {
            preloadTask.add(surfaceCreatedTask);
        }

        LocationManager locationManager = Host.geti().getHostModel().getLocationManager();
        // In start mode 2, an existing saved selection is replaced by the home location before the
        // launch location is resolved.
        if (locationManager.getSelectedId() != null && CoreUtil.equalsNullSafe(startMode, 2)) {
            locationManager.selectLocation(Location.ID_HOME, true);
        }
        // A launch location that resolves to an id takes priority. If its info is not cached
        // locally, it is fetched from the server as a preload child, and locationLoadListener
        // continues from there.
        String resolvedId = locationManager.resolveId(launchParams.locationId);
        if (resolvedId != null) {
            if (LocationInfoCollection.geti().get(resolvedId) == null) {
                ServerLocationInfoRequest request = new ServerLocationInfoRequest(resolvedId);
                Task2 task = new ServerLocationInfoLoadTask(request, locationManager);
                task.onFinishSignal.add(locationLoadListener);
                preloadTask.add(task, true);
            }
            else onLocationKnown(launchParams.locationId);
        }
        else {
            // Without a launch location, the saved selection is used. A selected home with no home
            // id set counts as no data and sends the launch into first-time detection.
            String id = locationManager.getSelectedId();
            boolean dataExists = id != null;
            if (Location.ID_HOME.equals(id) && locationManager.getHomeId() == null) {
                dataExists = false;
            }
            if (!dataExists) {
                startIpDetection();
            } else {
                onLocationKnown(id);
            }
        }
    }

    /**
     * Starts IP detection in the location manager if no IP info exists yet, then builds the detect
     * task. With no detect task available, the launch goes on immediately with no detected
     * location.
     */
    private void startIpDetection() {
        LocationManager locationManager = Host.geti().getHostModel().getLocationManager();
        if (locationManager .getIpLocationInfo() == null) locationManager.startIpLocationDetectTask();
        // While this is set, onStart does not restart the watchdog, because detection may be
        // waiting on a permission dialog; onFirstLocationKnown clears it.
        awaitingFirstLocation = true;
        Task2 task = createLocationDetectTask();
        if (task == null) {
            onFirstLocationKnown((LocationInfo)null);
        }
        else {
            preloadTask.add(task, true);
        }
    }

    /**
     * Runs on the GL thread, posted by preloadFinishListener. It checks the loaded assets,
     * attaches the stage to the view, applies the landscape and hands off to startApp.
     */
    private void afterPreload() {
        Log2.log("App.afterPreload(), this=" + this);

        // The sky atlas is checked before the disposing check, so a missing atlas throws even
        // during disposal.
        if (stageController.getYoStage().getTextures().skyAtlasTask.getAtlas() == null) {
            throw new RuntimeException("skyAtlas is null");
        }

        if (disposing) {
            Log2.log("App.afterPreload, skipped, myIsDisposing");
            return;
        }

        preloading = false;
        // The cancelled state is captured before preloadTask is disposed and set to null.
        boolean isPreloadCancelled = preloadTask.isCancelled();
        preloadTask.onFinishCallback = null;
        preloadTask.dispose();
        preloadTask = null;
        if (isPreloadCancelled) {
            Log2.log("App.afterPreload(), isPreloadCancelled");
            return;
        }

        // onStop skipped stopForeground while preloading was true, so a stop that came during
        // preload is applied here.
        if (stopped) stopForeground();

        // The stage view must exist before the YoStage is attached to it on the next line.
        viewHolder.initStageView();

        viewHolder.stageView.yoStage = stageController.getYoStage();

        TextureWrapper overcastTexture = stageController.getYoStage().getTextures().overcastTextureTask;
        if (overcastTexture.getTexture() == null) {
            throw new RuntimeException("Overcast texture missing, error=" + overcastTexture.getError());
        }

        if (YoApp.geti().uiAtlas == null) {
            throw new RuntimeException("YoLibrary.uiAtlas is null");
        }

        HostModel glModel = Host.geti().getHostModel();

        // Sets the weather forecast limit and subscribes to purchase changes, which reapply the
        // limit through refreshView.
        applyWeatherLimit();
        glModel.getPurchaseManager().onChange.add(dataChangeListener);

        // The loader's result is handed to the stage controller before the loader is disposed.
        stageController.applyLandscape(landscapeLoader);
        landscapeLoader.dispose();
        landscapeLoader = null;

        overlayController.onAppReady();

        startApp();
    }

    /**
     * Runs on the GL thread from the surface-created handler. It queues the UI preload, and
     * sometimes the tutorial atlas, under glPreloadTask, so the main preload also waits for them
     * through its DelegatingTask.
     */
    private void startUiPreload() {
        RenderContext rc = getViewHolder().getRenderContext();
        if (rc == null) throw new RuntimeException("PixiRenderer is null");

        rendererTask = new UiPreloadTask(rc);
        // An already finished renderer task is neither awaited nor given loadFinishListener.
        if (!rendererTask.isFinished()) {
            rendererTask.onFinishCallback = loadFinishListener;
            glPreloadTask.add(rendererTask);
        }

        // TV launches never load the tutorial atlas.
        if (Constants2.isTv) return;
        // Tutorial atlas is loaded while any tutorial step is not complete, or in test and debug modes
        if (!AppSettings.isIntroShown() ||
            !AppSettings.isSwipeHintShown() ||
            !AppSettings.isTimeHintShown() ||
            !AppSettings.isLocationHintShown() ||
            Log2.isRobot || Log2.isScreenshotMode || Log2.debug) {
            TextureAtlasLoadTask t = new TextureAtlasLoadTask(rc, "tutorial");
            t.filterMode = 1;
            tutorialTask = t;
            rendererTask.add(t);
        }
    }

    /**
     * Chooses how to detect the first location. Geolocation needs Play services reporting SUCCESS
     * or SERVICE_VERSION_UPDATE_REQUIRED, a device location feature and a geo monitor. Otherwise
     * start mode 3 uses IP detection, and any other mode returns null so the caller goes on
     * without a location.
     */
    private Task2 createLocationDetectTask() {
        Task2 result;
        Bundle aEvent = new Bundle();
        Host.geti().analytics.logEvent("create_location_autodetect_task", aEvent);
        HostModel model = Host.geti().getHostModel();
        GeoLocationMonitor locationMonitor = model.getLocationManager().getGeoLocationMonitor();
        boolean geoLocationAvailable = false;
        Context context = getContext();
        int g = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (g == ConnectionResult.SUCCESS || g == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            geoLocationAvailable = DeviceUtil.hasLocationFeature(getContext()) && locationMonitor != null;
        }

        if (geoLocationAvailable) {
            Bundle bundle = new Bundle();
            Host.geti().analytics.logEvent("location_detection_available", bundle);
            result = createGeoDetectComposite();
        }
        else {
            if (startMode == 3) {
                result = createIpDetectTask();
            }
            else {
                Bundle bundle = new Bundle();
                Host.geti().analytics.logEvent("location_detection_unavailable", bundle);
                result = null;
            }
        }
        return result;
    }

    /**
     * Creates composite with successive children
     */
    private Task2 createGeoDetectComposite() {
        // On API 23 and up, the permission placeholder comes first and the geo request is added as
        // a successive child after it, with a 10 000 ms timeout.
        CompositeTask result = new CompositeTask();
        result.setName("GeoLocation auto-detect composite");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionTask = new CallbackTask();
            result.add(permissionTask);
        }
        GeoLocationMonitor locationMonitor = Host.geti().getHostModel().getLocationManager().getGeoLocationMonitor();
        if (locationMonitor == null) throw new RuntimeException("locationMonitor is null");

        GeoLocationRequestTask geoDetectTask = new GeoLocationRequestTask(locationMonitor);
        geoDetectTask.onFinishSignal.add(geoLocationListener);
        geoDetectTask.timeoutMs = 1000 * 10;
        result.add(geoDetectTask, false, "successive");

        // The permission request is made only after both children are in the composite, so the
        // callback's done() always finds the placeholder started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionTask.start();
            // The launch watchdog is stopped while the permission dialog waits on the user; it is
            // restarted in onFirstLocationKnown or onStart.
            launchTimeout.stop();
            requestLocationPermission(new PermissionCallback() {
                @Override
                public void onPermissionResult(boolean success) {
                    // The placeholder finishes on either answer; the geo request that follows is
                    // left to decide what to do without permission.
                    permissionTask.done();
                }
            });
        }
        return result;
    }

    /**
     * With IP info already cached, the first location is settled immediately and an empty Task2 is
     * returned as a placeholder. Otherwise the location manager's running IP task is returned with
     * ipLocationListener attached, or null if there is none.
     */
    private Task2 createIpDetectTask() {
        Task2 task;
        LocationManager locationManager = Host.geti().getHostModel().getLocationManager();
        IpLocationInfo ipInfo = locationManager.getIpLocationInfo();
        if (ipInfo != null) {
            onFirstLocationKnown(LocationInfoCollection.geti().get(ipInfo.getLocationId()));
            task = new Task2();
        }
        else {
            task = locationManager.getIpLocationDetectTask();
            if (task != null) {
                ServerLocationInfoLoadTask slTask = (ServerLocationInfoLoadTask)task;
                slTask.onFinishSignal.add(ipLocationListener);
            }
        }
        return task;
    }

    @UiThread
    private void onFirstLocationKnown(LocationInfo info) {
        if (disposing) return;
        awaitingFirstLocation = false;
        // The watchdog is restarted only if it is not already running and the app is started;
        // onStart restarts it later for a stopped app.
        if (!launchTimeout.isRunning() && !stopped) {
            // prevent launch hang
            launchTimeout.reset();
            launchTimeout.start();
        }
        HostModel hostModel = Host.geti().getHostModel();
        LocationManager locationManager = hostModel.getLocationManager();
        Log2.log("onFirstLocationKnown(), " + (info == null ? "info=null" : "location: " + info.getName() + ", id=" + info.getId()));
        // Recording the detection result decides whether a home id exists, which the analytics
        // labels below read.
        locationManager.addFirstAutoDetectedLocation(info);
        locationManager.apply();
        Bundle event2 = new Bundle();
        Host.geti().analytics.logEvent("on_first_location_known", event2);
        Bundle event = new Bundle();
        Host.geti().analytics.logEvent(locationManager.getHomeId() != null ? "geo_location_found" : "geo_location_not_found", event);
        Tracker tracker = Host.geti().getTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("firstLaunch")
                .setAction("autoDetection")
                .setLabel(locationManager.getHomeId() != null ? "yes" : "no")
                .build());
        // Reported geolocation support is stricter than in createLocationDetectTask: Play services
        // must be exactly SUCCESS, the device must have the location feature, and on API 23 and up
        // fine-location permission must be granted.
        boolean havePlayServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS;
        boolean haveDeviceFeature = havePlayServices && DeviceUtil.hasLocationFeature(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            haveDeviceFeature = haveDeviceFeature && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("firstLaunch")
                .setAction("geoLocation")
                .setLabel(haveDeviceFeature ? "yes" : "no")
                .build());
        onLocationKnown(Location.ID_HOME);
    }


    @MainThread
    private void onLocationKnown(String id) {
        Log2.log("onLocationKnown(), locationId=" + id);
        locationId = id;
        landscapeLoadTask = new CallbackTask();
        landscapeLoadTask.setName("Load Landscape");
        // Only dev mode turns a missing preload into a descriptive exception.
        if (preloadTask == null && Log2.devMode) {
            throw new RuntimeException("myMainPreloadTask is null, myIsDisposing=" + disposing);
        }
        // The landscape task joins the main preload before it starts, so the preload waits for the
        // landscape load that loadLandscape later completes.
        preloadTask.add(landscapeLoadTask);
        landscapeLoadTask.start();
        // glThreadController is null until the surface exists; in that case glOnLocationKnown is
        // called from the surface-created handler instead.
        if (glThreadController != null) {
            glThreadController.post(new Runnable() {
                public void run() {
                    if (disposing) {
                        return;
                    }
                    glOnLocationKnown();
                }
            });
        }
    }

    /**
     * GL-thread step after the location is known. It sets the model's location, creates and starts
     * the stage controller, queues the stage textures and chooses a landscape.
     */
    private void glOnLocationKnown() {
        Log2.log("App.glOnLocationKnown()");
        // This can be reached both from the surface-created handler and from the GL post in
        // onLocationKnown, so the second call is ignored.
        if (glLocationKnown) {
            Log2.warn("glOnLocationKnown() is already called");
            return;
        }
        glLocationKnown = true;
        model.getLocation().setId(locationId);
        // The id must resolve to cached location info; otherwise the launch fails here with both
        // the raw and the resolved id in the message.
        if (model.getLocation().getInfo() == null) {
            throw new RuntimeException("LocationInfo is null, locationId=" + model.getLocation().getId() + ", resolvedLocationId=" + model.getLocation().getResolvedId());
        }
        stageController = new YoStageController(this);
        stageController.start();
        // The texture load joins glPreloadTask before glSurfaceTask is marked done, so
        // glPreloadTask still has pending work at that moment.
        CompositeTask loadTask = stageController.getYoStage().getTextures().requestLoadTask();
        glPreloadTask.add(loadTask);
        glSurfaceTask.done();
        chooseLandscape();
    }

    /**
     * Runs on the GL thread after the UI preload succeeds. It publishes the UI atlas, sets up
     * fonts and widget styling, switches the wait screen to its progress page, and announces
     * welcome.
     */
    private void finishTutorialLoad() {
        WaitScreen waitScreen = viewHolder.waitScreen;

        // A cancelled renderer task leaves the UI atlas unset; afterPreload would then throw on
        // the uiAtlas check.
        if (rendererTask.isCancelled()) {
            return;
        }

        YoApp.geti().uiAtlas = rendererTask.getLoadTask();

        TextureManager textureManager = getViewHolder().getRenderContext().getTextureManager();
        TextureAtlas uiAtlas = rendererTask.getLoadTask();

        getViewHolder().getStage().getFontAtlas().init(textureManager, uiAtlas);
        if (Log2.debug) {
        }

        // The atlas is read from the renderer task before the task is released.
        rendererTask.release();
        rendererTask = null;

        UiManager uiManager = viewHolder.getStage().getUiManager();
        WidgetStyler styler = new WidgetStyler(uiManager);
        uiManager.dispatcher = styler;

        // The wait screen gets its font styles from the new styler before it switches to the
        // progress page.
        waitScreen.mediumFontStyle = styler.getMediumFontStyle();
        waitScreen.smallFontStyle = styler.getSmallFontStyle();
        waitScreen.temperatureFontStyle = styler.getTemperatureFontStyle();
        waitScreen.setPage(waitScreen.requestProgressPage());
        getViewHolder().getStage().setBackgroundColor(0);

        // dispatched on the main thread once the next frame is handled
        getViewHolder().getRenderContext().nextFrameQueue.add(new Runnable() {
            @Override
            public void run() {
                AppContext.geti().mainThreadController.post(new Runnable() {
                    @Override
                    public void run() {
                        if (disposing) return;
                        welcomeSignal.dispatch(null);
                    }
                });
            }
        });
    }


    /**
     * A launch query is treated as a landscape URI to import; otherwise the landscape saved for
     * the launch location is loaded.
     */
    private void chooseLandscape() {
        HostModel hostModel = Host.geti().getHostModel();
        String landscapeId = hostModel.getLocationLandscapeId(locationId);
        if (launchParams.query != null) {
            Uri uri = Uri.parse(launchParams.query);
            importLandscape(uri);
        }
        else {
            loadLandscape(landscapeId, false);
        }
    }

    /**
     * Only content-scheme URIs are imported, and only one import runs at a time. A successful
     * import loads the result URI as a preview landscape.
     */
    private void importLandscape(Uri uri) {
        String scheme = uri.getScheme().toLowerCase();
        boolean hasErrors = !"content".equals(scheme);
        if (hasErrors) {
            return;
        }
        if (importTask != null) {
            return;
        }

        importTask = new LandscapeImportTask(uri);
        importTask.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                // importTask is cleared before the result is checked, so a failed or cancelled
                // import allows a new one.
                LandscapeImportTask task = importTask;
                importTask = null;
                if (task.getError() != null) {
                    Log2.error("landscape import error");
                    return;
                }
                if (task.isCancelled()) return;

                Uri realUri = task.getResultUri();
                loadLandscape(realUri.toString(), true);
            }
        });
        importTask.start();
    }

    /**
     * Must run on the GL thread. The finish callback marks the stage as previewing only when a
     * preview load succeeded, then completes landscapeLoadTask on the main thread.
     */
    public void loadLandscape(String landscapeId, final boolean preview) {
        assertGlThread();
        LandscapeLoadTask task = LandscapeLoadTaskFactory.build(stageController.getYoStage(), landscapeId);
        task.onFinishCallback = new Task2.FinishCallback() {
            @Override
            public void onFinish(TaskEvent e) {
                boolean success = e.getTask().isSuccess();
                stageController.getYoStage().landscapePreview = preview && success;
                AppContext.geti().mainThreadController.post(new Runnable() {
                    @Override
                    public void run() {
                        if (disposing) return;
                        landscapeLoadTask.done();
                        landscapeLoadTask = null;
                    }
                });
            }
        };
        // The loader is stored so afterPreload can apply it to the stage once the whole preload
        // finishes.
        landscapeLoader = task;
        landscapeLoader.start();
        ProgressWaitPage page = getViewHolder().waitScreen.getProgressPage();
        if (page != null) page.setLocationId(locationId);
    }

    /**
     * Runs on the GL thread at the end of afterPreload. It ends the watchdog, applies the launch
     * date and time, then finishes on the main thread by enabling preferences, announcing start
     * and fading out the wait screen.
     */
    private void startApp() {
        Log2.log("AppController.start(), ms=" + (System.currentTimeMillis() - startTime));
        if (launchTimeout != null) {
            launchTimeout.stop();
            launchTimeout = null;
        }

        Moment moment = model.getMomentModel().moment;


        // Launch parameters may set the local day, the time or both; notifyChanged is called once
        // after both are applied.
        Date day = launchParams.date;
        Date time = launchParams.time;
        if (day != null) moment.setLocalDay(day);
        if (time != null) moment.setLocalTime(time);
        moment.notifyChanged();



        // From here on, changes to the home location trigger resolveCurrentLocation.
        getModel().getLocation().onChange.add(homeChangeListener);
        ThreadManager.getCurrent().getDeferrer().flush();
        AppContext.geti().mainThreadController.post(new Runnable() {
            @Override
            public void run() {
                if (disposing) return;
                prefsManager.setRunning(true);
                prefsManager.signal.add(shakeListener);
                prefsManager.setEnabled(AppSettings.isShakeEnabled());
                startedSignal.dispatch(null);

                // Runs once: only when the recorded last version is below 461 and the discard has
                // not been marked, and it is marked before it runs.
                if (AppSettings.getLastVersion() < 461 && !AppSettings.isDigestsDiscarded()) {
                    AppSettings.markDigestsDiscarded();
                    discardDigests();
                }

                applySettings();
                Options.geti().onChange.add(settingsListener);

                // Two nested nextFrameQueue hops mean the fade-out begins two rendered frames
                // after this post runs; its finish callback then calls showLaunchScreen.
                getViewHolder().getRenderContext().nextFrameQueue.add(new Runnable() {
                    @Override
                    public void run() {
                        getViewHolder().getRenderContext().nextFrameQueue.add(new Runnable() {
                            @Override
                            public void run() {
                                if (disposing) return;
                                WaitScreen w = getViewHolder().waitScreen;
                                if (disposing) return;
                                w.fadeOut(waitFinishCallback);
                            }
                        });
                    }
                });
            }
        });
    }

    @MainThread
    private void discardDigests() {
        Log2.log("App.hackDicardDigestsForAllLocations()...");
        for (Map.Entry<String, LocationInfo> entry: LocationInfoCollection.geti().getMap().entrySet()) {
            ServerLocationInfo serverInfo = entry.getValue().getServerInfo();
            Log2.log("digest discarded: " + serverInfo.getId() + ", " + serverInfo.getName());
            serverInfo.discardDigest();
        }
        LocationInfoCollection.geti().apply();
    }

    private void applySettings() {
        prefsManager.setEnabled(AppSettings.isShakeEnabled());
    }


    /**
     * A repeated onStart only logs an error and runs again. The watchdog restarts unless
     * first-location detection is pending, and the view resumes only once preload is over.
     */
    public void onStart() {
        if (debugEnabled) Log2.log("App.onStart()");
        if (!stopped) Log2.error("App.onStart(), already started");
        stopped = false;
        startSignal.dispatch(null);
        if (launchTimeout != null && !awaitingFirstLocation) {
            // prevent launch hang
            launchTimeout.reset();
            launchTimeout.start();
        }
        if (!preloading && !disposing) {
            startForeground();
        }
    }

    /**
     * Stops the watchdog without clearing it, so onStart can restart it. The view is paused only
     * once preload is over; during preload, afterPreload applies the stop later.
     */
    public void onStop() {
        if (debugEnabled) Log2.log("App.onStop()");
        if (stopped) Log2.error("App.onStop(), already stopped");
        stopped = true;
        stopSignal.dispatch(null);
        if (launchTimeout != null) launchTimeout.stop();
        if (!preloading && !disposing) {
            stopForeground();
        }
    }

    /**
     * Only flips the paused flag and emits resumeSignal. stopForeground reads the flag before it
     * pauses the GL view.
     */
    public void resume() {
        if (debugEnabled) Log2.log("App.resume()");
        if (!paused) Log2.error("App.resume(), already resumed");
        paused = false;
        resumeSignal.dispatch(null);
    }

    public void pause() {
        if (debugEnabled) Log2.log("App.pause()");
        if (paused) Log2.error("App.pause(), already paused");
        paused = true;
        pauseSignal.dispatch(null);
    }

    /**
     * Starts GL view updating
     */
    private void startForeground() {
        prefsManager.setRunning(true);
        stopAutoDetectTimeout();
        stopPauseTimeout();
        HostModel hostModel = Host.geti().getHostModel();
        LocationManager locationManager = hostModel.getLocationManager();
        GeoLocationMonitor geoLocationMonitor = locationManager.getGeoLocationMonitor();
        geoLocationMonitor.onAppEntersForeground();
        viewHolder.stageView.stage.ticker.setPaused(false);
        viewHolder.glView.onResume();
        glThreadController.post(new Runnable() {
            @Override
            public void run() {
                if (disposing) {
                    return;
                }
                overlayController.resume();
                model.setAutoUpdate(true);
            }
        });
    }

    /**
     * Finishes GL view updating
     */
    private void stopForeground() {
        prefsManager.setRunning(false);
        glThreadController.post(new Runnable() {
            @Override
            public void run() {
                if (disposing) {
                    return;
                }
                overlayController.pause();
                model.setAutoUpdate(false);
                AppContext.geti().mainThreadController.post(new Runnable() {
                    @Override
                    public void run() {
                        // If resume ran between the hops, paused is false and the GL view keeps
                        // rendering.
                        if (disposing || !paused) return;
                        viewHolder.glView.onPause();
                        viewHolder.stageView.stage.ticker.setPaused(true);
                    }
                });

            }
        });
    }

    /**
     * Runs when the wait screen fade ends. The launch screen needs the free edition, a fragment,
     * and no robot, screenshot or test-lab run; outside dev mode it also needs an API level below
     * 26. landscapeReadySignal fires either way.
     */
    private void showLaunchScreen() {
        AppContext.geti().mainThreadController.post(new Runnable() {
            @Override
            public void run() {
                if (disposing) return;
                boolean needLaunchScreen = Host.geti().getHostModel().getPurchaseManager().isFree() && !Log2.isRobot && !Log2.isScreenshotMode && !HostModel.isTestLab && (!Log2.debug || !DebugSettings.isLaunchScreenSuppressed()) && getFragment() != null;
                if (!Log2.devMode) needLaunchScreen = needLaunchScreen && Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
                if (needLaunchScreen) {
                    overlayController.showLaunchScreen();
                }
                landscapeReadySignal.dispatch(null);
            }
        });
    }

    public void onRender() {
        renderSignal.dispatch(null);
    }


    /**
     * Sets how many forecast days the weather controller may show, using the limit from the
     * purchase manager.
     */
    private void applyWeatherLimit() {
        ModelHolder glModel = getModel();
        HostModel model = Host.geti().getHostModel();
        glModel.getMomentModel().weatherController.setLimitedDaysCount(model.getPurchaseManager().getForecastDaysLimit());
    }

    @MainThread
    private void refreshView() {
        applyWeatherLimit();

        glThreadController.post(new Runnable() {
            @Override
            public void run() {
                if (disposing) return;
                getViewHolder().stageView.invalidate();
            }
        });
    }

    /**
     * Selects the location chosen in the location manager. If that location is already current,
     * selects its landscape when it differs from the one shown.
     */
    public void resolveCurrentLocation(boolean force) {
        HostModel model = Host.geti().getHostModel();
        LocationManager locationManager = model.getLocationManager();
        String locationId = locationManager.getSelectedId();
        if (locationId == null) {
            Log2.error("resolveCurrentLocationAndLandscape(), locationManager.selectedId=null, skipped");
            return;
        }

        String modelLocationId = getModel().getLocation().getId();
        if (locationSelectTask != null) {
            modelLocationId = locationManager.resolveId(locationSelectTask.getLocationId());
        }
        boolean locationChanged = !CoreUtil.equalsNullSafe(modelLocationId, locationId);
        if (locationChanged) {
            atomicSelectLocation(locationId, force);
            return;
        }

        String landscapeId = getViewHolder().stageView.yoStage.getLandscape().info.getId();
        String previewLandscapeId = model.getLocationLandscapeId(locationId);
        boolean landscapeChanged = !CoreUtil.equalsNullSafe(
                LandscapeInfo.normalizeUrl(landscapeId),
                LandscapeInfo.normalizeUrl(previewLandscapeId)
        );
        if (landscapeChanged) startLandscapeSelect(previewLandscapeId, force);
    }

    /**
     * Starts a location select task for the given location, unless it is the current one.
     */
    public void atomicSelectLocation(final String locationId, boolean force) {
        Host.geti().getTracker().send(new HitBuilders.EventBuilder().setCategory("app").setAction("atomicSelectLocation").build());

        if (locationId == null) {
            Log2.error("atomicSelectLocation(), locationId=null, skipped");
            return;
        }

        if (CoreUtil.equalsNullSafe(locationId, getModel().getLocation().getId())) {
            return;
        }

        final StageViewHolder holder = getViewHolder();
        YoStage stage = holder.stageView.yoStage;
        LocationSelectTask task = new LocationSelectTask(stage, locationId);
        if (locationSelectTask != null) locationSelectTask.cancel();
        locationSelectTask = task;
        task.onFinishCallback = locationSelectedListener;


        overlayController.getWaitController().watch(task, force);
        // On the GL thread, the progress page shows the location only if its resolved info is
        // already cached; otherwise it is given null.
        final String resolvedId = Host.geti().getHostModel().getLocationManager().resolveId(locationId);
        glThreadController.post(new Runnable() {
            @Override
            public void run() {
                holder.waitScreen.requestProgressPage().setLocationId(LocationInfoCollection.geti().get(resolvedId) == null ? null : locationId);
            }
        });
    }

    /**
     * Replaces any running landscape select with a new one and returns it. Its finish callback
     * clears the field whatever the outcome.
     */
    public YoStageLandscapeSelectTask startLandscapeSelect(String landscapeId, boolean welcome) {
        if (landscapeSelectTask != null) landscapeSelectTask.cancel();
        YoStage stage = getViewHolder().stageView.yoStage;
        landscapeSelectTask = new YoStageLandscapeSelectTask(stage, landscapeId);
        landscapeSelectTask.onFinishCallback = new Task2.FinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                landscapeSelectTask = null;
            }
        };
        overlayController.getWaitController().watch(landscapeSelectTask, welcome);
        return landscapeSelectTask;
    }

    @UiThread
    public void reloadWeather() {
        final LocationWeather weather = getModel().getLocation().weather;
        if (getModel().getLocation().getId() == null) {
            throw new RuntimeException("Location is not initialized yet, App.isDisposing=" + disposing);
        }
        weather.current.reload(true);
        weather.forecast.reload(true);
        if (autoReloadWeather && weatherReloadTask == null) {
            weatherReloadTask = new Runnable() {
                @Override
                public void run() {
                    weather.current.reload(true);
                    glThreadController.postDelayed(this, 5000);
                }
            };
            weatherReloadTask.run();
        }
    }

    /**
     * reset before start, so each call begins a fresh 60-second countdown instead of resuming the
     * old one.
     */
    public void startAutoDetectTimeout() {
        autoDetectTimeout.reset();
        autoDetectTimeout.start();
    }

    public void stopAutoDetectTimeout() {
        autoDetectTimeout.stop();
    }

    public void startPauseTimeout() {
        pauseTimeout.reset();
        pauseTimeout.start();
    }

    public void stopPauseTimeout() {
        pauseTimeout.stop();
    }


    /**
     * Opens the store URL in a new task. If no activity can handle it, the same intent is retried
     * with a web page address instead.
     */
    public void openStorePage() {
        String url = HostModel.getStoreUrl();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent
                    .setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app"));
            context.startActivity(intent);
        }
    }

    /**
     * Main thread only. Marks the native UI as open, emits the signal and pauses the overlay on
     * the GL thread.
     */
    public void beforeNativeUiOpen() {
        Log2.log("App.beforeNativeUiOpen()");
        if (Thread.currentThread() != AppContext.geti().mainThreadController.getThread()) {
            throw new RuntimeException("not main thread");
        }
        nativeUiOpen = true;
        nativeUiOpenSignal.dispatch(null);
        glThreadController.post(new Runnable() {
            public void run() {
                getOverlayController().pause();
            }
        });
    }

    /**
     * Mirror of beforeNativeUiOpen; a close without a matching open only logs a warning.
     */
    public void afterNativeUiOpen() {
        Log2.log("App.afterNativeUiOpen()");
        if (Thread.currentThread() != AppContext.geti().mainThreadController.getThread()) {
            throw new RuntimeException("not main thread");
        }
        if (!nativeUiOpen) Log2.warn("already closed");
        nativeUiOpen = false;
        nativeUiClosedSignal.dispatch(null);
        glThreadController.post(new Runnable() {
            public void run() {
                getOverlayController().resume();
            }
        });
    }

    /**
     * Returns host fragment
     */
    public Fragment getFragment() {
        return fragment;
    }

    public ViewOverlayController getOverlayController() {
        return this.overlayController;
    }

    public LocalTimeController getLocalTimeController() {
        return this.localTimeController;
    }


    public PrefsManager getPrefsManager() {
        return this.prefsManager;
    }


    public SoundContext getSoundContext() {
        return soundContext;
    }

    public ModelHolder getModel() {
        return model;
    }

    public StageViewHolder getViewHolder() {
        return viewHolder;
    }

    public Context getContext() {
        return context;
    }


    /**
     * The launch screen step runs whether or not the fade was cancelled.
     */
    private WaitScreen.FinishCallback waitFinishCallback = new WaitScreen.FinishCallback() {
        public void onFinish(boolean isCancelled) {
            showLaunchScreen();
        }
    };

    /**
     * Attached to purchase changes in afterPreload; redraws the view unless disposing.
     */
    private EventListener dataChangeListener = new EventListener() {
        public void onEvent(Event e) {
            if (disposing) {
                return;
            }
            refreshView();
        }
    };


    private EventListener shakeListener = new EventListener() {
        public void onEvent(final Event aEvent) {
            Log2.log("onShake()");
            glThreadController.post(new Runnable() {
                public void run() {
                    if (isDisposing()) return;
                }
            });
        }
    };

    /**
     * Tick listener of autoDetectTimeout: snaps the local time to now on the GL thread, if the GL
     * thread exists.
     */
    private EventListener hudRefreshListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if (glThreadController != null) glThreadController.post(new Runnable() {
                @Override
                public void run() {
                    localTimeController.snapToNow();
                }
            });
        }
    };
    /**
     * Tick listener of pauseTimeout: switches back to the home location, without forcing, on the
     * GL thread.
     */
    private EventListener homeLocationListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if (glThreadController != null) glThreadController.post(new Runnable() {
                @Override
                public void run() {
                    atomicSelectLocation(Location.ID_HOME, false);
                }
            });
        }
    };
    /**
     * Set while first-time location detection is pending; onStart then leaves the watchdog
     * stopped.
     */
    private boolean awaitingFirstLocation = false;
    private EventListener invalidateListener = new EventListener() {
        public void onEvent(Event aEvent) {
            if (disposing) return;
            glThreadController.post(new Runnable() {
                public void run() {
                    getViewHolder().stageView.invalidate();
                }
            });
        }
    };
    /**
     * Main preload finish: a cancelled preload stops here; otherwise afterPreload runs on the GL
     * thread unless disposal started in between.
     */
    private Task2.FinishCallback preloadFinishListener = new Task2.FinishCallback() {
        public void onFinish(final TaskEvent e) {
            Log2.log("App.onPreloadFinish()");
            if (e.getTask().isCancelled()) {
                Log2.log("App.onPreloadFinish(), cancelled");
                return;
            }
            glThreadController.post(new Runnable() {
                public void run() {
                    if (disposing) {
                        Log2.log("App.onPreloadFinish(), gl, skipped, myIsDisposing");
                        return;
                    }
                    AppController.this.afterPreload();
                }
            });
        }
    };

    /**
     * Runs on the GL thread once the surface exists. It opens glPreloadTask inside the main
     * preload, creates the model, library instance, DPI level and wait screen, then starts the UI
     * preload and finally marks surfaceCreatedTask done on the main thread.
     */
    private EventListener glSurfaceCreatedListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            Log2.log("App.onGLSurfaceCreated()");
            AppGLSurfaceView view = viewHolder.glView;
            view.lifecycleEvents.remove(glSurfaceCreatedListener);
            // The GL preload, and the DelegatingTask that makes the main preload wait for it, are
            // set up before the second-call check below.
            glPreloadTask = new CompositeTask();
            glSurfaceTask = new CallbackTask();
            glPreloadTask.add(glSurfaceTask);
            glSurfaceTask.start();
            preloadTask.add(new DelegatingTask(glPreloadTask));
            if (surfaceCreatedTask == null) {
                Log2.error("App.onGLSurfaceCreated() called for the second time");
                return;
            }
            glThreadController = view.getThreadController();
            if (model != null) {
                throw new RuntimeException("myModel is already created");
            }

            model = new ModelHolder();
            model.getMomentModel().day.setDebugSeasonId(Host.geti().debugSeasonId);
            model.getMomentModel().weatherController.setDebugWeather(Host.geti().debugWeather);
            model.setAutoUpdate(true);
            localTimeController = new LocalTimeController(AppController.this);

            libraryInstance = YoApp.create(Thread.currentThread());
            UiManager uiManager = viewHolder.getStage().getUiManager();

            // Example on TV: a DPI scale of 1.5 gives a 1080-pixel HUD (720 * 1.5). On a
            // 1080-pixel-high display that is more than half of 1080 (540), so the DPI level drops
            // by one.
            int dpi = Constants2.getDpiLevel();

            if (Constants2.isTv) {
                // lower the dpi level when the HUD takes more than half of the display height
                float renderScale = Constants2.getDpiScale(dpi);
                float h = Constants2.getDisplayHeight();
                Log2.log("dpiScale=" + renderScale + ", displayHeight=" + h + ", originHudHeight * dpiScale=" + 720 * renderScale + ", displayHeight / 2 = " + h / 2);
                if (renderScale * 720 > h / 2) {
                    dpi -= 1;
                }
            }
            Constants2.dpiLevel = dpi;
            uiManager.setDpi(dpi);
            WaitScreenController waitController = new WaitScreenController(getViewHolder().getRenderContext());
            waitController.name = "WaitScreenController.App";
            overlayController.setWaitScreenController(waitController);

            WaitScreen waitScreen = waitController.getScreen();
            Stage stage = getViewHolder().getStage();
            stage.name = "App stage";
            stage.addChild(waitScreen);
            waitScreen.setVisible(true);
            viewHolder.waitScreen = waitScreen;
            waitController.start();
            // The wait screen sits on a solid background color until finishTutorialLoad sets it to
            // 0.
            stage.setBackgroundColor(0x117eb1);

            // If the location was resolved on the main thread before the surface existed, the GL
            // work for it runs now; otherwise onLocationKnown posts it later. glLocationKnown
            // keeps it from running twice.
            if (locationId != null) {
                glOnLocationKnown();
            }
            // The UI preload needs the render context and glPreloadTask, both available by now.
            startUiPreload();
            AppContext.geti().mainThreadController.post(new Runnable() {
                @Override
                public void run() {
                    Log2.log("onGLSurfaceCreated(), main thread");
                    if (surfaceCreatedTask == null) {
                        Log2.error("App.onGLSurfaceCreated() called for the second time");
                        return;
                    }
                    if (disposing) {
                        return;
                    }
                    surfaceCreatedTask.done();
                    surfaceCreatedTask = null;
                }
            });
        }
    };
    /**
     * Handles the server load for a launch location. On failure or cancel, the launch falls back
     * to the saved selection, and throws if there is none; on success, the loaded location is
     * selected and used.
     */
    private EventListener locationLoadListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            ServerLocationInfoLoadTask task = (ServerLocationInfoLoadTask) (((TaskEvent) event).getTask());
            LocationManager locationManager = Host.geti().getHostModel().getLocationManager();
            task.onFinishSignal.remove(this);
            if (task.isCancelled() || task.getError() != null) {
                String locationId = locationManager.getSelectedId();
                if (locationId == null) {
                    throw new RuntimeException("onInputLocationInfoLoad.onFinish(), selectedId is null, error=" + task.getError() + ", cancelled=" + task.isCancelled());
                }
                onLocationKnown(locationId);
            }
            else {
                String infoId = task.getInfo().getId();
                locationManager.selectLocation(infoId);
                onLocationKnown(infoId);
            }

        }
    };
    /**
     * Geo detection result; locationInfo may be null, and onFirstLocationKnown accepts null.
     */
    EventListener geoLocationListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            final GeoLocationRequestTask task = (GeoLocationRequestTask) (((TaskEvent) event).getTask());
            Log2.log("onGeoLocationAutoDetectFinish()");
            onFirstLocationKnown(task.locationInfo);
        }
    };
    /**
     * IP detection result handed on as the first location; its info may be null.
     */
    EventListener ipLocationListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            ServerLocationInfoLoadTask task = (ServerLocationInfoLoadTask) (((TaskEvent) event).getTask());
            onFirstLocationKnown(task.getInfo());

        }
    };
    /**
     * Runs finishTutorialLoad only for a successful, uncancelled UI preload while the GL thread
     * exists and disposal has not started.
     */
    private Task2.FinishCallback loadFinishListener = new Task2.FinishCallback() {
        public void onFinish(TaskEvent e) {
            if (isDisposing()) return;
            if (glThreadController == null) return;
            if (e.getTask().isCancelled()) return;
            if (e.getTask().getError() != null) {
                return;
            }
            finishTutorialLoad();
        }
    };

    /**
     * Only location changes marked as affecting home trigger a non-forced resolveCurrentLocation.
     */
    private EventListener homeChangeListener = new EventListener() {
        public void onEvent(Event e) {
            if (disposing) {
                return;
            }
            LocationDelta delta = (LocationDelta) ((ValueEvent) e).value;
            if (delta.home) {
                resolveCurrentLocation(false);
            }
        }
    };

    /**
     * Reapplies the shake setting whenever options change; subscribed in startApp and removed in
     * dispose.
     */
    private EventListener settingsListener = new EventListener() {
        public void onEvent(Event event) {
            applySettings();
        }
    };


    /**
     * Throws unless called on the GL thread; glThreadController must already exist.
     */
    private void assertGlThread() {
        if (Thread.currentThread() != glThreadController.getThread()) throw new RuntimeException("not GL thread");
    }

    public void selectLandscape(String landscapeId, boolean welcome) {
        selectLandscape(landscapeId, welcome, false);
    }

    /**
     * Must run on the GL thread. A null id is ignored, and an id equal to the location's saved
     * landscape is ignored unless force is set. On completion, the stage's actual landscape, or
     * the requested id if it has none, is saved to the location info, and catalog ids are added to
     * the recent landscapes on the main thread.
     */
    public void selectLandscape(String landscapeId, final boolean welcome, final boolean force) {
        assertGlThread();
        if (landscapeId == null) return;

        final YoStage stage = viewHolder.stageView.yoStage;
        final String locationId = model.getLocation().getResolvedId();
        final LocationInfo info = LocationInfoCollection.geti().get(locationId);
        final String currentId = info.getLandscapeId();

        if (CoreUtil.equalsNullSafe(currentId, landscapeId) && !force) {
            return;
        }

        if (landscapeSelectTask != null) landscapeSelectTask.cancel();
        landscapeSelectTask = new YoStageLandscapeSelectTask(stage, landscapeId);
        final String f_landscapeId = landscapeId;
        landscapeSelectTask.onFinishCallback = new Task2.FinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                final YoStageLandscapeSelectTask task = landscapeSelectTask;
                // A null field means the task was already cleared; in dev mode that throws if it
                // happened during disposal.
                if (task == null) {
                    if (Log2.devMode && disposing) throw new RuntimeException("GL call during main thread disposing");
                    return;
                }
                landscapeSelectTask = null;
                if (disposing) return;
                if (task.isCancelled()) return;

                String selectedId = stage.getLandscape().info.getId();
                if (selectedId == null) {
                    selectedId = f_landscapeId;
                }

                if (CoreUtil.equalsNullSafe(currentId, selectedId) && !force) {
                    return;
                }

                // The saved landscape is written and applied, then the location manager is
                // invalidated and applied so the change spreads.
                info.setLandscapeId(selectedId);
                info.apply();
                LocationManager locationManager = model.getLocation().getManager();
                locationManager.invalidate();
                locationManager.apply();
                final String finalSelectedId = selectedId;
                AppContext.geti().mainThreadController.post(new Runnable() {
                    @Override
                    public void run() {
                        if (DefaultLandscapes.isCatalogId(finalSelectedId)) {
                            AppSettings.addRecentLandscape(finalSelectedId);
                        }
                    }
                });
            }
        };
        overlayController.getWaitController().watch(landscapeSelectTask, welcome);
    }

    public boolean isPreloading() {
        return preloading;
    }

    /**
     * Read by onHostReady and createLocationDetectTask, so it must be set before init to affect
     * the launch.
     */
    public void setStartMode(int aLaunchMode) {
        startMode = aLaunchMode;
    }

    public int getStartMode() {
        return startMode;
    }


    /**
     * Created on first request and reused afterwards.
     */
    public ScreenshotManager getScreenshotManager() {
        if (screenshotManager == null) {
            screenshotManager = new ScreenshotManager(this);
        }
        return screenshotManager;
    }

    public DemoController getDemoController() {
        if (demoController == null) {
            demoController = new DemoController(this);
        }
        return demoController;
    }

    public boolean isDisposing() {
        return disposing;
    }

    public HostStageController getStageController() {
        return stageController;
    }

    // The names under which the screens, guides and menus call the members above.

    public YoStage getStage() {
        // Null until afterPreload attaches the YoStage to the stage view.
        return viewHolder.stageView.yoStage;
    }

    public void startLocationTimer() {
        // Restarts pauseTimeout, whose tick switches back to the home location.
        startPauseTimeout();
    }

    public void startPauseTimer() {
        // Restarts autoDetectTimeout, whose tick snaps the local time to now.
        startAutoDetectTimeout();
    }

    /**
     * Whether the preload is done and the app runs.
     */
    public boolean isReady() {
        // True only after afterPreload has cleared both preloading and preloadTask, once the model
        // exists, and before dispose.
        return model != null && !preloading && preloadTask == null && !disposing;
    }

    /**
     * Shows the debug panel over the stage; the panel follows the debug setting.
     */
    @MainThread
    public void showDebugPanel() {
        // Stores the panel setting and applies the main-thread options so their listeners pick it
        // up.
        DebugSettings.setPanelVisible(true);
        Options.getMainThreadInstance().apply();
    }
}
