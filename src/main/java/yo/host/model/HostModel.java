/*
 * Builds the app model once, from an Android context: the location manager with its position
 * monitor attached, widget settings, favorite landscapes and one purchase manager. The constructor
 * also derives the static build flags from StoreConfig.store. Static helpers then answer build
 * questions (edition, test build, first launch) and pick store and rate links from the build's
 * store, using the package name of the application context kept by the constructor.
 * getUsedLocationIds gathers every location the app still refers to, with ids normalized and
 * duplicates merged.
 */
package yo.host.model;

import android.content.Context;
import android.provider.Settings;

import java.util.HashSet;

import yo.host.model.options.AppSettings;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.stage.landscape.FavoriteLandscapes;
import yo.widget.WidgetConfig;
import yo.widget.WidgetState;

/**
 * The application's model: locations, widgets, favorite landscapes and purchases, plus the build's
 * edition, store and server names.
 */
public class HostModel {
    /**
     * The build's edition; PurchaseManager treats only FREE as limited.
     */
    public enum Edition {FREE, UNLIMITED}

    /**
     * The store a build is made for. It decides the store link format and the isAmazonBuild,
     * isProduction and isTestBuild flags.
     */
    public enum Store {PLAY_STORE, BETA, SAMSUNG_APPS, AMAZON, APPLAND, HUAWEI}

    public static final String PLATFORM_NAME = "android";
    public static final String ANDROID_VARIANT_1 = "android1";
    public static final String ANDROID_VARIANT_2 = "android2";
    public static final String ANDROID_VARIANT_3 = "android3";
    public static final String ANDROID_VARIANT_4 = "android4";
    public static final String BETA_CHANNEL = "beta";
    public static final String LOCATION_DB_1 = "locations1";
    public static final String LOCATION_DB_2 = "locations2";
    public static final String BETA_LOCATION_DB = "locations-beta";
    public static final String WEBSITE_URL = "http://weather.example";
    /** The languages that the app has text for (assets lang/ID.js). */
    public static final String[] supportedLanguages = new String[] {"en"};
    private static final String CRASH_REPORT_APP_ID = "00000000000000000000000000000000";

    /**
     * With the default UNLIMITED, isFreeEdition() is false and PurchaseManager never limits,
     * unless this is changed.
     */
    public static Edition edition = Edition.UNLIMITED;
    public static boolean isDevBuild = false;
    /**
     * isAmazonBuild, isProduction and isTestLab are overwritten by the constructor. Read before
     * construction, they hold these defaults.
     */
    public static boolean isProduction = false;
    public static boolean isAmazonBuild = false;
    public static boolean isTestLab = false;
    public static boolean rateOfferDisabled = false;

    /**
     * The application context, not the caller's, so a static field does not keep an activity
     * alive. Static helpers that read it, such as getAppStoreUrl, throw NullPointerException until
     * a HostModel has been constructed.
     */
    private static Context context;
    public boolean autoLocate = false;
    private final LocationManager locationManager;
    private final WidgetConfig widgetConfig = new WidgetConfig();
    private final FavoriteLandscapes favoriteLandscapes = new FavoriteLandscapes();
    private final PurchaseManager purchaseManager = new PurchaseManager();

    public HostModel(Context context) {
        HostModel.context = context.getApplicationContext();
        // The flags are computed once from StoreConfig.store at this point, so a later change to
        // StoreConfig.store does not update them.
        isAmazonBuild = StoreConfig.store == Store.AMAZON;
        // Example: a release build for PLAY_STORE gives isProduction true; a BETA build or a dev
        // build gives false.
        isProduction = !isDevBuild && StoreConfig.store != Store.BETA;
        // Reads a system setting; only the exact text "true" sets the flag, and a missing setting
        // (null) leaves it false.
        isTestLab = "true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"));
        locationManager = new LocationManager(context);
        // The monitor needs the manager it reports to, so the manager is created first and then
        // given the monitor.
        locationManager.setGeoLocationMonitor(new GoogleLocationMonitor(locationManager, context));
    }

    public static boolean isFreeEdition() {
        return edition == Edition.FREE;
    }

    public static boolean isTestBuild() {
        return isDevBuild || StoreConfig.store == Store.BETA;
    }

    /**
     * True on the first launch of the app's screen (the launch count is raised as it opens).
     */
    public static boolean isFirstLaunch() {
        // Example: count 1 gives true, count 2 gives false; a count of 0 also gives true.
        return AppSettings.getLaunchCount() <= 1;
    }

    public static boolean canRate() {
        // False for stores without an app store link; with the current switch that means APPLAND.
        return getRateUrl() != null;
    }

    public static String getLicenseKey() {
        return CRASH_REPORT_APP_ID;
    }

    /**
     * The app's page in the store app of the build's store, null where there is none.
     */
    public static String getAppStoreUrl() {
        // Every store link is built from the package name.
        String id = context.getPackageName();
        switch (StoreConfig.store) {
            case PLAY_STORE:
            case BETA:
                return "market://details?id=" + id;
            case SAMSUNG_APPS:
                return "samsungapps://ProductDetail/" + id;
            case AMAZON:
                return "amzn://apps/android?p=" + id;
            case HUAWEI:
                return "appmarket://details?id=" + id;
            default:
                return null;
        }
    }

    public static String getStoreUrl() {
        String url = getAppStoreUrl();
        // Falls back to the website when the build's store has no app page.
        return url != null ? url : getWebsiteUrl();
    }

    public static String getRateUrl() {
        return getAppStoreUrl();
    }

    public static String getWebsiteUrl() {
        return WEBSITE_URL;
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public PurchaseManager getPurchaseManager() {
        return purchaseManager;
    }

    /**
     * getPurchaseManager, getFeatureLock and getLicenseManager all return the same object, so
     * state and signals are shared.
     */
    public PurchaseManager getFeatureLock() {
        return purchaseManager;
    }

    public PurchaseManager getLicenseManager() {
        return purchaseManager;
    }

    public FavoriteLandscapes getFavoriteLandscapes() {
        return favoriteLandscapes;
    }

    public WidgetConfig getWidgetConfig() {
        return widgetConfig;
    }

    /**
     * The location's own landscape, else the default favorite landscape.
     */
    public String getLocationLandscapeId(String locationId) {
        // An unresolvable id gives null, skips the lookup and falls through to the default
        // favorite.
        String id = locationManager.resolveId(locationId);
        LocationInfo info = id == null ? null : LocationInfoCollection.geti().get(id);
        String landscapeId = info == null ? null : info.getLandscapeId();
        return landscapeId != null ? landscapeId : favoriteLandscapes.getDefaultId();
    }

    /**
     * Normalized ids of the locations in use: home, recent and favorite locations and those that
     * widgets show.
     */
    public HashSet<String> getUsedLocationIds() {
        // A set, so a location that is, say, both home and a favorite appears once after
        // normalization.
        HashSet<String> ids = new HashSet<>();
        String homeId = locationManager.resolveHomeId();
        if (homeId != null) ids.add(LocationUtil.normalizeId(homeId));
        for (String id : locationManager.getRecentLocations()) ids.add(LocationUtil.normalizeId(id));
        for (String id : locationManager.getFavoriteLocations()) ids.add(LocationUtil.normalizeId(id));
        for (WidgetState widget : widgetConfig.getWidgets()) {
            // Widget location ids are resolved first; widgets whose id resolves to null add
            // nothing.
            String id = locationManager.resolveId(widget.locationId);
            if (id != null) ids.add(LocationUtil.normalizeId(id));
        }
        return ids;
    }
}
