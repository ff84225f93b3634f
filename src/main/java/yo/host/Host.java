/*
 * Sets up the whole application process: log and debug flags, analytics, the weather server
 * endpoints, the UI language, the stored options, the weather and location managers, home-screen
 * widgets, ads and the ongoing notification. onCreate runs these steps in a fixed order, and many
 * later steps depend on earlier ones. It stores the created instance in a static field so that
 * other code can reach it through getInstance or geti. After startup, listeners keep things in
 * step: changed options update the weather providers and the notification, a new GMT offset is
 * saved back into the settings, and a finished weather task for the current location can trigger a
 * location reload. Configuration changes reload the language strings when the language changes,
 * and tell registered listeners when the orientation flips.
 */
package yo.host;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.multidex.MultiDex;
import android.support.v4.app.NotificationManagerCompat;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.ServerParams;
import rs.lib.bitmap.BitmapLoadTask;
import rs.lib.bitmap.BitmapManager;
import rs.lib.device.DeviceInfo;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.locale.DateNames;
import rs.lib.locale.RsLocale;
import rs.lib.task.TaskEvent;
import rs.lib.time.DateUtils;
import rs.lib.unit.UnitSystems;
import rs.lib.util.CoreUtil;

import yo.app.AppController;
import yo.app.StageController;
import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.app.service.OngoingNotificationService;
import yo.app.setup.AppSetup;
import yo.app.view.ads.AdmobInterstitialOwner;
import yo.host.ambient.SettingsStore;
import yo.host.model.HostModel;
import yo.host.model.HostUsedLocationIdsProvider;
import yo.host.model.PurchaseManager;
import yo.host.model.StoreConfig;
import yo.host.model.options.AppSettings;
import yo.host.model.options.DebugSettings;
import yo.host.model.options.NotificationSettings;
import yo.host.model.options.Options;
import yo.host.model.options.WeatherProviderSettings;
import yo.host.notification.LandscapeNotificationController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;
import yo.lib.model.weather.model.Weather;
import yo.lib.skyeraser.util.Logger;
import yo.lib.stage.landscape.LandscapeManager;
import yo.widget.BaseWidgetProvider;
import yo.widget.WidgetConfig;
import yo.widget.WidgetController;
import yo.widget.WidgetHost;
import yo.widget.WidgetState;

public class Host extends Application {
    /**
     * Set at the start of onCreate and used to log how many milliseconds startup took.
     */
    public static long startTimeMillis = 0;
    /**
     * Dispatched when the ongoing notification is switched on or off.
     */
    public Signal stateChangedEvent = new Signal();
    public FirebaseAnalytics analytics;
    /**
     * Non-null only when the float NaN self-check fails; in that case onCreate stops early and the
     * models below stay null.
     */
    public Exception nanTestError;
    public Exception initError;
    public String localeTag;
    public Weather weather;
    /** The weather that the app shows instead of the real one (debug builds), null for none. */
    public Weather debugWeather;
    /** The season that the landscapes show instead of the real one (debug builds), null for none. */
    public String debugSeasonId;
    private static Host instance;
    /**
     * Created in onCreate after the NaN check; getHostModel returns it and is marked non-null,
     * which holds only if startup got that far.
     */
    private HostModel hostModel;
    private RemoteConfigController remoteConfigController;
    private WeatherJobsController weatherJobsController;
    private WidgetHost widgetManager;
    private boolean wallpaperLaunched = false;
    private boolean activityVisible = false;
    /**
     * Records whether the ongoing notification service was last started, so
     * updateOngoingNotification acts only when the wanted state differs.
     */
    private boolean ongoingNotificationActive = false;
    private SettingsStore settingsStore;
    private LandscapeNotificationController landscapeNotificationController;
    /**
     * A set, so adding the same listener twice registers it once; it is touched only from the UI
     * thread.
     */
    private Set<OrientationListener> orientationListeners = new HashSet<>();
    /**
     * Last seen orientation, compared in onConfigurationChanged so listeners hear only real flips.
     */
    private int orientation;
    /**
     * Last applied locale; only its language is compared when the configuration changes.
     */
    private Locale locale;
    /**
     * Stays null unless the rating conditions in onCreate hold; callers can also replace or clear
     * it.
     */
    private StageController appRatingHelper;
    /**
     * Stays null unless the ad conditions in onCreate hold.
     */
    private AdmobInterstitialOwner interstitialOwner;

    public LandscapeNotificationController getLandscapeNotificationController() {
        return landscapeNotificationController;
    }

    private EventListener settingsListener  = new EventListener() {
        // Runs on any options change, so the provider ids and the notification state are
        // re-checked on every save, not just on the related settings.
        @Override
        public void onEvent(Event e) {
            updateWeatherProviders();
            updateOngoingNotification();
        }
    };

    private EventListener offsetChangeListener = new EventListener() {
        // Saves the new DateUtils offset into the app settings and applies the options, so the
        // corrected offset is used on the next launch.
        @Override
        @UiThread
        public void onEvent(Event e) {
            AppSettings.setGmtCorrectionMinutes(DateUtils.getOffsetMinutes());
            Options.getMainThreadInstance().apply();
        }
    };

    private EventListener weatherTaskListener = new EventListener() {
        // Handles every finished weather task from WeatherManager, but only a successful,
        // uncancelled task that has a load task for the current request goes on to the digest
        // check.
        @Override
        public void onEvent(Event e) {
            WeatherTask task = (WeatherTask) ((TaskEvent) e).getTask();
            WeatherRequest request = task.getRequest();
            Log2.log("Host.onWeatherTaskFinish(), request=" + request);
            // Failed or cancelled tasks carry no valid server JSON, so they are ignored here.
            if (task.getError() != null) return;
            if (task.isCancelled())return;
            WeatherLoadTask contentTask = task.getLoadTask();
            if (contentTask == null) return;
            String locationId = request.locationId;
            LocationManager manager = hostModel.getLocationManager();
            String id = manager.resolveId(locationId);
            LocationInfoCollection.geti().get(id);
            // Only the current-weather request is checked against the stored location digest;
            // forecast requests skip it.
            if ("current".equals(request.requestId)) checkLocationDigest(contentTask);
        }
    };

    private EventListener emptyListener = new EventListener() {
        @Override
        public void onEvent(Event e) {

        }
    };

    public Host() {
        // Both sides of each comparison here are fixed literals, so the results are fixed: the
        // edition is UNLIMITED, debugFlag is true and the store becomes BETA; the later branches
        // never match.
        HostModel.edition = ("unlimited".equals("free")) ? HostModel.Edition.FREE : HostModel.Edition.UNLIMITED;
        StoreConfig.debugFlag = "release".equals("release");
        StoreConfig.store = HostModel.Store.PLAY_STORE;
        if ("beta".equals("development") || "beta".equals("beta")) StoreConfig.store = HostModel.Store.BETA;
        else if ("beta".equals("samsung")) StoreConfig.store = HostModel.Store.SAMSUNG_APPS;
        else if ("beta".equals("amazon")) StoreConfig.store = HostModel.Store.AMAZON;
        else if ("beta".equals("appland")) {
            StoreConfig.store = HostModel.Store.APPLAND;
            HostModel.isDevBuild = true;
        }
        else if ("beta".equals("huawei")) {
            StoreConfig.store = HostModel.Store.HUAWEI;
            HostModel.isDevBuild = true;
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The starting orientation is cached so that the first configuration change can be
        // compared against it.
        orientation = getResources().getConfiguration().orientation;
        com.android.deskclock.alarms.b.a(MainActivity.class);
        com.android.deskclock.b.c.a("yo.app.deskclock.provider");
        // The instance is stored before any later step calls getInstance, for example to get the
        // tracker a few lines below.
        instance = this;
        startTimeMillis = System.currentTimeMillis();
        Log2.log("Host.onCreate(), manufacturer=" + android.os.Build.MANUFACTURER + ", model=" + android.os.Build.MODEL + ", Android: " + android.os.Build.VERSION.SDK_INT + ", total memory: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + "MB, memory consumed: " + Runtime.getRuntime().totalMemory() / (1024 * 1024) + "MB");
        // With the values set in the constructor, debugFlag is true, so isDebug is false and
        // isBeta is true (the store is BETA).
        Log2.isDebug = !StoreConfig.debugFlag;
        Log2.isBeta = ((StoreConfig.store == HostModel.Store.BETA) || !StoreConfig.debugFlag);
        if (!StoreConfig.debugFlag) {
        }
        Log2.verbose = false;
        Log2.traceEvents = false;
        Log2.traceThreads = false;

        if (Log2.isBeta) {
            MainFragment.debugEnabled = true;
            AppController.debugEnabled = true;
        }
        com.android.deskclock.g.a = false;
        if (Log2.isDebug) {
            RemoteConfigController.forceFetch = false;
        }

        if (Log2.isBeta) {
            Log2.traceRequests = true;
            Log2.traceTasks = true;
            GeoLocationMonitor.TRACE = true;
        }
        if (Log2.isDebug) {
            Logger.enabled = true;
        }
        // AppContext has to be initialized before the tracker and analytics are stored on it
        // below.
        AppContext.init(this);
        AppSetup.init(this);

        // Test builds report to a separate analytics property.
        String analyticsTag = HostModel.isTestBuild() ? "UA-00000000-2" : "UA-00000000-1";
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        AppContext.geti().tracker = analytics.newTracker(analyticsTag);
        FirebaseApp.initializeApp(this);
        this.analytics = FirebaseAnalytics.getInstance(this);
        AppContext.geti().firebaseAnalytics = this.analytics;
        AppContext.geti().analytics = this.analytics;
        // getTracker reads the tracker just stored on AppContext.
        Tracker tracker = Host.getInstance().getTracker();
        tracker.send(new HitBuilders.EventBuilder().setCategory("system").setAction("launch").build());
        
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        Log2.log("androidAppInstanceId=" + FirebaseInstanceId.getInstance().getToken());

        // A device that fails the basic NaN check is left only partly set up: everything after
        // this point, including models, options and widgets, is skipped.
        nanTestError = runNanTest();
        if (nanTestError != null) {
            return;
        }
        BitmapLoadTask.useFastPngDecode = true;
        Log2.getErrorSignal().add(emptyListener);
        // Masks out only the screen size bits of screenLayout, for logging.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        Log2.log("density=" + DeviceInfo.density + ", screenLayoutSize=" + screenSize + ", dpi=" + DeviceInfo.dpi + ", dpiId=" + DeviceInfo.dpiIds[DeviceInfo.dpiIndex] + ", screen: " + DeviceInfo.getScreenWidth() + "x" + DeviceInfo.getScreenHeight());
        hostModel = new HostModel(this);
        widgetManager = new WidgetHost(this);
        settingsStore = new SettingsStore();

        // BitmapManager is shared by the whole process, so it is created only once; a second
        // attempt only logs a warning.
        if (BitmapManager.getInstance() == null) {
            BitmapManager.init(this);
        }
        else {
            Log2.warning("Host.init(), BitmapManager is already instantiated");
        }

        // The remote config controller is created here but started later in initServices.
        remoteConfigController = new RemoteConfigController();
        remoteConfigController.init();
        // The server has to exist before initServices can point it at a debug URL and before the
        // client id is added to its params.
        initYoServer2();
        initLocale();
        Options opts = Options.getMainThreadInstance();
        // The path has to be set before load reads the file; listeners are registered only after
        // loading, so the loaded values do not fire them.
        opts.path = getInstance().getFilesDir().getAbsolutePath() + "/options.json";
        if (Log2.isDebug) {
        }
        Error err = opts.load();
        if (err != null) {
            Log2.error("Options load error...\n" + err);
        }
        opts.registerListeners();

        WeatherDatabaseHolder.init(this);
        LandscapeManager.init(this);
        // Set before initServices and before the location manager starts, so the weather cache and
        // the finish listener are in place before any weather request.
        WeatherManager.geti().getCache().usedLocationIdsProvider = new HostUsedLocationIdsProvider();
        WeatherManager.geti().onWeatherTaskFinish.add(weatherTaskListener);
        initServices();
        LocationManager locationManager = hostModel.getLocationManager();
        // A missing selected location means the app is running for the first time; this is read
        // before a home location is chosen below.
        boolean firstLaunch = locationManager.getSelectedId() == null;
        String clientId = AppSettings.getClientId();
        if (clientId == null) {
            // The first launch's time, in milliseconds, is used as a lowercase hex id; for example
            // 1000 ms gives "3e8". The same id is then reused on every later launch.
            clientId  = Long.toHexString(System.currentTimeMillis()).toLowerCase();
            AppSettings.setClientId(clientId);
        }
        ServerParams params = YoServer.geti().getParams();
        // Every server request carries the client id.
        params.put("cid", clientId);

        if (firstLaunch) {
            int code;
            try {
                // Only the first launch records the app's version code, so the setting keeps the
                // version that was first installed.
                code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                AppSettings.setInstallVersionCode(code);
            }
            catch (PackageManager.NameNotFoundException e) {
                Log2.logException(e);
            }
        }

        if (firstLaunch) {
            resetStoredSettings();
        }
        if (firstLaunch) {
            tracker.send(new HitBuilders.EventBuilder().setCategory("onboarding").setAction("firstLaunch").build());
        }
        // Reports "yes" only when the notification, its temperature part and system-level
        // notifications are all enabled.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("notifications")
                .setAction("temperatureNotificationDisplayed")
                .setLabel(
                        (NotificationSettings.isEnabled()
                                && NotificationSettings.isTemperatureEnabled()
                                && NotificationManagerCompat.from(AppContext.geti().getContext()).areNotificationsEnabled()
                        ) ? "yes" : "no")
                .build());

        if (locationManager == null) throw new RuntimeException("locationManager is null unexpectedly");
        // On first launch the home location is selected before the location manager starts.
        if (locationManager.getSelectedId() == null) locationManager.selectLocation(Location.ID_HOME, true);
        locationManager.start();

        if (Log2.isDebug)
        {
            // Creates a local weather model only when debug logging is on.
            initWeather();
        }
        if (Log2.isDebug){
        }

        restoreWidgets();
        // Background weather jobs run only on Android 5.0 (Lollipop) and later.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            weatherJobsController = new WeatherJobsController();
            weatherJobsController.start();
        }

        // Installs one shared Picasso instance; setSingletonInstance has to run before any
        // Picasso.with call creates a default one.
        Picasso picasso = new Picasso.Builder(getApplicationContext()).build();
        Picasso.setSingletonInstance(picasso);

        PurchaseManager purchaseManager = getInstance().getHostModel().getPurchaseManager();

        // The rating helper is created only when the ad conditions below also hold, the app has
        // been launched at least 5 times and the device is not a limited one.
        if (!HostModel.isAmazonBuild && !(Log2.isDebug && DebugSettings.isLandscapesLockingDisabled()) && purchaseManager.isLimited()) {
            if (AppSettings.getLaunchCount() >= 5 && !DeviceInfo.isLimitedDevice) {
                appRatingHelper = new StageController(this);
            }
        }
        // Ads are shown only to limited (non-purchased) users outside Amazon builds, unless debug
        // mode has landscape locking turned off.
        if (!HostModel.isAmazonBuild && !(Log2.isDebug && DebugSettings.isLandscapesLockingDisabled()) && purchaseManager.isLimited()) {
            interstitialOwner = new AdmobInterstitialOwner(this);
        }

        landscapeNotificationController = new LandscapeNotificationController(this);
        landscapeNotificationController.start();
        // The ongoing notification is updated later on the main thread
        AppContext.geti().mainThreadController.runLater(new Runnable() {
            @Override
            public void run() {
                updateOngoingNotification();
            }
        });
        Log2.log("Host.init(), ms=" + (System.currentTimeMillis() - startTimeMillis));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Compares only the language, so a change of country alone, for example en-US to en-GB,
        // does not reload the strings.
        super.onConfigurationChanged(newConfig);
        Locale locale = newConfig.locale;
        if (!CoreUtil.equalsNullSafe(locale.getLanguage(), this.locale.getLanguage())) applyLocale(locale);
        // Listeners are told only on a real change; any orientation other than portrait is
        // reported as not portrait.
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            for (OrientationListener l : orientationListeners) {
                l.onOrientationChanged(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Converts the locale to a code, falls back to English when the normalized language is not
     * supported, and loads only that language's file. Unlike initLocale, it does not load
     * lang/en.js first.
     */
    private void applyLocale(Locale locale) {
        String rsLocale = localeToCode(locale);
        String normalizedLangId = RsLocale.normalizeLocale(rsLocale);
        List<String> langs = new ArrayList<>(Arrays.asList(HostModel.supportedLanguages));
        int i = langs.indexOf(normalizedLangId);
        if (i == -1) {
            rsLocale = "en";
            normalizedLangId = "en";
        }
        RsLocale.setDefaultLocale(rsLocale);
        RsLocale.setLocale(rsLocale);
        RsLocale.loadLocale("lang/" + normalizedLangId + ".js", rsLocale);
        this.locale = locale;
        DateNames.clearCache();
    }

    /**
     * Builds "language-COUNTRY" and maps a few codes to the app's own names. For example zh_CN
     * gives "zh-CN" and then "chs", and a locale with no country, such as plain "fr", stays "fr".
     */
    private static String localeToCode(Locale locale) {
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        if (country != null && !CoreUtil.equalsNullSafe(country, "")) lang += "-" + country;
        if ("zh-CN".equals(lang)) lang = "chs";
        if ("zh-HK".equals(lang)) lang = "cht";
        if ("nb-NO".equals(lang)) lang = "no-NO";
        // Java reports Indonesian as "in", so "in-ID" is mapped to "id".
        if ("in-ID".equals(lang)) lang = "id";
        return lang;
    }

    /**
     * Reports widget statistics, restarts the controllers for widgets that the system still has
     * bound, and removes saved widgets whose ids the system no longer knows.
     */
    private void restoreWidgets() {
        Tracker tracker = Host.getInstance().getTracker();
        WidgetConfig widgetConfig = hostModel.getWidgetConfig();
        ArrayList<WidgetState> list = widgetConfig.getWidgets();
        if (Log2.traceWidgets) Log2.log("Restoring widets, size=" + list.size());

        boolean haveWidgets = list.size() != 0;
        tracker.send(new HitBuilders.EventBuilder().setCategory("widget").setAction("have_widgets").setLabel(haveWidgets ? "yes" : "no").build());
        if (haveWidgets) {
            String iconSet = widgetConfig.getIconSet();
            tracker.send(new HitBuilders.EventBuilder().setCategory("widget").setAction("icon_set2").setLabel(iconSet).build());
        }

        ArrayList<Integer> orphans = new ArrayList<>();
        int n = list.size();
        for (int i = 0; i < n; i++) {
            WidgetState widget = list.get(i);
            // Widgets with no provider id are skipped entirely: they are not tracked, restarted or
            // purged.
            if (widget.providerId == -1) continue;
            String providerName = "?";
            // A provider id beyond the names table is tracked under the label "?".
            if (widget.providerId < BaseWidgetProvider.providerNames.length) {
                providerName = BaseWidgetProvider.providerNames[widget.providerId];
            }
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("widget")
                    .setAction("provider")
                    .setLabel(providerName)
                    .build());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            AppWidgetProviderInfo providerInfo = appWidgetManager.getAppWidgetInfo(widget.widgetId);
            // AppWidgetManager returns no info for an id that is no longer bound, for example
            // after the user removed the widget.
            boolean bound = providerInfo != null;
            if (Log2.traceWidgets) Log2.log("restore widget, id=" + widget.widgetId + ", bound=" + bound + ", providerId=" + widget.providerId);
            if (!bound) {
                orphans.add(widget.widgetId);
            }
            else {
                WidgetController widgetController = widgetManager.getController(widget.widgetId);
                // A controller is created and started only when none exists yet for that id, so
                // calling this again does not start a duplicate.
                if (widgetController == null) {
                    widgetController = widgetManager.onWidgetCreated2(this, widget.providerId, widget.widgetId);
                    if (widgetController != null) widgetController.start2();
                }
            }
        }

        // Orphans are removed only after the loop, so the saved widget list is not changed while
        // it is being walked.
        n = orphans.size();
        for (int i = 0; i < n; i++) {
            int wid = orphans.get(i);
            widgetConfig.removeWidget(wid);
            Log2.log( "widget purged, id=" + wid);
        }
        // Saving happens only when something was actually purged.
        if (!orphans.isEmpty()) {
            widgetConfig.notifyIfDirty();
            Options.getMainThreadInstance().invalidate();
        }
    }

    /**
     * Returns null when Float.isNaN recognizes NaN; otherwise it returns an error, which onCreate
     * stores before stopping.
     */
    private Exception runNanTest() {
        float f = Float.NaN;
        boolean ok = Float.isNaN(f);
        return ok ? null : new RuntimeException("NaN test failed");
    }

    /**
     * Needs hostModel and remoteConfigController, so it runs after both are created in onCreate.
     */
    private void initServices() {
        // Beta builds may point the server at a URL stored in the debug settings.
        if (Log2.isBeta) {
            String serverUrl = DebugSettings.getServerUrl();
            if (serverUrl != null) {
                YoServer.geti().setServerUrl(serverUrl);
            }
        }
        // Applies the saved GMT correction before subscribing, so this startup value does not
        // trigger the offset listener.
        DateUtils.setOffsetMinutes(AppSettings.getGmtCorrectionMinutes());
        DateUtils.offsetChangedEvent.add(this.offsetChangeListener);
        this.hostModel.getPurchaseManager().startObservingChanges();
        this.remoteConfigController.start();

        updateWeatherProviders();
        Options.getInstance().onChange.add(this.settingsListener);
        // Validation runs after the settings listener is added, so any change it makes goes
        // through that listener.
        Options.getInstance().validate();
    }

    /**
     * Copies the provider ids from the settings into WeatherManager only when debug logging is on;
     * the forecast and USA forecast ids are set together when either one differs.
     */
    private void updateWeatherProviders() {
        if (Log2.isDebug) {
            String currentProviderId = WeatherProviderSettings.getCurrentProviderId();
            WeatherManager wm = WeatherManager.geti();
            if (!CoreUtil.equalsNullSafe(wm.getCurrentProviderId(), currentProviderId)) {
                wm.setCurrentProviderId(currentProviderId);
            }
            String forecastProviderId = WeatherProviderSettings.getForecastProviderId();
            String usaForecastProviderId = WeatherProviderSettings.getUsaForecastProviderId();
            if (!CoreUtil.equalsNullSafe(wm.getForecastProviderId(), forecastProviderId) || !CoreUtil.equalsNullSafe(wm.getUsaForecastProviderId(), usaForecastProviderId)) {
                wm.setForecastProviderId(forecastProviderId);
                wm.setUsaForecastProviderId(usaForecastProviderId);
            }
        }

        Log2.debugSettingsEnabled = DebugSettings.isEnabled();
    }

    /**
     * Reads the value at "location/digest" in the weather JSON and, if it differs from the stored
     * server info digest, starts a forced reload of that location's info; a missing or empty
     * digest skips the check.
     */
    private static void checkLocationDigest(WeatherLoadTask contentTask) {
        WeatherRequest request = contentTask.getRequest();
        String digest = JsonUtil.getString(JsonUtil.getObject(contentTask.getJson(), "location/digest"), "value");
        if (digest == null || "".equals(digest)) return;
        String locationId = request.locationId;
        ServerLocationInfo info = LocationInfoCollection.geti().get(locationId).getServerInfo();
        // A current-weather result is expected to belong to a location whose server info is
        // already loaded.
        if (info == null) throw new RuntimeException("serverInfo is null");
        boolean ok = info.getDigest().equals(digest);
        if (!ok) {
            Log2.log("Location digest mismatch digest=" + digest + ", serverInfo.digest=" + info.getDigest());
            ServerLocationInfoRequest infoRequest = new ServerLocationInfoRequest(locationId);
            infoRequest.setForceUpdate(true);
            ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(infoRequest, Host.getInstance().getHostModel().getLocationManager());
            task.start();

        }
    }

    /**
     * The service runs when notifications are enabled on a device that is not limited; before
     * Android 5.0 (Lollipop) the temperature option must also be on. Nothing happens unless this
     * wanted state differs from the stored one.
     */
    private void updateOngoingNotification() {
        boolean activate = !DeviceInfo.isLimitedDevice && NotificationSettings.isEnabled();
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            activate = activate &&  NotificationSettings.isTemperatureEnabled();
        }
        if (ongoingNotificationActive != activate)
        {
            ongoingNotificationActive = activate;
            Intent intent = new Intent(this, OngoingNotificationService.class);
            if (activate) {
                // On Android 8.0 (Oreo) and later, startForegroundService is required to start a
                // service while the app may be in the background.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
            else stopService(intent);
            // Listeners are told only when the state actually flips.
            stateChangedEvent.dispatch(null);
        }
    }

    private  void initYoServer2() {
        // Does nothing if the server was already created, so the random server choice is made only
        // once per process.
        if (YoServer.geti() == null) {
            String serverName = pickServerName();
            if (Log2.isDebug) {
            }
            // Beta builds always use the beta channel and override the random choice.
            if (Log2.isBeta) serverName = HostModel.BETA_CHANNEL;
            Log2.log("initYoServer(), server name=" + serverName);
            YoServer.instantiate("http://" + serverName + ".skyapp.example");

            YoServer.geti().version = 2;
            ServerParams params = YoServer.geti().getParams();
            params.put("client", HostModel.PLATFORM_NAME);
            try {
                // The server params carry the app's version name; a NameNotFoundException for the
                // app's own package ends startup with a RuntimeException.
                String appVersion = AppContext.geti().getContext().
                getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                params.put("build", appVersion);
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException(e);
            }
            String locationServerName = pickLocationServer();
            if (Log2.isBeta)
                locationServerName = HostModel.BETA_LOCATION_DB;
            // A system property, when set, replaces the chosen location server URL.
            YoServer.geti().locationServerUrl = System.getProperty(YoServer.SERVER_URL_PROPERTY, "http://" + locationServerName + ".skyapp.example");
            Log2.log("YoServer.locationServerUrl=" + YoServer.geti().locationServerUrl);
        }
    }

    /**
     * Picks one of four server variants with equal chance from a value r in [0, 1): below 0.25
     * gives variant 2, below 0.5 variant 3, below 0.75 variant 4, and anything else variant 1. For
     * example r = 0.6 gives variant 4.
     */
    private String pickServerName() {
        double r = Math.random();
        String name = HostModel.ANDROID_VARIANT_1;
        if (r < 0.25) name = HostModel.ANDROID_VARIANT_2;
        else if (r < 0.5) name = HostModel.ANDROID_VARIANT_3;
        else if (r < 0.75) name = HostModel.ANDROID_VARIANT_4;
        return name;
    }

    private String pickLocationServer() {
        double r = Math.random();
        // Each of the two location databases is chosen with equal chance.
        String name =  (r < 0.5) ? HostModel.LOCATION_DB_1 : HostModel.LOCATION_DB_2;
        return name;
    }

    /**
     * Records the default locale, falls back to English when its normalized language is not
     * supported, then always loads the English strings and loads the chosen language's file over
     * them when it is not English.
     */
    private void initLocale() {
        locale = Locale.getDefault();
        String rsLocale = localeToCode(Locale.getDefault());
        if (Log2.isDebug) {
        }
        String normalizedLangId = RsLocale.normalizeLocale(rsLocale);
        List<String> langs = new ArrayList<>(Arrays.asList(HostModel.supportedLanguages));
        int i = langs.indexOf(normalizedLangId);
        if (i == -1) {
            rsLocale = "en";
            normalizedLangId = "en";
        }

        RsLocale.setDefaultLocale(rsLocale);
        RsLocale.setLocale(rsLocale);
        if (Log2.isDebug) {
        }
        RsLocale.loadLocale("lang/en.js", "en");

        Log2.log("locale lang=" + normalizedLangId);
        if (normalizedLangId != null && !normalizedLangId.equals("en")) {
            RsLocale.loadLocale("lang/" + normalizedLangId + ".js", rsLocale);
        }
    }

    @UiThread
    private void resetStoredSettings() {
        String developerDefaultSystemId = UnitSystems.getInstance().getDefaultSystemId();
        UnitSystems.getInstance().setSystem(developerDefaultSystemId);
        Options.getMainThreadInstance().invalidate();
    }

    private void initWeather() {
        createWeatherModel();
    }

    /**
     * Both fields point at the same Weather object, so a change to one shows in the other.
     */
    private void createWeatherModel() {
        weather = new Weather();
        debugWeather = weather;
    }

    public void markBackground() {
        if (activityVisible) {
            activityVisible = false;
        }

    }

    public void markForeground() {
        if (!activityVisible) {
            activityVisible = true;
        }

    }

    /**
     * Sends the launch event only once for each launch, until markWallpaperStopped resets the
     * flag.
     */
    public void markWallpaperLaunched() {
        if (wallpaperLaunched) return;
        wallpaperLaunched = true;
        getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("system").setAction("wallpaper_launched").build());
    }

    public void markWallpaperStopped() {
        if (!wallpaperLaunched) return;
        wallpaperLaunched = false;
    }

    public static Host getInstance() {
        return instance;
    }

    /**
     * Same as getInstance; both return null before onCreate has run.
     */
    public static Host geti() {
        return instance;
    }

    public @NonNull HostModel getHostModel() {
        return hostModel;
    }

    public WidgetHost getWidgetManager() {
        return widgetManager;
    }

    /**
     * isForeground and isAppActive both report the flag set by markForeground and markBackground.
     */
    public boolean isForeground() {
        return activityVisible;
    }

    public boolean isAppActive() {
        return activityVisible;
    }

    public Tracker getTracker() {
        return AppContext.geti().tracker;
    }

    public RemoteConfigController getRemoteConfigController() {
        return remoteConfigController;
    }

    public boolean isOngoingNotificationActive() {
        return ongoingNotificationActive;
    }

    public SettingsStore getSettingsStore() {
        return settingsStore;
    }

    @UiThread
    public void addOrientationListener(OrientationListener l) {
        orientationListeners.add(l);
    }

    @UiThread
    public void removeOrientationListener(OrientationListener l) {
        orientationListeners.remove(l);
    }

    public interface OrientationListener {
        void onOrientationChanged(boolean isPortrait);
    }

    public @Nullable StageController getAppRatingHelper() {
        return appRatingHelper;
    }

    public void setAppRatingHelper(@Nullable StageController helper) {
        appRatingHelper = helper;
    }

    public AdmobInterstitialOwner getInterstitialOwner() {
        return interstitialOwner;
    }
}
