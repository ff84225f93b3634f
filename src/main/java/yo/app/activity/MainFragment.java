/*
 * Hosts the main weather screen and connects the Android fragment lifecycle to an
 * AppViewController, which owns the rendered stage, its GL-thread queue, the sound context and the
 * overlays. Incoming intents, activity results and permission results can arrive before the stage
 * has started. Until then they are parked in pending fields: pendingInput, pendingIntent,
 * alarmPending, pendingActivityResult and pendingPermissionResult. startApp replays them once
 * appController fires its started signal. Work that touches the stage is posted to
 * appController.glThreadController, while window, dialog and alarm broadcast work stays on the UI
 * thread. The destroyed, paused, appStarted and resultsReady flags decide, at each entry point,
 * whether work runs now, is deferred or is dropped.
 */
package yo.app.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.deskclock.AlarmInitReceiver;
import com.android.deskclock.alarms.AlarmNotifier;
import com.android.deskclock.alarms.AlarmService;
import com.android.deskclock.alarms.AlarmStateManager;
import com.android.deskclock.data.AlarmInstance;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AndroidAppUri;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SupportErrorDialogFragment;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.hockeyapp.android.UpdateManager;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.AppContext;
import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.riseset.GeoPoint;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.util.CoreUtil;
import rs.lib.util.DeviceUtil;
import rs.lib.util.Timer;
import rs.lib.util.UriUtil;

import yo.app.AppController;
import yo.app.PermissionCallback;
import yo.app.R;
import yo.app.alarm.AlarmSound;
import yo.app.alarm.FarmAnimalAlarm;
import yo.app.demo.DemoController;
import yo.app.activity.guide.GuideController;
import yo.app.activity.guide.GuideController2;
import yo.app.activity.guide.LandscapeGuide;
import yo.app.activity.guide.NewLandscapesGuide;
import yo.app.model.ModelHolder;
import yo.app.view.PerformanceOverlay;
import yo.app.view.AppGLSurfaceView;
import yo.app.view.hud2.AlarmScene;
import yo.host.Host;
import yo.host.model.GoogleLocationMonitor;
import yo.host.model.HostModel;
import yo.host.model.StoreConfig;
import yo.host.model.options.AppSettings;
import yo.host.model.options.NotificationSettings;
import yo.host.model.options.Options;
import yo.host.model.options.SkyEraserSettings;
import yo.host.model.options.SoundSettings;
import yo.host.ui.RateDialog;
import yo.host.ui.UninstallDialog;
import yo.host.ui.alarm.RingtonePickerActivity;
import yo.host.ui.options.OptionsPanel;
import yo.host.ui.help.HelpController;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.location.organizer.LocationSearchController;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.weather.WeatherPropertiesActivity;
import yo.lib.landscapes.DefaultLandscapes;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.radar.RadarActivity;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.stage.YoStage;
import yo.lib.stage.YoStageLandscapeSelectTask;
import yo.lib.stage.landscape.LandscapeImportTask;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * Most lifecycle callbacks assume onCreateView got past the startup-error check, because
 * appController is only assigned after that check. Code that must also survive an aborted startup
 * checks viewCreated or appController for null first.
 */
public class MainFragment extends BaseFragment {
	private static final String TAG = "MainFragment";
	/**
	 * Gates the verbose lifecycle and intent logging in this class; it is static, so it applies to
	 * every instance.
	 */
	public static boolean debugEnabled = false;
    public static LandscapeInfo2 americanaLandscape = new LandscapeInfo2("com.yowindow.americana", 356, R.drawable.americana_preview_640);
    /**
	 * Prevents from spamming the google play error dialog
	 */
	private static boolean errorDialogShown = false;
    /**
     * Single slot for an activity result delivered before resultsReady is set. A second early
     * result overwrites the first and logs an error. startApp replays the slot with redraw set to
     * false.
     */
    private PendingActivityResult pendingActivityResult;
    private GoogleApiClient googleApiClient;
    /**
     * Resolved location id of the App Indexing action currently started. updateAppIndex compares
     * against it, so it restarts the action only when the location really changes.
     */
    private String appIndexLocationId;
    /**
     * Action started through AppIndex for appIndexLocationId. It is ended when the location
     * changes and again in onStop, and it is null while nothing is indexed.
     */
    private Action appIndexAction;
    /**
     * Waiting caller of requestLocationPermission, held between requestPermissions and
     * onRequestPermissionsResult with request code 1. While it is non-null, further location
     * requests are refused at once.
     */
    private PermissionCallback locationPermissionCallback;
    /**
     * Waiting caller of requestStoragePermission for request code 2. completeStorageRequest
     * invokes it and then clears it.
     */
    private PermissionCallback storagePermissionCallback;
    private GuideController2 guideController;
    private StartupHandler startupHandler;
    private OverflowMenu overflowMenu;
    private LandscapeSharer landscapeSharer;
    /**
     * Set when a storage retry is asked for while the fragment is paused. onResume consumes it and
     * calls the landscape sharer directly.
     */
    private boolean pendingStorageRetry;
    private RateDialog rateDialog;
    private PerformanceOverlay performanceOverlay;

    /**
     * True only when the fragment is created without saved state. After recreation from saved
     * state the launch intent is not handled a second time.
     */
    private boolean firstCreate;
    private EventListener splashListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            hideSplash();
        }
    };
    /**
     * Fired by appController once the stage has started. It marks the app as started and runs
     * startApp, which replays everything deferred until now.
     */
    private EventListener appStartListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            appStarted = true;
            startApp();
        }
    };
    /**
     * Launch parameters (date, time, location id, query) parsed from the latest onNewIntent. They
     * wait here until the app has started and is not paused, and a newer intent replaces older
     * unapplied parameters.
     */
    private IntentParams pendingInput;
    /**
     * Alarm or new-landscapes intent that arrived before startup. startApp inspects it to replay
     * the alarm or to open the new-landscapes guide.
     */
    private Intent pendingIntent;
    /**
     * Counts onCreateView calls on this instance only; any value above 1 is logged as an error.
     */
    private int createCount = 0;
    private EventListener emptyListener = new EventListener() {
        @Override
        public void onEvent(Event event) {

        }
    };
    /**
     * Forwards each render signal from MainActivity to appController.onRender. It is added in
     * onCreateView and removed in onDestroy.
     */
    private EventListener glReadyListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            appController.onRender();
        }
    };

    @Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// savedInstanceState is null only on a fresh creation; this decides whether onCreateView
		// handles the launch intent.
		firstCreate = savedInstanceState == null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (debugEnabled) {
			Log2.log(TAG + ".onCreate(), action=" + getActivity().getIntent().getAction());
		}
		fragmentView = inflater.inflate(R.layout.mobile_root_fragment, container, false);
        Constants2.ready = false;
		Intent intent = getActivity().getIntent();

		// The client carries only the App Indexing API. It is connected in onStart and
		// disconnected in onStop, and updateAppIndex and endAppIndex use it in between.
		googleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(AppIndex.API).build();
        // Removes the window's own background drawable, so the inflated layout alone decides what
        // is drawn.
        getActivity().getWindow().setBackgroundDrawable(null);

		sendStartupAnalytics();
		// A pending NaN test error aborts setup. The error dialog's OK button finishes the
		// activity, and returning null leaves appController unset and viewCreated false.
		// onDestroy, onPause and onResume check for that state.
		if (Host.getInstance().nanTestError != null) {
			showStartupError(Host.getInstance().nanTestError);
			return null;
		}
		createCount++;
		if (createCount > 1) {
			Log2.error("MainFragment.onCreate() called more than 1 time, count=" + createCount);
		}
		// Beta store builds register the update manager with the license key.
		if (StoreConfig.store == HostModel.Store.BETA && !"beta".equals("development")) {
			checkForBetaUpdates();
		}

		// These helpers all receive this fragment and must exist before handleIntent, startApp or
		// any result handler runs. onDestroy releases each of them.
		guideController = new GuideController2(this);
		locationSearchController = new LocationSearchController(this);
		helpController = new HelpController(this);
		startupHandler = new StartupHandler(this);
		overflowMenu = new OverflowMenu(this);
        landscapeSharer = new LandscapeSharer(this);
        rateDialog = new RateDialog(this);

		rootLayout = (RelativeLayout) fragmentView.findViewById(R.id.main_content);
		if (Log2.debug) {
		}


        IntentParams intentParams = new IntentParams();
        intentParams.parse(intent);
        LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
        // The geo-location monitor may be absent. When present, its connection failures go to
        // googlePlayErrorHandler, and onDestroy clears this hook again.
        GoogleLocationMonitor geoLocationMonitor = (GoogleLocationMonitor) locationManager.getGeoLocationMonitor(); 
        if (geoLocationMonitor != null) {
	        geoLocationMonitor.setConnectionFailureListener(googlePlayErrorHandler);
        }
		// An explicit location id in the intent always wins. Otherwise the selection resets to
		// home when the UI was destroyed more than 120000 ms ago. For example, a destroy 3 minutes
		// ago gives 180000 ms and resets to home, while 90 seconds gives 90000 ms and keeps the
		// last selection.
		if (intentParams.locationId != null) {
			locationManager.selectLocation(intentParams.locationId);
			locationManager.apply();
		} else {
			Date lastDestroy = AppSettings.getAppDestroyTimestamp();
			if (lastDestroy != null) {
				//if app's UI was closed for 2 minutes, we need to reset location to HOME
				if (new Date().getTime() - lastDestroy.getTime() > 2 * 60 * 1000) {
					locationManager.selectLocation(Location.ID_HOME, true);
					locationManager.apply();
				}
			}
		}

		// handleIntent runs before appController exists. Here appStarted is still false, so alarm
		// and new-landscapes intents are parked and not touched.
		if (firstCreate) {
			handleIntent(intent);
		}
		// launchParams must be set before createStageView and init, so the stage is built with the
		// intent's parameters.
		appController = new AppViewController(this);
		appController.launchParams = intentParams;

		appController.createStageView();


        ((MainActivity)appController.getFragment().getActivity()).renderSignal.add(glReadyListener);

		// Builds a filter for screen on and off actions.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);

		// Applies the sound volume before the stage starts. Hardware volume keys are bound to the
		// music stream, which the scene sound uses.
		updateVolume();
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The idle timer has a 5000 ms interval, and each tick reapplies the system UI flags
		// through uiRefreshListener. startApp starts it, and every touch restarts it through
		// viewReadyListener, so hidden bars are hidden again about 5 s after the last touch.
		idleTimer = new Timer(5000, 1);
		idleTimer.tickDispatcher.add(uiRefreshListener);
		
		viewCreated = true;

		// The persistent launch count grows by one per view creation. The Firebase event fires
		// only on the exact transition to 30, so it is logged once.
		long count = AppSettings.getLaunchCount();
		count++;
		AppSettings.setLaunchCount(count);
		if (count == 30) {
			FirebaseAnalytics analytics = AppContext.getInstance().firebaseAnalytics;
			analytics.logEvent("launched_30_times", new Bundle());
		}

		refreshUi();
		Options.getInstance().onChange.add(settingsChangedListener);

        // These listeners are added before init, so a signal emitted during init is not missed.
        appController.landscapeReadySignal.add(splashListener);
        appController.welcomeSignal.add(emptyListener);
        appController.startedSignal.add(appStartListener);
        appController.init(rootLayout);

        // The system screen-off timeout, in milliseconds, sizes the screen-on period after an
        // alarm is dismissed. When the setting is missing (read as -1), 60000 ms is used.
        screenOffTimeout =  Settings.System.getLong(getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
        if (screenOffTimeout == -1)
        {
            screenOffTimeout = TimeUnit.MINUTES.toMillis(1);
        }

		return fragmentView;
	}

    /**
     * Any options change reapplies volume and system UI flags. It is added in onCreateView and
     * removed in onDestroy.
     */
    private EventListener settingsChangedListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            refreshUi();
        }
    };

    /**
     * Location manager changes refresh the App Indexing action, but only between onStart and
     * onStop.
     */
    private EventListener visibilityListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (started) {
                updateAppIndex();
            }
        }
    };

    /**
     * Created lazily by keepScreenOn. releaseScreenOn releases it and sets it back to null once it
     * has been released.
     */
    private PowerManager.WakeLock wakeLock;

	@Override
	public void onDestroy() {
		// Set first so that runnables already posted to the GL or UI thread see it and return
		// early.
		destroyed = true;
		if (debugEnabled) {
			Log2.log(TAG + ".onDestroy()");
		}

		// These removals run even when the view was never created, provided appController
		// exists; appController is only assigned after the startup error check in
		// onCreateView.
		if (appController != null) {
			appController.landscapeReadySignal.remove(splashListener);
			appController.startedSignal.remove(emptyListener);
			appController.startedSignal.remove(appStartListener);
		}

		rootLayout = null;

		// Everything below was set up only after a successful onCreateView, so it is skipped when
		// startup was aborted.
		if (viewCreated) {
			LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
			GoogleLocationMonitor geoLocationMonitor = (GoogleLocationMonitor) locationManager.getGeoLocationMonitor();
			// As in onCreateView, the geo-location monitor may be absent.
			if (geoLocationMonitor != null) {
				geoLocationMonitor.setConnectionFailureListener(null);
			}

			Options.getInstance().onChange.remove(settingsChangedListener);

			// Only an alarm still ringing through the in-app sound needs stopping here.
			if (alarmInstance != null && alarmSound != null && alarmRinging) {
                alarmSound.stop();
                alarmSound = null;
			}

			// Recorded here and read by the next onCreateView for its two-minute reset rule.
			AppSettings.setAppDestroyTimestamp(new Date());

			if (helpController != null) {
				helpController.detach();
			}

			startupHandler.dispose();
			startupHandler = null;
			if (guideController != null) {
				guideController.cancelGuide();
				guideController = null;
			}

			if (optionsPanel != null) {
			    optionsPanel.dispose();
				optionsPanel = null;
			}

			idleTimer.tickDispatcher.remove(uiRefreshListener);
			idleTimer = null;

			locationSearchController.dispose();
			overflowMenu.release();
			overflowMenu = null;

            landscapeSharer.onStop();
            landscapeSharer = null;

            rateDialog.onShow();
            rateDialog = null;

            if (performanceOverlay != null) {
                performanceOverlay.stop();
                performanceOverlay = null;
			}

			// The touch listener and the GL view are detached before appController.dispose, which
			// invalidates the view holder.
			AppGLSurfaceView stageRenderer = appController.getViewHolder().glView;

            stageRenderer.touchEvents.remove(viewReadyListener);
			RelativeLayout contentLayout = (RelativeLayout) fragmentView.findViewById(R.id.main_content);

			contentLayout.removeView(stageRenderer);

			// Location listeners exist only after startLocationTracking has run.
			// currentLocationInfo keeps the last info even after unsubscribing.
			if (locationListening) {
				Location location = appController.getModel().getLocation();
				currentLocationInfo = location.getInfo();
				location.onChange.remove(locationChangeListener);
				appController.getViewHolder().stageView.getHeaderPanel().getLocationController().pressed.remove(firstLaunchListener);
			}

            ((MainActivity)appController.getFragment().getActivity()).renderSignal.remove(glReadyListener);
            appController.dispose();
            appController = null;

			fragmentView = null;
		}
		// super.onDestroy is called whether or not the view was created.
		super.onDestroy();
	} //onDestroy

	@Override
	public void onNewIntent(Intent intent) {
		if (debugEnabled) {
			Log2.log(TAG + ".onNewIntent(), action=" + intent.getAction());
		}
		// Replacing the activity intent lets startApp read the latest intent, for its notification
		// check, through getActivity().getIntent().
		getActivity().setIntent(intent);

		// Any earlier input not yet applied is overwritten, so only the newest launch parameters
		// take effect.
		IntentParams params = new IntentParams();
		params.parse(intent);
        pendingInput = params;

		handleIntent(intent);

		// When the app has not started, startApp applies pendingInput and checks the intent for
		// the notification origin instead.
		if (appStarted) {
            applyPendingInput();

            if ("android.intent.action.MAIN".equalsIgnoreCase(intent.getAction()) && CoreUtil.equalsNullSafe(intent.getStringExtra("origin"), "firebase-notification")) {
                startupHandler.handleNotificationIntent(intent);
            }
        }
	}

	/**
	 * method called during window creation on create and on new intent received
	 */
	private void handleIntent(Intent intent) {
        // A null intent only reschedules alarms.
        if (debugEnabled) Log2.log(TAG + ".handleIntent(), intent: " + intent);
		if (intent == null) {
            AlarmInitReceiver.scheduleAlarms(getActivity());
			return;
		}
		// An alarm trigger wakes and unlocks the screen first, whether or not the scene is ready.
		if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(intent.getAction())) {
			Log2.log("ACTION_ALARM_TRIGGERED, myAppStarted=" + appStarted);

			keepScreenOn();

			// An alarm that fires before the scene is ready is parked. startApp replays it through
			// handleAlarmIntent with the saved intent once the alarm scene exists.
			if (!appStarted) {
				alarmPending = true;
                pendingIntent = intent;
			} else {
                handleAlarmIntent(intent);
			}
		} else {
            // Every non-alarm intent reschedules alarms before it is routed further.
            AlarmInitReceiver.scheduleAlarms(getActivity());
			String action = intent.getAction();
			String uri = intent.getDataString();
	        // This branch returns early, so new-landscapes intents never reach the referrer
	        // tracking below.
	        if ("yo.app.activity.ACTION_NEW_LANDSCAPES".equals(action)) {
                if (!appStarted) {
                    pendingIntent = intent;
                } else {
	                showNewLandscapes();
                }
                return;
            } else if (Intent.ACTION_VIEW.equals(action) && uri != null) {
	        	String type = intent.getType();
	        	Uri uri1 = intent.getData();
	        	if (UriUtil.isImageMimeType(type) || UriUtil.isImageUri(uri1)) {
					startSkyEraser(uri1);
	        		return;
	        	}
	        }

	        // Shared images arrive as the EXTRA_STREAM extra, not as the intent data.
	        if (Intent.ACTION_SEND.equals(action) && UriUtil.isImageMimeType(intent.getType())) {
		        Uri uri1 = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				startSkyEraser(uri1);
				return;
	        }

			// Only two referrer kinds produce an event: http or https referrers count as "web",
			// and an android-app URI from the search app's package counts as "Google app". Other
			// referrers send nothing.
			Uri referrerUri = getReferrerUri(intent);
			if (referrerUri != null) {
				Tracker tracker = Host.getInstance().getTracker();
				if (referrerUri.getScheme().equals("http") || referrerUri.getScheme().equals("https")) {
					tracker.send(new HitBuilders.EventBuilder().setCategory("External links").setAction("web").build());
				} else if (referrerUri.getScheme().equals("android-app")) {
					AndroidAppUri androidAppUri = AndroidAppUri.newAndroidAppUri(referrerUri);
					String packageName = androidAppUri.getPackageName();
					if ("com.google.android.googlequicksearchbox".equals(packageName)) {
						tracker.send(new HitBuilders.EventBuilder().setCategory("External links").setAction("Google app").build());
					} else if ("com.google.appcrawler".equals(packageName)) {
					}
				}
			}
		}
	}

	private void startSkyEraser(Uri uri) {
		// The current sky eraser settings travel as a bundle. handleSkyEraserResult reads them
		// back under the same extra key.
		Bundle params = new SkyEraserSettings().toBundle();

		Intent intent = new Intent(getActivity(), SkyEraserActivity.class);
		intent.setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
		intent.setData(uri);
		if (params != null) {
			intent.putExtra("extra_params", params);
		}
		intent.putExtra("param_remove_source", false);
		// Request code 8 routes the result to handleSkyEraserResult.
		startActivityForResult(intent, 8);
	}

	/**
	 * Opens location search with request code 14, handled by handleOrganizerResult. Nothing is
	 * started when the location server URL is unknown, and, unlike openHomeLocationSearch, it does
	 * not call beginExternalActivity.
	 */
	public void openLocationSearch(String query) {
		Intent intent = new Intent(getActivity(), LocationSearchActivity.class);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, query);
		String serverUrl = YoServer.geti().locationServerUrl;
		if (serverUrl == null) {
			Log2.warning("locationServerUrl is null, skipped");
			return;
		}
		intent.putExtra("extraServerUrl", serverUrl);
		String language = RsLocale.normalizeLocale(RsLocale.getCurrentLocale());
		intent.putExtra("extraLanguage", language);

		startActivityForResult(intent, 14);
	}
	
	/**
	 * Request code 9 is shared with openLocationProperties; both results go to
	 * handleLocationPropertiesResult.
	 */
	public void openLocationPropertiesWith(Bundle bundle) {
		Intent intent = new Intent(getActivity(), LocationPropertiesActivity.class);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(bundle);

		beginExternalActivity();
		startActivityForResult(intent, 9);
	}

	/**
	 * Called once appController reports the landscape is ready. The splash view is hidden before
	 * the window flags are settled.
	 */
	private void hideSplash() {
		View view = fragmentView.findViewById(R.id.splash_view);
        view.setVisibility(View.GONE);

        // FLAG_FULLSCREEN is cleared when the status bar should stay visible and either the API
        // level is at least 19 or immersive mode is off. Otherwise it is set. updateSystemUi then
        // applies the view-level flags.
        if (AppSettings.isStatusBarShown() && (Build.VERSION.SDK_INT >= 19 || !AppSettings.isImmersiveMode())) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        updateSystemUi();
	}


	@MainThread
	public void startApp() {
		// A late started signal after onDestroy does nothing.
		if (destroyed)
			return;
		overflowMenu.attach();

		performanceOverlay = new PerformanceOverlay(this);
		performanceOverlay.start();

		appStarted = true;
		// From now on, activity results and storage permission results are handled at once instead
		// of being parked.
		resultsReady = true;
		idleTimer.start();

		// -2 means no parked storage result. Otherwise the parked value is a PackageManager grant
		// result, where 0 is PERMISSION_GRANTED.
		if (pendingPermissionResult != -2) {
			completeStorageRequest(pendingPermissionResult == 0);
		}

        // Each touch on the GL view restarts the idle timer and records lastTickTime.
        appController.getViewHolder().glView.touchEvents.add(viewReadyListener);

		Intent intent = getActivity().getIntent();
		// A MAIN intent whose "origin" extra is "firebase-notification" came from a push
		// notification.
		boolean fireBaseNotification = "android.intent.action.MAIN".equalsIgnoreCase(intent.getAction()) && CoreUtil.equalsNullSafe(intent.getStringExtra("origin"), "firebase-notification");

        // When paused, the input waits and onResume applies it instead.
        if (this.pendingInput != null && !paused) {
          	applyPendingInput();
        }

		// The startup screen is chosen in this order: new-landscapes guide, then notification
		// handling, then the next regular guide.
		if (pendingIntent != null && "yo.app.activity.ACTION_NEW_LANDSCAPES".equals(pendingIntent.getAction())) {
			showNewLandscapes();
		} else {
			if (fireBaseNotification) {
				startupHandler.handleNotificationIntent(intent);
			} else {
				guideController.startNextGuide();
			}
		}

		if (pendingActivityResult != null) {
			handleActivityResult(pendingActivityResult.getRequestCode(), pendingActivityResult.getResultCode(), pendingActivityResult.getData(), false);
		}

		// Location tracking is set up on the GL thread, where the model and stage view are used.
		appController.glThreadController.post(new Runnable() {
            @Override
            public void run() {
                startLocationTracking();
            }
        });

		// A parked alarm takes priority over the uninstall prompt. The prompt is shown when the
		// unlimited edition finds the free package installed, or the free edition finds the paid
		// package installed.
		if (alarmPending) {
            handleAlarmIntent(pendingIntent);
		} else if (!Log2.testMode) {
			if ((HostModel.edition == HostModel.Edition.UNLIMITED)
					&& DeviceUtil.isPackageInstalled(getActivity(), "yo.app.free")
					|| (HostModel.edition == HostModel.Edition.FREE)
					&& DeviceUtil.isPackageInstalled(getActivity(), "yo.app")) {
				UninstallDialog.showUninstallDialog(getActivity());
			}
		}

	} // startApp

    /**
     * Runs on the GL thread. The listeners it adds are removed in onDestroy, which checks
     * locationListening.
     */
    private void startLocationTracking() {
        if (destroyed) return;
        locationListening = true;
        Location location = appController.getModel().getLocation();
        currentLocationInfo = appController.getModel().getLocation().getInfo();
        location.onChange.add(locationChangeListener);
        appController.getViewHolder().stageView.getHeaderPanel().getLocationController().pressed.add(firstLaunchListener);
        // When the overlay becomes ready and autoStartScene is set, the demo sequence starts
        // unless it is already running.
        appController.getOverlayController().setReadyCallback(new Runnable() {
            @Override
            public void run() {
                if (!Log2.autoStartScene) return;
                DemoController demoController  = appController.getDemoController();
                if (!demoController.isStarted()) {
                    demoController.startSequence();
                }
            }
        });
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The started flag lets visibilityListener update the app index.
		started = true;
		if (debugEnabled) {
			Log2.log(TAG + ".onStart()");
		}
		appController.onStart();
    	// The client is connected before updateAppIndex starts an action with it.
    	googleApiClient.connect();

		LocationManager manager = Host.getInstance().getHostModel().getLocationManager();
		manager.onChange.add(visibilityListener);
		updateAppIndex();
	}

	@Override
	public void onStop() {
		if (debugEnabled) {
			Log2.log(TAG + ".onStop()");
		}
        appController.onStop();
		
		LocationManager manager = Host.getInstance().getHostModel().getLocationManager();
		// The order here mirrors onStart: stop listening, end the index action, then disconnect
		// the client it used.
		manager.onChange.remove(visibilityListener);

		if (appIndexAction != null) {
			endAppIndex();
		}
    	googleApiClient.disconnect();
		
		// A pending screen-off check after an alarm dismissal is dropped when the activity stops.
		cancelSnoozeTimer();

		super.onStop();
	}

	@Override
	public void onPause() {
		if (debugEnabled) {
			Log2.log(TAG + ".onPause()");
		}
		super.onPause();
		// After an aborted or finished startup there is nothing to pause.
		if (!viewCreated || destroyed)
			// activity could be already destroyed in this point
			return;

		resumed = false;
		net.hockeyapp.android.Tracking.stopUsage(getActivity());
		updateVolume();
		paused = true;
		appController.pause();


		// Screen and alarm handling is skipped while the stage is still preloading.
		if (!appController.isPreloading()) {
            releaseScreenOn();

            // Leaving the screen while an alarm rings snoozes it. The alarm prompt is reset on the
            // GL thread.
            if (alarmInstance != null) {
                snoozeAlarm();
                appController.glThreadController.post(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed)
                            return;
                        AlarmScene stageAlarmRenderer = appController.getViewHolder().stageView.getAlarmPrompt();
                        if (stageAlarmRenderer.isShowing()) {
                            stageAlarmRenderer.reset();
                        }
                    }
                });
        }

            // A pause caused by an activity this fragment opened itself only uses up one
            // beginExternalActivity count. For example, openSettings raises the count to 1, the
            // following pause lowers it to 0 without starting timers, and a later pause at 0 runs
            // pauseApplication.
            if (externalActivityCount == 0) {
                pauseApplication();
            } else {
                externalActivityCount--;
            }
            flushHttpCache();
		}
	} //onPause

	/**
	 * Starts the controller's location and pause timers, which run only while the app is away from
	 * the screen.
	 */
	private void pauseApplication() {
		if (debugEnabled) {
			Log2.log("onApplicationPause()");
		}
		appController.startLocationTimer();
		appController.startPauseTimer();
	}

	@Override
	public void onResume() {
		if (debugEnabled) {
			Log2.log(TAG + ".onResume()");
		}
		super.onResume();
		// After an aborted or finished startup there is nothing to resume.
		if (!viewCreated || destroyed)
			// activity could be already destroyed in this point
			return;
		net.hockeyapp.android.Tracking.startUsage(getActivity());

		// Crash reporting is registered only in debug-flag builds.
		if (StoreConfig.debugFlag) {
			registerCrashReporting();
		}

		// paused starts false, so the first resume after creation stops here. Only a resume after
		// a real onPause restarts the controller.
		if (!paused)
			return;
		
		paused = false;
		appController.resume();
		
        updateVolume();
		
		// Input that arrived while paused is applied now that the scene is visible.
		if (appStarted && pendingInput != null) {
				applyPendingInput();
			}

		// A storage retry requested while paused resumes straight into sharing.
		if (pendingStorageRetry) {
			pendingStorageRetry = false;
            getLandscapeSharer().share();
        }

		updateSystemUi();
	}

	private void refreshUi() {
		updateVolume();
		updateSystemUi();
	}

	/**
	 * The window flags let the alarm show over the lock screen and turn the display on. The wake
	 * lock is created once and acquired only if it is not already held, so repeated alarm intents
	 * do not stack acquisitions.
	 */
	private void keepScreenOn()
	{
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

		Context appContext = getActivity().getApplicationContext();
		PowerManager powerManager = (PowerManager)appContext.getSystemService(Context.POWER_SERVICE);
		if (wakeLock == null) {
			Log2.log("acquireWakeLock(): creating wake lock ...");
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getActivity().getClass().getSimpleName());
        }
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	
	/**
	 * Clears every window flag set by keepScreenOn and releases the wake lock if it is held.
	 */
	private void releaseScreenOn()
	{
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
				wakeLock = null;
			}
		}
	}

	/**
	 * Callers check that pendingInput is non-null; a null value is a programming error. The fields
	 * are copied and pendingInput cleared before posting, so input that arrives before the
	 * runnable runs is kept for a later call.
	 */
	private void applyPendingInput() {
		if (pendingInput == null) {
			throw new RuntimeException("myPendingInput is null");
		}
		final Date date = pendingInput.date;
		final Date time = pendingInput.time;
		final String locationId = pendingInput.locationId;
		final String query = pendingInput.query;
		pendingInput = null;
		appController.glThreadController.post(new Runnable() {
			@Override
			public void run() {
				if (destroyed)
					return;
				Moment moment = appController.getModel().getMomentModel().moment;
				// Precedence is date, then time; with neither, the scene returns to live time. For
				// example, an intent with only a time sets the local time of the current day.
				if (date != null) {
					moment.setLocalDay(date);
				} else if (time != null) {
					moment.setLocalTime(time);
				} else {
					moment.setLive();
				}
				moment.notifyChanged();

				// A location id switches only when it differs from the resolved current location.
				// A query is either a content URI to import as a landscape, or a landscape id to
				// select as a preview.
				if (locationId != null) {
					if (!CoreUtil.equalsNullSafe(appController.getModel().getLocation().getResolvedId(), locationId)) {
						appController.atomicSelectLocation(locationId, true);
					}
				} else if (query != null) {
                    Uri uri = Uri.parse(query);
                    if ("content".equals(uri.getScheme())) {
                        importLandscape(uri, true);
                    } else {
	                    YoStage stage = appController.getViewHolder().stageView.yoStage;
	                    final YoStageLandscapeSelectTask select = new YoStageLandscapeSelectTask(stage, query);
	                    select.preview = true;
	                    appController.getOverlayController().getWaitController().watch(select, true);
                    }
				}
			}
		});
	}

    /**
     * Imports a landscape from a content URI and selects it when done. The finish listener is
     * added before watch, so a fast finish is not missed.
     */
    private void importLandscape(Uri uri, final boolean replace) {
        final YoStage stage = appController.getViewHolder().stageView.yoStage;
        final LandscapeImportTask importTask = new LandscapeImportTask(uri);
        importTask.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                LandscapeImportTask task = importTask;
                // Failed imports are only logged, and cancelled imports are ignored. Success
                // selects the imported landscape by its result URI.
                if (task.getError() != null) {
                    Log2.error("landscape import error");
                } else if (!task.isCancelled()) {
                    Uri importedUri = task.getResultUri();
                    YoStageLandscapeSelectTask select = new YoStageLandscapeSelectTask(stage, importedUri.toString());
                    select.preview = true;
                    appController.getOverlayController().getWaitController().watch(select, replace);
                }
            }
        });

        appController.getOverlayController().getWaitController().watch(importTask, replace);
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (debugEnabled) {
			Log2.log("onWindowFocusChanged(), hasFocus=" + hasFocus);
		}
		// Records the focus state and reapplies the volume.
		hasWindowFocus = hasFocus;
		updateVolume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Before startApp, the result goes into the single pending slot.
		if (resultsReady) {
			handleActivityResult(requestCode, resultCode, data, true);
		} else {
			if (pendingActivityResult != null) {
				Log2.error("onActivityResult(), myPendingActivityResult is not null, overwritten");
			}
			pendingActivityResult = new PendingActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Results from settings that arrived before this point were parked in pendingRequestCode (-1
	 * means none). A stored Play services error is shown here once.
	 */
	@Override
	public void onResumeReady()
	{
		resumed = true;
		if (pendingRequestCode != -1)
		{
			handleDeferredResult(pendingRequestCode);
			pendingRequestCode = -1;
		}
		googlePlayErrorHandler.showErrorOnce();
    }
	
	/**
	 * Dispatches a result by request code. 1 is the stub, 2 home search, 3 landscape organizer, 4
	 * settings, 7 live wallpaper picker, 8 sky eraser, 9 location properties, 10 radar, 11
	 * landscape sharer, 12 weather properties, 13 speech and 14 location search. Any other code
	 * does nothing. redraw is false when replaying a parked result from startApp.
	 */
	private void handleActivityResult(int requestCode, int resultCode, Intent data, boolean redraw) {
		Log2.log(String.format("handleActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode));
		// After disposal the GL thread controller may be gone, so the result is dropped.
		if (appController.glThreadController == null) {
			Log2.error("glThreadController is null, skipped");
			return;
		}
		switch (requestCode) {
			case 1:
				onStubResult(resultCode, data);
				if (redraw) {
					redrawAfterResult();
				}
                checkStartupErrors();
				break;

			case 2:
				handleHomeSearchResult(resultCode, data);
				if (redraw) {
					redrawAfterResult();
				}
				checkStartupErrors();
				break;

			case 3:
				handleLandscapeOrganizerResult(resultCode, data);
				if (redraw) {
					redrawAfterResult();
				}
				checkStartupErrors();
				break;

			case 4:
				handleSettingsResult(resultCode, data);
				if (redraw) {
					redrawAfterResult();
				}
				checkStartupErrors();
				break;

			case 7:
                Log2.log("onLiveWallpaperPickerFinish(), resultCode=" + resultCode);
				break;

			// Rendering resumes before the sky eraser result posts its landscape selection.
			case 8:
				if (redraw) {
					redrawAfterResult();
				}
				handleSkyEraserResult(resultCode, data);
				break;

			case 9:
				handleLocationPropertiesResult(data);
				if (redraw) {
					redrawAfterResult();
				}
				break;

			case 10:
				if (redraw) {
					redrawAfterResult();
				}
				break;

			case 11:
				if (redraw) {
					redrawAfterResult();
				}
                landscapeSharer.onResume();
				break;

			case 12:
				handleWeatherPropertiesResult(resultCode, data);
				if (redraw) {
					redrawAfterResult();
				}
				checkStartupErrors();
				break;
			case 13:
				handleSpeechResult(resultCode, data);
				if (redraw) {
					redrawAfterResult();
				}
				checkStartupErrors();
				break;
			case 14:
				handleOrganizerResult(resultCode, data);
				if (redraw) {
					redrawAfterResult();
				}
				checkStartupErrors();
				break;
		}
	}

	/**
	 * Takes the first recognition candidate as the search text. A cancel, or an empty list,
	 * changes nothing.
	 */
	private void handleSpeechResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (results == null || results.isEmpty()) return;
			String text = results.get(0);
			locationSearchController.setSearchText(text);
		}
	}

	/**
	 * Rethrows a stored host init error (wrapped) or a stored date error, so it surfaces on the UI
	 * thread after returning from another screen.
	 */
	private void checkStartupErrors() {
		if (Host.getInstance().initError != null) {
			throw new RuntimeException(Host.getInstance().initError);
		}
		if (DateUtils.pendingError != null) {
			throw DateUtils.pendingError;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int resultLength = grantResults.length;
		// An interrupted request delivers empty arrays and is ignored.
		if (resultLength == 0) {
			return;
		}
		switch (requestCode) {
			case 1: {
				// The callback is cleared before it is invoked, so it can start a new location
				// request itself.
				PermissionCallback callback = locationPermissionCallback;
				if (callback != null) {
					locationPermissionCallback = null;
					callback.onPermissionResult(grantResults[0] == PackageManager.PERMISSION_GRANTED);
				}
				break;
			}
			case 2: {
				// The raw grant value is parked before startup; startApp compares it with 0
				// (PERMISSION_GRANTED).
				boolean permitted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (resultsReady) {
					completeStorageRequest(permitted);
				} else {
					pendingPermissionResult = grantResults[0];
				}
				break;
			}
		}
	}

	/**
	 * Helper and panel modes consume Back by closing their GL-thread tools. Otherwise the location
	 * search decides, and false lets the activity handle Back.
	 */
	@Override
	public boolean handleBackPressed() {
		boolean handled = true;
		if (Log2.helperMode) {
			appController.glThreadController.post(new Runnable() {
				@Override
				public void run() {
					appController.getScreenshotManager().close();
				}
			});
		} else if (Log2.panelMode) {
			appController.glThreadController.post(new Runnable() {
				@Override
				public void run() {
					appController.getDemoController().close();
				}
			});
		} else if (!locationSearchController.handleBack()) {
			handled = false;
		}
		return handled;
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void requestLocationPermission(PermissionCallback handler) {
		// Only one location request may be outstanding; a second caller gets false at once.
		if (this.locationPermissionCallback != null) {
			Log2.warning("atomicRequestLocationPermission() is already running, skipped");
			handler.onPermissionResult(false);
			return;
		}
		if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			handler.onPermissionResult(true);
			return;
		}
		this.locationPermissionCallback = handler;
		requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
	}
	
	/**
	 * Until onResumeReady has run, the settings result code waits in pendingRequestCode. For
	 * example, a result of 5 arriving early sends the detailed report on resume.
	 */
	private void handleSettingsResult(int resultCode, Intent data) {
		appController.getOverlayController().update();
		if (!resumed) {
			pendingRequestCode = resultCode;
		} else {
			handleDeferredResult(resultCode);
		}
	}

	/**
	 * The settings result code selects the action: 1 opens the store page, 5 sends the detailed
	 * report, and 6 opens dream settings when some activity resolves that intent.
	 */
	private void handleDeferredResult(int resultCode) {
		switch (resultCode) {
	        case 1:
	        	appController.openStorePage();
	        	break;
			case 5:
				sendDetailedReport();
				break;
	        case 6:
	                Intent intent = new Intent("android.settings.DREAM_SETTINGS");
	                if (DeviceUtil.isIntentResolvable(getActivity(), intent)) {
	                openDreamSettings();
	                }
	                break;
		}
	}

	private void redrawAfterResult() {
		resumeRendering();
	}

	/**
	 * Flushes the installed HTTP response cache, if any.
	 */
	private void flushHttpCache() {
		try {
			Method getInstalled = Class.forName("android.net.http.HttpResponseCache").getMethod("getInstalled");
			Object installed = getInstalled.invoke(null);
			if (installed != null) {
				Method flush = Class.forName("android.net.http.HttpResponseCache").getMethod("flush");
				flush.invoke(installed);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the startup error message; OK finishes the activity.
	 */
	private void showStartupError(Exception e) {
		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		ad.setMessage(e.getMessage() + "\nProbably your Android software was modified");
		ad.setTitle("YoWindow cannot be launched");
		ad.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity().finish();
			}
		});
		ad.create().show();
	}

	/**
	 * API level given to the TargetApi annotation on openDreamSettings.
	 */
	private static final int MIN_VERSION_DREAM = 18;
	
	@TargetApi(MIN_VERSION_DREAM)
	private void openDreamSettings() {
	    // When no activity handles dream settings, a translated error toast is shown.
	    try {
			Intent intent = new Intent("android.settings.DREAM_SETTINGS");
			DeviceUtil.isIntentResolvable(getActivity(), intent);
	        startActivity(intent);
	    } catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), RsLocale.translate("Error"), Toast.LENGTH_SHORT).show();
	    }
	}

	private void checkForBetaUpdates() {
		// Registers the update manager under the license key.
		UpdateManager.register(getActivity(), HostModel.getLicenseKey());
	}

	private void registerCrashReporting() {
		// Registers crash reporting under the same license key.
		net.hockeyapp.android.CrashManager.register(getActivity(), HostModel.getLicenseKey());
	}
	
	/**
	 * Call before starting an activity of this app. The count lets the next onPause skip
	 * pauseApplication, and beforeNativeUiOpen tells the controller the stage is being covered.
	 */
	public void beginExternalActivity()
	{
		externalActivityCount++;
		appController.beforeNativeUiOpen();
	}

	/**
	 * Counterpart to beginExternalActivity, called when a result comes back. It throws if the GL
	 * thread controller is gone.
	 */
	public void resumeRendering() {
		if (appController.glThreadController == null) {
			throw new RuntimeException("glThreadController is null");
		}
		appController.afterNativeUiOpen();
	}

	public LocationInfo getCurrentLocationInfo() {
		return currentLocationInfo;
	}

    /**
     * System screen-off timeout in milliseconds, read in onCreateView.
     */
    private long screenOffTimeout;
    /**
     * One-shot timer that decides when to drop the screen-on state after an alarm is dismissed.
     */
    private Timer snoozeTimer;

	private void handleAlarmIntent(Intent intent) {
		// Without an "_id" extra there is no alarm instance to load, so nothing rings.
		if (!intent.hasExtra("_id")) {
			Log2.log("handleAlarmIntent(), alarm intent has NO alarm instance id!!!");
			return;
		}
		long alarmInstanceId = intent.getLongExtra("_id", -1);
		ContentResolver contentResolver = getActivity().getContentResolver();
		Log2.log("handleAlarmIntentAfterAppStart(), myAlarmInstance=" + alarmInstance + ", alarmInstanceId=" + alarmInstanceId);
		// Loads the instance through the content resolver. When it is not found, no sound or
		// prompt appears.
		alarmInstance = AlarmInstance.getInstance(contentResolver, alarmInstanceId);
		if (alarmInstance != null) {
			getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onAlarmRing(alarmInstance);
                }
            });
			
			// The prompt result listener is added before show, so a result is always seen. It is
			// removed again when the result arrives.
			appController.glThreadController.post(new Runnable() {
                @Override
                public void run() {
					if (destroyed)
						return;
                    AlarmScene stageAlarmRenderer = appController.getViewHolder().stageView.getAlarmPrompt();
                    stageAlarmRenderer.resultEvent.add(alarmDismissListener);
                    stageAlarmRenderer.show();
                }
            });
		}
	}

    private AlarmSound alarmSound;
    /**
     * Dismissing stops the sound and broadcasts the dismissed state. When the screen was woken, it
     * stays on for the normal screen-off timeout and is not dropped at once.
     */
    private void dismissAlarm() {
		Log2.log("dismissAlarm()");
        stopAlarmSound();
        Intent dismissIntent = AlarmStateManager.createStateChangeIntent(getActivity().getApplicationContext(), "DISMISS_TAG", alarmInstance, AlarmInstance.DISMISSED_STATE);
        alarmInstance = null;
        getActivity().sendBroadcast(dismissIntent);
        if (wakeLock != null) {
            startSnoozeTimer(screenOffTimeout);
        }
    }

    /**
     * Resets the snooze timer, detaches its listener and clears it.
     */
    private void cancelSnoozeTimer() {
        if (snoozeTimer != null) {
            snoozeTimer.reset();
            snoozeTimer.tickDispatcher.remove(snoozeTickListener);
            snoozeTimer = null;
        }
    }

    /**
     * Any running timer is cancelled first, so only one screen-off check is pending at a time.
     */
    private void startSnoozeTimer(long interval) {
        cancelSnoozeTimer();
        snoozeTimer = new Timer(interval, 1);
        snoozeTimer.tickDispatcher.add(snoozeTickListener);
        snoozeTimer.start();
    }

    private EventListener snoozeTickListener = new EventListener() {

        @Override
        public void onEvent(Event e) {
            if (snoozeTimer == null) {
                return;
            }
            cancelSnoozeTimer();
            if (wakeLock == null) {
                return;
            }
            // Measures the time since the last touch. With a 60000 ms timeout and a touch 45000 ms
            // ago, it waits another 15000 ms; at 60000 ms or more it releases the screen. With no
            // touch yet, lastTickTime is 0 and the screen is released at once.
            long delta = System.currentTimeMillis() - lastTickTime;
            if (delta >= screenOffTimeout) {
                releaseScreenOn();
            } else {
                startSnoozeTimer(screenOffTimeout - delta);
            }
        }
    };

    /**
     * The screen is released first; the broadcast then moves the alarm to the snoozed state, and
     * the instance is forgotten.
     */
    private void snoozeAlarm() {
		Log2.log("snoozeAlarm()");
        releaseScreenOn();
        stopAlarmSound();

        Intent snoozeIntent = AlarmStateManager.createStateChangeIntent(getActivity().getApplicationContext(), "SNOOZE_TAG", alarmInstance, AlarmInstance.SNOOZE_STATE);
        alarmInstance = null;
        getActivity().sendBroadcast(snoozeIntent);
    }

    /**
     * The alarm currently shown. It is set by handleAlarmIntent and cleared by snooze or dismiss,
     * and alarmDismissListener ignores results once it is null.
     */
    private AlarmInstance alarmInstance;
    /**
     * True from onAlarmRing until stopAlarmSound; it guards against stopping the sound twice.
     */
    private boolean alarmRinging = false;

    private void onAlarmRing(AlarmInstance instance) {
        Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("alarmClock").setAction("ring").build());
        // A non-zero active state of the alarm service is passed on as another alarm being active.
        boolean alarmActive = AlarmService.getActiveState() != 0;
        // The farm-animal ringtone plays in-app at the alarm's volume, replacing any earlier
        // in-app sound. Every other ringtone goes through AlarmNotifier.
        if (RingtonePickerActivity.FARM_ANIMAL_SOUND_URI.equals(instance.ringtone)) {
            if (alarmSound != null) {
                alarmSound.stop();
            }
            alarmSound = new FarmAnimalAlarm(appController.getSoundContext());
            alarmSound.otherAlarmActive = alarmActive;
            alarmSound.volume = instance.volume;
            alarmSound.start();
        } else {
            AlarmNotifier.start(getActivity().getApplicationContext(), instance, alarmActive);
        }
        alarmRinging = true;
    }

    private void stopAlarmSound() {
		
		Log2.log("stopAlarmSound(), myIsAlarmRinging=" + alarmRinging + ", myAlarmProgram=" + alarmSound);
        // Stops whichever path started the sound: the in-app sound object when present, otherwise
        // the notifier.
        if (alarmRinging) {
            alarmRinging = false;
			if (alarmSound != null) {
                alarmSound.stop();
                alarmSound = null;
			} else {
				Context appContext = getActivity().getApplicationContext();
				AlarmNotifier.stop(appContext);
            }
		}
	}

	public void openSettings() {
		Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("app").setAction("openOptionsActivity").build());
		// Request code 4 sends the result through handleSettingsResult.
		beginExternalActivity();
		Intent intent = new Intent(getActivity(), SettingsActivity.class);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 4);
	}

	public void openRadar() {
		beginExternalActivity();
		// NaN marks an unknown position. The coordinate extras are added only when both values are
		// known.
		double latitude = Double.NaN;
		double longitude = Double.NaN;
		if (currentLocationInfo != null) {
			GeoPoint location = currentLocationInfo.getEarthPosition();
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
		Intent intent = new Intent(getActivity(), RadarActivity.class);
		if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
			intent.putExtra("extra_lat", latitude);
			intent.putExtra("extra_long", longitude);
		}
		intent.setFlags(intent.getFlags()|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 10);
	}

    /**
     * Always throws.
     */
    @MainThread
	public void unsupportedAction() {
        throw new RuntimeException("NOT working");
    }

    /**
     * Request code 1 result; it has no effect.
     */
    @UiThread
	public void onStubResult(int resultCode, Intent data) {

	}

	private void handleWeatherPropertiesResult(int resultCode, Intent data) {
		// A null intent, as on cancel, changes nothing. A geo-location result copies the returned
		// info under the manager's lock; otherwise the manager is invalidated. In both cases the
		// change is then applied.
		if (data != null) {
			LocationManager man = Host.getInstance().getHostModel().getLocationManager();
			if (data.getBooleanExtra("isGeoLocation", false)) {
				GeoLocationInfo info = (GeoLocationInfo)data.getSerializableExtra("geoLocationInfo");
				synchronized(man) {
					man.getGeoLocationInfo().read(info);
				}
			} else {
				man.invalidate();
			}
			man.apply();
			updateSystemUi();
			appController.getOverlayController().update();
		}
	}

	/**
	 * Request code 2. The initialHomeSearch flag is echoed back in the result and read by
	 * handleHomeSearchResult.
	 */
	public void openHomeLocationSearch(String query, boolean initialHomeSearch) {
		Intent intent = new Intent(getActivity(), LocationSearchActivity.class);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, query);

		String locationServerUrl = YoServer.geti().locationServerUrl;
		if (locationServerUrl == null) {
			Log2.warning("locationServerUrl is null, skipped");
			return;
		}
		intent.putExtra("extraServerUrl", locationServerUrl);
		String language = RsLocale.normalizeLocale(RsLocale.getCurrentLocale());
		intent.putExtra("extraLanguage", language);
		intent.putExtra("initialHomeSearch", initialHomeSearch);
		beginExternalActivity();
		startActivityForResult(intent, 2);
	}

	@UiThread
	public void handleOrganizerResult(int resultCode, Intent data) {
		// Search results are applied only when OK and while the search panel is still visible.
		if (resultCode == Activity.RESULT_OK && locationSearchController.isVisible()) {
            locationSearchController.onSearchResult(data);
		}
	}

	@UiThread
	public void handleHomeSearchResult(int resultCode, Intent data) {
		String selectedLocationId = null;
		boolean initialHome = false;
		if (data != null) {
			selectedLocationId = data.getStringExtra("extraLocationId");
			initialHome = data.getBooleanExtra("initialHomeSearch", false);
		}
		// For the first home search, the outcome is tracked as "yes" or "no", and a newly chosen
		// location gets the village landscape.
		if (initialHome) {
			Tracker tracker = Host.getInstance().getTracker();
			String label = null;
			if (selectedLocationId != null) {
				label = "yes";
			} else {
				label = "no";
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("firstTime").setAction("manualLocationSearchResult").setLabel(label).build());

			if (selectedLocationId != null) {
				LocationInfoCollection.geti().get(selectedLocationId).setLandscapeId("com.yowindow.village");
			}
		}
		// A chosen location becomes the fixed home: home is selected, its id is set, and
		// geo-location is switched off.
		if (selectedLocationId != null) {
			LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
			locationManager.selectLocation(Location.ID_HOME, true);
			locationManager.setHomeId(selectedLocationId);
			locationManager.setGeoLocationEnabled(false);
			locationManager.apply();
		}
		
		updateSystemUi();
	}

    @MainThread
	public void openLandscapeOrganizer(@Nullable Bundle extras) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		AppContext.getInstance().firebaseAnalytics.logEvent("open_landscape_organizer", new Bundle());
		bundle.putStringArrayList("ids", Host.getInstance().getHostModel().getFavoriteLandscapes().getIds());
		String selectedLandscapeId = appController.getModel().getLocation().getInfo().getLandscapeId();
		bundle.putString("selectedLandscapeId", selectedLandscapeId);
		YoStage stage = appController.getViewHolder().stageView.yoStage;
		// Editing is offered only when the current landscape's info reports it as editable.
		boolean customLandscapeAllowed = stage.getLandscape().info.isEditable();
		if (customLandscapeAllowed) {
			bundle.putBoolean("extra_edit_enabled", true);
			bundle.putString("extra_current_landscape", selectedLandscapeId);
		}

		// Caller extras are added last, so they override keys of the same name.
		if (extras != null) bundle.putAll(extras);
		intent.putExtras(bundle);
		intent.setClass(getActivity(), LandscapeOrganizerActivity.class);
		beginExternalActivity();
		startActivityForResult(intent, 3);
	}

    @MainThread
	public void handleLandscapeOrganizerResult(int resultCode, Intent data) {
		if (data == null) return;
		// Result code 10 opens the sky eraser on the current landscape (request code 8), and 11
		// opens the store page. Any other code is a normal selection.
		if (resultCode == 10) {
			String landscapeId = appController.getViewHolder().stageView.yoStage.getLandscape().info.getId();
			startActivityForResult(SkyEraserActivity.createLandscapeIntent(getActivity(), landscapeId), 8);
		} else if (resultCode == 11) {
			appController.openStorePage();
		} else {
			String selectedId = data.getStringExtra("selectedLandscapeId");
			boolean landscapeModified = data.getBooleanExtra("extra_landscape_modified", false);
			boolean landscapeUnlocked =data.getBooleanExtra("extra_landscape_unlocked", false);
			String landscapeName = data.getStringExtra("extra_landscape_name");

            GuideController guide = guideController.getCurrentGuide();
            if (guide instanceof LandscapeGuide) {
                LandscapeGuide landscapeGuide = (LandscapeGuide) guide;
	            if (landscapeGuide.isStarted()) {
		            // The discovery extra defaults to true, so when it is missing the running
		            // landscape guide finishes with false.
		            landscapeGuide.finish(!data.getBooleanExtra("extra_gallery_and_camera_buttons_discovery", true));
                }
            }
			if (landscapeUnlocked) {
				Toast.makeText(getActivity(), RsLocale.format("Landscape \"{0}\" unlocked.", new String[]{landscapeName}), Toast.LENGTH_LONG).show();
			}
			selectLandscape(selectedId, landscapeModified);
			// A modified or unlocked landscape skips the overlay update here.
			if (!landscapeModified && !landscapeUnlocked) {
				appController.getOverlayController().update();
			}
		}
	}

	/**
	 * A null id selects nothing. Thumbnails reload on Android, or for any landscape that is not a
	 * catalog id.
	 */
	private void selectLandscape(final String landscapeId, final boolean landscapeModified) {
		if (landscapeId != null) {
			AppSettings.markLandscapeSelected();
			final boolean isBundled = DefaultLandscapes.isCatalogId(landscapeId);
			appController.glThreadController.post(new Runnable() {
				@Override
				public void run() {
					boolean isAndroid = Constants2.isAndroid;
					boolean reloadLandscapeThumbnails = isAndroid || !isBundled;
					appController.selectLandscape(landscapeId, reloadLandscapeThumbnails, landscapeModified);
				}
			});
		}
	}

	/**
	 * Opens the properties screen for the resolved current location with request code 9.
	 */
	public void openLocationProperties() {
		LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
		Location location = appController.getModel().getLocation();
		String locationId = location.getResolvedId();
		Intent intent = new Intent(getActivity(), LocationPropertiesActivity.class);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("id", locationId);
		
		beginExternalActivity();
		startActivityForResult(intent, 9);
	}

	private void handleLocationPropertiesResult(Intent data) {
		// The overlay is refreshed even when the screen was cancelled without data.
		appController.getOverlayController().update();
		if (data == null) return;
		LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
		String locationId = data.getStringExtra("id");
        if (locationSearchController.isVisible()) {
            locationSearchController.resetSuggestions();
		}
		// A location-changed extra closes the search panel. A deleted location skips reapplying
		// and re-resolving.
		boolean evacuate = data.getBooleanExtra("exta_location_changed", false);
		if (evacuate) {
            locationSearchController.close(true);
		}
		boolean deleted = data.getBooleanExtra("isDeleted", false);
		if (!deleted) {
			locationManager.invalidate();
			locationManager.apply();
			appController.glThreadController.post(new Runnable() {

				@Override
				public void run() {
					appController.resolveCurrentLocation(true);
				}
			});
		}
	}

	/**
	 * Only an OK result with data counts. It marks that a photo landscape was made, reapplies the
	 * returned sky eraser settings, and previews the landscape if it was updated.
	 */
	private void handleSkyEraserResult(int resultCode, Intent data) {
		if (data == null) return;
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		AppSettings.markPhotoLandscapeMade();
		Host.getInstance().analytics.setUserProperty("photo_landscape_made", "true");

		if (data.hasExtra("extra_params")) {
			Bundle bundle = data.getBundleExtra("extra_params");
			SkyEraserSettings settings = new SkyEraserSettings();
			settings.applyBundle(bundle);
		}

		final String dataString = data.getDataString();
		if (data.getBooleanExtra("param_landscape_updated", false)) {
			appController.glThreadController.post(new Runnable() {
                @Override
                public void run() {
                    YoStage stage = appController.getViewHolder().stageView.yoStage;
                    YoStageLandscapeSelectTask select = new YoStageLandscapeSelectTask(stage, dataString);
                    select.preview = true;
                    appController.getOverlayController().getWaitController().watch(select, true);
                }
            });
		}
	}

    @UiThread
	private void sendStartupAnalytics() {
		Tracker tracker = Host.getInstance().getTracker();
		tracker.setScreenName("App");
		tracker.send(new HitBuilders.AppViewBuilder().build());
		boolean geoLocationEnabled = Host.getInstance().getHostModel().getLocationManager().isGeoLocationEnabled();
		tracker.send(new HitBuilders.EventBuilder().setCategory("geoLocation").setAction(geoLocationEnabled ? "on" : "off").build());
		String homeId = Host.getInstance().getHostModel().getLocationManager().resolveHomeId();
		LocationInfo info = LocationInfoCollection.geti().get(homeId);
		
		if (info != null) {
			tracker.send(new HitBuilders.EventBuilder().setCategory("weather").setAction("currentProvider").setLabel(info.getCurrentProviderId()).build());
			tracker.send(new HitBuilders.EventBuilder().setCategory("weather").setAction("forecastProvider").setLabel(info.getForecastProviderId()).build());
			if (info.getStationInfo() != null) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("weather").setAction("station").build());
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("state").setAction("landscapeSelected").setLabel(AppSettings.isLandscapeSelected() ? "on" : "off").build());
		}

		String landscapeId = Host.getInstance().getHostModel().getLocationLandscapeId(Location.ID_HOME);
		if (landscapeId != null) {
			String category = landscapeId;
			int photoLandscape = 0;
			// A default landscape reports its own id. Any other non-empty id counts as a photo
			// landscape, with a separate category when the id contains the example-vendor marker.
			boolean vendorLandscape = landscapeId.indexOf("landscape.weather.example") != -1;
			boolean isDefaultLandscape = Arrays.asList(DefaultLandscapes.packageIds).indexOf(landscapeId) != -1;
			if (isDefaultLandscape) {
			} else if (landscapeId != null && !CoreUtil.equalsNullSafe(landscapeId, "")) {
				photoLandscape = 1;
				category = vendorLandscape ? "picture_acmesoft" : "picture";
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Landscapes").setAction(category).build());
			long launchCount = AppSettings.getLaunchCount();
			// Past 30 launches the category is reported again. Vendor photo landscapes also report
			// the home id.
			if (launchCount > 30) {
				boolean isPhotoLandscape = photoLandscape == 1 && vendorLandscape;
				tracker.send(new HitBuilders.EventBuilder().setCategory("Landscapes 30+ launches").setAction(category).build());
				if (isPhotoLandscape) {
					tracker.send(new HitBuilders.EventBuilder().setCategory("Acmesoft landscape locations 30+ launches").setAction(homeId).setLabel(landscapeId).build());
				}
			}
			Host.getInstance().analytics.setUserProperty("landscape", category);
		}
		
		int soundEnabled = SoundSettings.getVolume() > 0 ? 1 : 0;
		tracker.send(new HitBuilders.EventBuilder().setCategory("Sound").setAction(soundEnabled == 1 ? "on" : "off").build());

		boolean hasActiveAlarm = false;
		// Scans the alarms object by key and stops at the first entry whose "enabled" value is 1.
		JSONObject alarmsJson = JsonUtil.getObject(Options.getInstance().getJson(), "alarmClock/alarms");
		if (alarmsJson != null && alarmsJson.names() != null) {
			JSONArray alarmArray = alarmsJson.names();
			int count = alarmArray.length();
			for (int i = 0; i < count; i++) {
				String key = (String) JsonUtil.getItem(alarmArray, i);
				JSONObject value = JsonUtil.getObject(alarmsJson, key);

				int enabled = JsonUtil.getInt(value, "enabled");
				if (enabled == 1) {
					hasActiveAlarm = true;
					break;
				}
			}
		} else {
			hasActiveAlarm = false;
		}

		if (hasActiveAlarm) {
			tracker.send(new HitBuilders.EventBuilder().setCategory("alarmClock").setAction("enabled").build());
		}
	}
	
	/**
	 * Posts a runnable to the GL thread and updates the landscape notification.
	 */
	public void stopRenderThread() {

		Runnable stopTimer = new Runnable() {
			@Override
			public void run() {

			}
		};

		appController.glThreadController.post(stopTimer);
		Host.getInstance().getLandscapeNotificationController().update();
	}

	public OverflowMenu getOverflowMenu() {
		return overflowMenu;
	}

    public LandscapeSharer getLandscapeSharer() {
        return landscapeSharer;
    }

    public RateDialog getSettingsController() {
        return rateDialog;
    }

	public void openHelp() {
		// One-shot listener: it removes itself on the first callback, then resumes rendering.
		helpController.callbacks.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				helpController.callbacks.remove(this);
				redrawAfterResult();
			}
		});
		beginExternalActivity();
		helpController.open();
	}

    public void openWeatherProperties() {
		LocationManager manager = Host.getInstance().getHostModel().getLocationManager();
		Location location = appController.getModel().getLocation();
		String id = location.getId();
		Intent intent = new Intent(getActivity(), WeatherPropertiesActivity.class);
		// Provider defaults are resolved from the unresolved location id. The geo-location info is
		// read under the manager's lock. Request code 12.
		intent.putExtra("defaultCurrentProviderId", manager.resolveCurrentProviderId(id));
		intent.putExtra("defaultForecastProviderId", manager.resolveForecastProviderId(id));
		intent.putExtra("isNight", location.isNightAtGmt(DateUtils.now()));
		intent.putExtra("extra_location_id", location.getResolvedId());
		intent.putExtra("isGeoLocation", location.isGeoLocation());
		synchronized (manager) {
			GeoLocationInfo geoLocationInfo = manager.getGeoLocationInfo();
			intent.putExtra("geoLocationInfo", geoLocationInfo);
		}
		beginExternalActivity();
		startActivityForResult(intent, 12);
	}

	/**
	 * Builds a diagnostic email. The subject holds the version, f or u for free or unlimited, the
	 * device, the location, SD, !t when temperature notification is off, the launch count, the
	 * landscape name, the coordinates and the server. The body holds the display, time zone, log
	 * and options.
	 */
	public void sendDetailedReport() {
		String appVersionName = "?";
		try {
			PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			appVersionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			Log2.logException(e);
		}
		
		String locationId = getAppController().getModel().getLocation().getResolvedId();
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		String locationName = info.getName();
		
		String subject = RsLocale.translate("Android detailed report") + " " + appVersionName;
		// Appends "f" for the free edition and "u" otherwise.
		subject += Host.getInstance().getHostModel().getPurchaseManager().isFree() ? "f" : "u";

		subject = subject + " " + Build.MANUFACTURER + "," + Build.MODEL + " A" + Build.VERSION.RELEASE + " " + locationId + " " + locationName;
		
		if (isInstalledOnSdCard())
			subject += " SD";
		
		boolean temperatureTracking = NotificationSettings.isEnabled() && NotificationSettings.isTemperatureEnabled();
		
		if (!temperatureTracking) {
			subject += " !t";
		}
		
		long launchCount = AppSettings.getLaunchCount();
		subject += " n=" + launchCount;
		
		String landscapeId = info.getLandscapeId();
		// The village landscape is left out. Any other id shows its manifest name, or "picture
		// landscape" when none is found.
		if (landscapeId != null && !CoreUtil.equalsNullSafe(landscapeId, "com.yowindow.village")) {
			LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
			String name = "picture landscape";
			if (landscapeInfo != null) {
				if (landscapeInfo.getManifest() != null) {
					name = landscapeInfo.getManifest().getName();
				}
			}
			subject += " " + name;
		}

		LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
		boolean geoLocation = locationManager.isGeoLocationEnabled();
		if (geoLocation) {
			GeoLocationInfo geoInfo = locationManager.getGeoLocationInfo();
			// Locale.US keeps a dot as the decimal separator. For example, 55.75 prints as
			// "55.7500".
			subject = subject + " " + String.format(Locale.US, "%.4f", geoInfo.getLatitude()) + "," + String.format(Locale.US, "%.4f", geoInfo.getLongitude());
		}
		
		subject = subject + " " + YoServer.geti().getServerName();
		
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		// Calendar offsets are milliseconds; they are converted to minutes and negated to match
		// Date.getTimezoneOffset. For UTC+3 without DST, ZONE_OFFSET 10800000 gives 180 and then
		// -180.
		long tzOffsetFromCalendar = -1L * (long) ((calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / (60.f * 1000.f));
		long dstOffsetFromCalendar = -1L * (long) (calendar.get(Calendar.DST_OFFSET) / (60.f * 1000.f));
		
		TimeFormat timeFormat = AppContext.getInstance().getTimeFormat();
		Date dateTimeNow = DateUtils.now();
		DateUtils.convertToLocalTime(dateTimeNow, info.getTimeZone());
		String hour = timeFormat.formatHour(dateTimeNow);
		// Local milliseconds are divided into whole minutes, and the remainder by 60 gives the
		// minute shown next to the formatted hour.
		long allMillis = dateTimeNow.getTime() - dateTimeNow.getTimezoneOffset() * 60000L;
		String minute = "" + (int) Math.floor(allMillis / 60000L) % 60;
		

		int layoutSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		String body = "";
		body += "\n" + "store=" + StoreConfig.store + "\n";
		body +=  "serverUrl=" + YoServer.geti().getServerUrl() + "\n";
		body +=  "\n";
		body +=  "density=" + Constants2.density + ", screenLayoutSize=" + layoutSize + ", dpi=" + Constants2.dpi + ", dpiId=" + Constants2.dpiIds[Constants2.dpiIndex] + ", screen: "
				+ Constants2.getScreenWidth() + "x" + Constants2.getScreenHeight() + "\n";
		body +=  "\n";
		
		body +=  "(new Date()).getTimeZoneOffset()=" + (new Date()).getTimezoneOffset() + "\n";
		body +=  "calendarTimezoneOffset=" + tzOffsetFromCalendar + "\n";
		body +=  "calendarDstOffset=" + dstOffsetFromCalendar + "\n";
		body +=  "gmtCorrection=" + DateUtils.getOffsetMinutes() + "\n";
		body +=  "new Date()=" + new Date() + "\n";
		body +=  "toGMTString()=" + (new Date()).toGMTString() + "\n";
		body +=  "toLocalString()=" + (new Date()).toLocaleString() + "\n";
		body +=  "time label=" + hour + ":" + minute + "\n";
		body +=  "\n";
		
		if (Log2.logBufferEnabled) {
			String text = Log2.logBuffer.toString();
			// Keeps only the last 100000 characters. For example, a 150000-character log keeps
			// characters 50000 to 150000 behind a "[cut]" marker.
			if (text.length() > 100000) {
				int start = text.length() - 100000;
				start = Math.max(0, start);
				text = "[cut]" + text.substring(start, start + 100000);
			}
			body += "\n" + "log...\n";
			body += text;
		}
		
		body += JsonUtil.toPrettyString(Options.getInstance().getJson());

		// SENDTO with a mailto URI limits the chooser to email apps; when there are none, a toast
		// is shown.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		// set the type to 'email'
		emailIntent.setType("message/rfc822");
		String to[] = { "android@mail.example" };
		emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
		emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		try {
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	public void updateVolume() {
		float soundVolume = SoundSettings.getVolume();
		// While paused the scene is always silent, whatever the volume setting.
		if (paused)
			soundVolume = 0;
        appController.getSoundContext().setVolume(soundVolume);
	}
	
	@MainThread
	private void updateAppIndex() {
        // Must run on the main thread; any other thread throws.
        if (Thread.currentThread() != AppContext.getInstance().mainThreadController.getThread()) {
            throw new RuntimeException("Not a main thread");
        }
        LocationManager manager = Host.getInstance().getHostModel().getLocationManager();
        String selectedId = manager.getSelectedId();
        String locationId = manager.resolveId(selectedId);
		// When the selection does not resolve, or its info is missing, the current action stays as
		// it is.
		if (locationId == null) return;
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        if (info == null) {
            Log2.error("info missing for locationId="+locationId+", skipped");
            return;
        }
        // Only a change of location ends the old action and starts a new one with a translated
        // title.
        if (!CoreUtil.equalsNullSafe(appIndexLocationId, locationId)) {
            if (appIndexAction != null) {
                AppIndex.AppIndexApi.end(googleApiClient, appIndexAction);
                appIndexAction = null;
            }
            appIndexLocationId = locationId;

            String title =  RsLocale.translate("Weather") + " " + info.getName();
            Uri similarViewRelatedUri = Uri.parse("android-app://" + appController.getContext().getPackageName() + "/http/weather.example/weather?location_id=" + locationId);
            appIndexAction = Action.newAction("http://schema.org/ViewAction", title, Uri.parse("http://weather.example/weather.php?location_id=" + locationId), similarViewRelatedUri);
            AppIndex.AppIndexApi.start(googleApiClient, appIndexAction);
        }
    }

	/**
	 * Ends the running action; when there is none, it only logs a warning.
	 */
	private void endAppIndex() {
		if (appIndexAction == null) {
			Log2.warning("myAppIndexAction is null");
			return;

		}
        AppIndex.AppIndexApi.end(googleApiClient, appIndexAction);
        appIndexAction = null;
	}

    /**
     * Prefers the parcelable referrer extra and falls back to parsing the referrer-name string. It
     * returns null when neither is present.
     */
    private Uri getReferrerUri(Intent intent) {
        Uri referrerUri = intent.getParcelableExtra(Intent.EXTRA_REFERRER);
		if (referrerUri == null) {
			// Fall back to the referrer name extra.
			String referrer = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
			if (referrer != null) {
				// Try parsing the referrer URL; if it's invalid, use
				// nothing.
				try {
					referrerUri = Uri.parse(referrer);
				} catch (ParseException parseException) {
					referrerUri = null;
				}
			}
		}
        return referrerUri;
    }
	
	/**
	 * While paused, the retry waits for onResume.
	 */
	public void retryStorageRequest() {
		if (paused) {
			pendingStorageRetry = true;
		} else {
			requestStorageWithRetry();
		}
	}

	private void requestStorageWithRetry() {
		requestStoragePermission(new PermissionCallback() {
			@Override
			public void onPermissionResult(boolean result) {
				// A denial shows the explanation dialog, whose Retry comes back here. The loop
				// ends only when the user grants access or cancels.
				if (!result) {
                    showStoragePermissionDialog();
				} else {
                    getLandscapeSharer().share();
				}
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void requestStoragePermission(PermissionCallback handler) {
		// Before API 23 the permission is granted at install time, so the callback is called with
		// true straight away.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			handler.onPermissionResult(true);
		} else {
			if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				handler.onPermissionResult(true);
			} else {
				// A new request replaces any earlier waiting callback; the result arrives with
				// request code 2.
				storagePermissionCallback = handler;
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
		}
	}

	/**
	 * Invokes the waiting storage callback, then clears it.
	 */
	private void completeStorageRequest(boolean permitted) {
		storagePermissionCallback.onPermissionResult(permitted);
		storagePermissionCallback = null;
	}

	/**
	 * Cancel only closes the dialog, and Retry starts the permission request again.
	 */
	public void showStoragePermissionDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String title = RsLocale.translate(RsLocale.translate("Share"));
		builder.setMessage(
				RsLocale.translate("YoWindow requires a permission to store an image file before sharing it."))
				.setCancelable(true)
				.setTitle(title)
				.setNegativeButton(RsLocale.translate("Cancel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setPositiveButton(RsLocale.translate("Retry"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						retryStorageRequest();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void openStorePage() {
		String url = HostModel.getAppStoreUrl();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// When no app handles the configured store URL, the fallback opens the app's store web
		// page.
		try
        {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app"));
            startActivity(intent);
        }
	}

	/**
	 * Builds a support email like sendDetailedReport. It adds the current provider and station to
	 * the subject, and the body is a short prompt in place of diagnostics.
	 */
	public void sendSupportEmail() {
		String appVersionName = "?";
		try {
			PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			appVersionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			Log2.logException(e);
		}
		
		String locationId = getAppController().getModel().getLocation().getResolvedId();
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		String locationName = info.getName();
		
		String subject = RsLocale.translate("YoWindow Report") + " " + appVersionName;
		subject += Host.getInstance().getHostModel().getPurchaseManager().isFree() ? "f" : "u";

		String details = " " + Build.MANUFACTURER + "," + Build.MODEL + " A" + Build.VERSION.RELEASE + " " + locationId + " " + locationName;
		subject += details;
		
		String currentProvider = info.getCurrentProviderId();
		if (currentProvider != null)
			subject += " current=" + currentProvider;
		
		if (info.getStationInfo() != null) {
			String stationId = info.getStationInfo().getId();
			subject += " station=" + stationId;
		}
		
		subject = subject + " " + YoServer.geti().getServerName();

		
		if (isInstalledOnSdCard())
			subject += " SD";
		
		boolean temperatureTracking = NotificationSettings.isEnabled() && NotificationSettings.isTemperatureEnabled();
		
		if (!temperatureTracking) {
			subject += " !t";
		}
		
		long launchCount = AppSettings.getLaunchCount();
		subject += " n=" + launchCount;
		
		String landscapeId = info.getLandscapeId();
		if (landscapeId != null && !CoreUtil.equalsNullSafe(landscapeId, "com.yowindow.village")) {
			LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
			String name = "picture landscape";
			if (landscapeInfo != null) {
				if (landscapeInfo.getManifest() != null) {
					name = landscapeInfo.getManifest().getName();
				}
			}
			subject += " " + name;
		}
		
		LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
		boolean geoLocation = locationManager.isGeoLocationEnabled();
		if (geoLocation) {
			GeoLocationInfo geoInfo = locationManager.getGeoLocationInfo();
			subject = subject + " " + String.format(Locale.US, "%.4f", geoInfo.getLatitude()) + "," + String.format(Locale.US, "%.4f", geoInfo.getLongitude());
		}
		
		String messageBody = "";
		messageBody += RsLocale.translate("YoWindow Weather") + "\n";
		messageBody += RsLocale.translate("What exactly went wrong?") + " " + RsLocale.translate("We need a maximum of details.") + "\n";
		String language = RsLocale.normalizeLocale(RsLocale.getCurrentLocale());
		// Users whose language is neither English nor Russian are told which languages are
		// supported.
		if (!CoreUtil.equalsNullSafe(language, "en") && !CoreUtil.equalsNullSafe(language, "ru")) {
			messageBody += "We speak English and Russian.\n";
		}
		messageBody += "\n";
		
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		// set the type to 'email'
		emailIntent.setType("message/rfc822");
        String to[] = { "support@mail.example" };
		emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
		emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
		try {
			String title = RsLocale.translate("Send mail");
			startActivity(Intent.createChooser(emailIntent, title + "..."));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Wall-clock time of the last touch on the GL view. It stays 0 until the first touch.
	 */
	long lastTickTime = 0;

	public void updateSystemUi() {
        if (Thread.currentThread() != AppContext.getInstance().mainThreadController.getThread()) {
            throw new RuntimeException("Not main thread");
        }

		// Helper mode forces immersive mode. Panel mode then overrides the visibility flags with
		// fullscreen alone.
		boolean immersiveModeEnabled = AppSettings.isImmersiveMode() || Log2.helperMode;
		applySystemUiFlags(immersiveModeEnabled);
		if (Log2.panelMode) {
            rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}
	
	private void applySystemUiFlags(boolean immersiveModeEnabled) {
        // API 19 and above use view visibility flags; older versions toggle window flags instead.
        if (Build.VERSION.SDK_INT >= 19) {
            applyImmersiveFlags(immersiveModeEnabled);
            return;
        }

        if (immersiveModeEnabled) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

	@TargetApi(19)
	private void applyImmersiveFlags(boolean immersiveModeEnabled) {

		// A hidden status bar adds both fullscreen flags, and immersive mode also hides the
		// navigation bar. With the status bar shown and immersive mode off, flag stays 0 and all
		// bars come back.
		int flag = 0;
        if (!AppSettings.isStatusBarShown()) {
            flag = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
		if (immersiveModeEnabled) {
			flag |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			flag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			flag |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			flag |= View.SYSTEM_UI_FLAG_IMMERSIVE;
		}
		rootLayout.setSystemUiVisibility(flag);
	}

	public void startHudSwipeTutorial() {
		getAppController().glThreadController.post(new Runnable() {

            @Override
            public void run() {
                // Returns if the fragment has been disposed before the runnable runs.
                if (isDisposed())
                    return;
                getAppController().getOverlayController().getHudSwipeTutorial().start();
            }
        });
	}

    private void showNewLandscapes() {
        // Only starts when no guide is running, and its timer is skipped.
        if (guideController.getCurrentGuide() == null) {
            NewLandscapesGuide guide = new NewLandscapesGuide(guideController);
            guide.skipTimer = true;
            guideController.startGuide(guide);
        }
    }
    
    
    /**
     * Checks whether the app is installed on external storage.
     */
    public boolean isInstalledOnSdCard() {
    	// Returns false when the package lookup fails.
    	try {
    		ApplicationInfo info = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0).applicationInfo;
			return (info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
		} catch (NameNotFoundException e) {
			Log2.logException(e);
		}
		return false;
		
    }

	/**
	 * Receives Play services connection failures from the location monitor. A resolvable failure
	 * starts the resolution activity with request code 6. Otherwise the error code is stored and
	 * shown once.
	 */
	private class GooglePlayErrorHandler implements GoogleLocationMonitor.ConnectionFailureListener {
		@Override
		public void onFailure(ConnectionResult result) {
			// Builds for the AMAZON store value never handle Play services errors.
			if (StoreConfig.store == HostModel.Store.AMAZON) {
				return;
			}
			if (result.hasResolution()) {
				try {
					result.startResolutionForResult(getActivity(), 6);
				} catch (IntentSender.SendIntentException e) {
					Log2.logException(e);
				}
			} else {
				googlePlayErrorCode = result.getErrorCode();
				// While paused, the stored code is shown later by onResumeReady.
				if (!paused) {
					showErrorOnce();
				}
			}
		}

		public void showErrorOnce() {
			// -1 means no error. errorDialogShown is static, so the dialog appears at most once
			// per process.
			if (googlePlayErrorCode == -1 || errorDialogShown) return;
			errorDialogShown = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				showErrorDialog(googlePlayErrorCode);
			} else {
				Log2.error("error code=" + googlePlayErrorCode);
			}
		}

		private void showErrorDialog(int errorCode) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), 6);
			// The library may return no dialog for a code, and then nothing is shown.
			if (dialog != null) {
				SupportErrorDialogFragment errorFragment = SupportErrorDialogFragment.newInstance(dialog);
				errorFragment.show(getMainActivity().getSupportFragmentManager(), "tag");
			}
		}
	}

    private void hideLocationOrganizer() {
        getAppController().getOverlayController().hideControls();
    }

	/**
	 * Immutable copy of one onActivityResult call, kept for replay in startApp.
	 */
	public class PendingActivityResult {
        private int requestCode, resultCode;
        private Intent data;

        public PendingActivityResult(int requestCode, int resultCode, Intent data) {
            super();
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getResultCode() {
            return resultCode;
        }

        public Intent getData() {
            return data;
        }
    }

    private EventListener viewReadyListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // Every touch restarts the idle timer from zero.
            idleTimer.reset();
            idleTimer.start();
            lastTickTime = System.currentTimeMillis();
        }
    };
    private EventListener alarmDismissListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // One-shot listener: it detaches itself and reads the prompt's result on the GL
            // thread, then acts on the UI thread.
            AlarmScene stageAlarmRenderer  = appController.getViewHolder().stageView.getAlarmPrompt();
            stageAlarmRenderer.resultEvent.remove(alarmDismissListener);
            final int action = stageAlarmRenderer.result;
            getActivity().runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    // The alarm may already have been snoozed by onPause, or the fragment
                    // destroyed.
                    if (destroyed || alarmInstance == null) {
                        return;
                    }
                    // Result 1 snoozes and closes the activity. Result 2 dismisses and keeps the
                    // screen on until the timeout. Any other result does nothing.
                    if (action == 1) {
						snoozeAlarm();
                        getActivity().finish();
					} else if (action == 2) {
						dismissAlarm();
                    }
                }
            });

        }
    };

    private EventListener uiRefreshListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            updateSystemUi();
        }
    };
    private Timer idleTimer;
    private boolean viewCreated = false;
    private boolean hasWindowFocus = false;
    private boolean started = false;
    private boolean appStarted = false;
    private boolean alarmPending = false;
    private boolean resultsReady = false;
    private boolean locationListening = false;
    private boolean resumed = false;
    /**
     * -1 means no deferred settings result is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * -2 means no parked storage grant; the other values are PackageManager results.
     */
    private int pendingPermissionResult = -2;

    private GooglePlayErrorHandler googlePlayErrorHandler = new GooglePlayErrorHandler();
    /**
     * Error code from the last unresolvable Play services failure; -1 means none.
     */
    private int googlePlayErrorCode = -1;
    protected AppViewController appController;
    private RelativeLayout rootLayout;

    /**
     * Number of this app's own activities opened and not yet accounted for by onPause.
     */
    private int externalActivityCount = 0;

    private EventListener firstLaunchListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // Runs on the main thread when the header location control is pressed. With no home
            // set, it tracks a first-launch search tap.
            AppContext appContext = AppContext.getInstance();
            appContext.mainThreadController.post(new Runnable() {

                @Override
                public void run() {
                    boolean noHomeId = Host.getInstance().getHostModel().getLocationManager().getHomeId() == null;
                    if (noHomeId) {
						Tracker tracker = Host.getInstance().getTracker();
						tracker.send(new HitBuilders.EventBuilder().setCategory("firstLaunch").setAction("searchLocationTap").build());
					}
                    // These one-shot listeners hide the overlay controls when search opens and
                    // show them 300 ms after it closes.
                    EventListener openListener = new EventListener() {

                        @Override
                        public void onEvent(Event event) {
                            locationSearchController.openFinishSignal.remove(this);
                            hideLocationOrganizer();
                        }
                    };

                    EventListener closeListener = new EventListener() {

                        @Override
                        public void onEvent(Event event) {
                            locationSearchController.closeFinishSignal.remove(this);
                            showLocationOrganizerDelayed();
                        }
                    };
                    locationSearchController.openFinishSignal.add(openListener);
                    locationSearchController.closeFinishSignal.add(closeListener);

                    // Opens search in initial-home mode when no home exists.
                    locationSearchController.open(noHomeId);
                }
            });
        }
    };

	/**
	 * Created when the fragment is constructed and used only for the delayed control reveal.
	 */
	private Handler handler = new Handler();

	private void showLocationOrganizerDelayed() {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The controller may be gone if the fragment was destroyed during the delay.
				if (getAppController() == null) return;
				getAppController().getOverlayController().showControls();
			}
		}, 300);
	}

    public void onLocationSelected(String locationId, boolean atHome, boolean manualChange) {
        LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
        // An empty id selects nothing; it only reapplies the manager when the change was manual.
        if (TextUtils.isEmpty(locationId)) {
            if (manualChange) {
                locationManager.apply();
            }
            return;
        }
        String homeLocationId = locationManager.getHomeId();
        String selectedId = locationId;
        // A location equal to the home id counts as home while geo-location is off. For example,
        // with home "X" and geo-location off, choosing "X" selects ID_HOME.
        if (atHome) {
            selectedId = Location.ID_HOME;
        }
        boolean atHome2 = selectedId.equals(homeLocationId) && !locationManager.isGeoLocationEnabled();
        if (atHome2) {
            selectedId = Location.ID_HOME;
        }
        // A specific location with no info is a programming error and throws.
        if ((selectedId != null) && !Location.ID_HOME.equals(selectedId) && LocationInfoCollection.geti().get(selectedId) == null) {
            throw new RuntimeException("LocationInfo not found, selectedId=" + selectedId);
        }
        if (selectedId == null) {
            selectedId = locationManager.getSelectedId();
        }
        // The first selected location becomes home when none is set.
        if (locationManager.getHomeId() == null) {
            locationManager.setHomeId(locationId);
        }
        if (!TextUtils.isEmpty(selectedId)) {
            locationManager.selectLocation(selectedId, Location.ID_HOME.equals(selectedId));
        } else {
            String recentId = locationManager.getRecentLocation();
            if (recentId != null) {
                locationManager.selectLocation(recentId);
            } else {
                Log2.error("AppViewController.onLocationOrganizerFinish(), man.ids.size() == 0");
		    }
        }
        locationManager.apply();
        updateSystemUi();
        appController.getOverlayController().update();
        // Re-resolves the current location on the GL thread once the manager has applied the
        // change.
        appController.glThreadController.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                appController.resolveCurrentLocation(true);
            }
        });
	}


	@Override
	public MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}


	public AppController getAppController() {
		return appController;
	}

	public ModelHolder getModel() {
		return getAppController().getModel();
	}

	private EventListener locationChangeListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// Refreshes the cached info only when the whole location or its info changed.
			LocationDelta delta = (LocationDelta) ((ValueEvent) e).value;
			if (delta.all || delta.info) {
				currentLocationInfo = appController.getModel().getLocation().getInfo();
			}
		}
	};
	
	private LocationInfo currentLocationInfo;
	private LocationSearchController locationSearchController;
	private HelpController helpController;
	private OptionsPanel optionsPanel;

	/**
	 * Returns the same guide controller as getGuideController.
	 */
	public GuideController2 getLandscapeController() {
		return guideController;
	}

	public GuideController2 getGuideController() {
		return guideController;
	}

	public RateDialog getRateOfferController() {
		return rateDialog;
	}

	/**
	 * Whether the fragment cannot show a guide now: it is gone, paused or covered by another
	 * screen that it opened.
	 */
	public boolean isBusy() {
		return destroyed || paused || externalActivityCount > 0;
	}

	public boolean isDestroyRequested() {
		return destroyed;
	}


	public void startVoiceSearch() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Request code 13 sends the spoken text to handleSpeechResult.
        startActivityForResult(intent, 13);
	}

    public boolean isVoiceSearchAvailable() {
        final PackageManager packageManager = getActivity().getPackageManager();
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // True when some installed activity handles speech recognition.
        return (packageManager.resolveActivity(intent, 0) != null);
    }
}
