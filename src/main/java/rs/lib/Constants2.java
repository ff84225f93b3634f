/*
 * Reads the device's display metrics, configuration, touch slop and memory class into static
 * fields, once, in initialize(Context). It sets ready only at its last step. Until that call the
 * fields keep the defaults of an mdpi phone: density 1, 160 dpi, level 1. Many fields are aliases
 * that initialize gives the same value, so code reading any of the names sees the same profile.
 * The level helpers turn a dpi level index into its scale factor and clamp indices that are out of
 * range. initialize also copies the density into RsSystem.displayScale.
 */
package rs.lib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

/**
 * The device profile: screen density, dpi level and the form factor, read from the context once by initialize().
 * Dpi levels index dpiIds and pathPrefixes: 0 ldpi, 1 mdpi, 2 hdpi, 3 xhdpi, 4 xxhdpi, 5 xxxhdpi.
 */
public class Constants2 {
	public static final String[] dpiIds = new String[] {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
	public static final String[] pathPrefixes = dpiIds;
	/**
	 * Runs parallel to dpiIds: index i holds the density factor of that bucket, so level 2 (hdpi)
	 * scales by 1.5.
	 */
	private static final float[] DPI_SCALES = new float[] {0.75f, 1f, 1.5f, 2f, 3f, 4f};

	/**
	 * Becomes true only after every field below has been written, so a reader that checks it never
	 * sees a half-filled profile.
	 */
	public static boolean ready = false;

	public static float density = 1;
	public static float dpi = 160;
	public static float screenDpi = 160;
	public static float dpiScale = 1;
	public static float uiScale = 1;
	public static int dpiId = 1;
	public static int dpiIndex = 1;
	public static int dpiLevel = 1;
	public static int touchSlop = 8;
	public static int dragThreshold = 8;
	/**
	 * 100 density-independent pixels in real pixels: initialize sets it to 100 * density, e.g. 300
	 * at density 3.
	 */
	public static float scrollUnit = 100;

	// form factor
	public static boolean isAndroid = true;
	public static boolean isDesktop = false;
	public static boolean isTv = false;
	public static boolean tv = false;
	public static boolean CONDENSED = false;
	public static boolean isPhone = true;
	public static boolean isTablet = false;
	public static boolean isLarge = false;
	public static boolean isLargeScreen = false;
	public static boolean largeScreen = false;
	public static boolean mediumScreen = false;
	public static boolean largeUi = false;
	public static boolean compact = false;
	public static boolean isCompact = false;
	public static boolean compactLayout = false;
	public static boolean isWideLayout = false;
	public static boolean isMiui = false;
	public static boolean isLimitedDevice = false;

	// build and product switches
	public static boolean debug = false;
	public static boolean isDebugBuild = false;
	public static boolean isTestBuild = false;
	public static boolean CUSTOM_LOCATION = false;
	public static boolean RECENT_MIGRATION_OPTION = false;
	public static boolean landscapesUnlocked = false;
	public static boolean skipGuides = false;
	public static boolean alwaysShowInfo = false;
	public static boolean showDayOutline = false;
	public static boolean hidePhotoButtons = false;
	public static boolean parallaxDisabled = false;
	public static boolean portraitMorphOnly = false;
	public static boolean lockPortrait = false;
	public static boolean orientationLockEnabled = false;
	public static boolean opaqueUi = false;

	/**
	 * Only initialize writes these, so they keep the pixel size of the orientation the display had
	 * at that call.
	 */
	private static int displayWidth;
	private static int displayHeight;

	public static void initialize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		density = dm.density;
		dpi = dm.densityDpi;
		screenDpi = dm.densityDpi;
		displayWidth = dm.widthPixels;
		displayHeight = dm.heightPixels;
		// The level comes from the densityDpi bucket, but dpiScale and uiScale take the exact
		// density. A 420 dpi screen is level 4 (xxhdpi) while its dpiScale is 2.625, not 3.
		dpiId = dpiToLevel(dm.densityDpi);
		dpiIndex = dpiId;
		dpiLevel = dpiId;
		dpiScale = density;
		uiScale = density;
		scrollUnit = 100 * density;
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		dragThreshold = touchSlop;

		Configuration config = context.getResources().getConfiguration();
		// Large and xlarge both count as a large screen, and a large screen alone makes the device
		// a tablet.
		int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		isLargeScreen = size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		largeScreen = isLargeScreen;
		isLarge = isLargeScreen;
		mediumScreen = size == Configuration.SCREENLAYOUT_SIZE_NORMAL;
		isTablet = isLargeScreen;
		largeUi = isLargeScreen;
		// OR-ed so that an isTv set to true before initialize stays true even without the leanback
		// feature.
		isTv = isTv || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
		tv = isTv;
		CONDENSED = isTv;
		// Phone means neither tablet nor TV, so a TV with a normal screen size is not a phone.
		isPhone = !isTablet && !isTv;
		compact = isPhone;
		isCompact = compact;
		compactLayout = compact;
		// the phone's inspector has no width of its own and spans the folder; the tablet's and the TV's keep theirs
		isWideLayout = compact;
		isMiui = "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
		RsSystem.displayScale = density;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// A null service leaves isLimitedDevice false.
		isLimitedDevice = am != null && am.isLowRamDevice();
		ready = true;
	}

	/**
	 * Each bucket's bound is inclusive. 240 gives 2, 280 falls between 240 and 320 and gives 3,
	 * and anything above 480 gives 5.
	 */
	private static int dpiToLevel(int densityDpi) {
		if (densityDpi <= DisplayMetrics.DENSITY_LOW) return 0;
		if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) return 1;
		if (densityDpi <= DisplayMetrics.DENSITY_HIGH) return 2;
		if (densityDpi <= DisplayMetrics.DENSITY_XHIGH) return 3;
		if (densityDpi <= DisplayMetrics.DENSITY_XXHIGH) return 4;
		return 5;
	}

	public static float dpiIdToScale(int id) {
		// Clamps the index to 0..5, so -1 gives 0.75 and 9 gives 4.
		return DPI_SCALES[Math.max(0, Math.min(DPI_SCALES.length - 1, id))];
	}

	public static float getDpiScale(int level) {
		return dpiIdToScale(level);
	}

	public static float getScaleForDpi(int level) {
		return dpiIdToScale(level);
	}

	public static float getUnitScale(int level) {
		return dpiIdToScale(level);
	}

	public static int getDpiLevel() {
		return dpiLevel;
	}

	public static float getDpiScale() {
		return dpiScale;
	}

	public static int getDisplayWidth() {
		return displayWidth;
	}

	public static int getDisplayHeight() {
		return displayHeight;
	}

	public static int getScreenWidth() {
		return displayWidth;
	}

	public static int getScreenHeight() {
		return displayHeight;
	}

	public static int getDeviceWidth() {
		return displayWidth;
	}

	public static int getDeviceHeight() {
		return displayHeight;
	}

	public static boolean isConnectionDetectionSupported() {
		return !isTv;
	}
}
