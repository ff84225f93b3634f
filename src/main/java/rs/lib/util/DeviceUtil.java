/*
 * Device and platform queries that take a Context and ask PackageManager, system services,
 * resources or secure settings, with branches on Build.VERSION.SDK_INT so older releases use older
 * APIs. Most methods answer a yes or no or a size. openUrl takes its context from
 * AppContext.getInstance() and logs through Log2 when no activity can open the link. No state is
 * kept between calls.
 */
package rs.lib.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import java.util.List;

import rs.lib.AppContext;
import rs.lib.Log2;

/**
 * Device related utility functions.
 */
public class DeviceUtil {

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        boolean installed;
        try {
            // A NameNotFoundException means the package is not installed, so it is turned into
            // false instead of passing to the caller.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static boolean hasLocationFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
    }

    public static boolean hasNavigationBar(Context context) {
        boolean hasMenuKey = false;
        // Before API 14 the menu-key query is not made, and the device is treated as having no
        // permanent menu key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            hasMenuKey = hasPermanentMenuKey2(context);
        }
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        // A navigation bar is assumed only when the device reports neither a permanent menu key
        // nor a hardware back key.
        boolean hasNavigationBar = !hasMenuKey && !hasBackKey;
        return hasNavigationBar;
    }

    public static float getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // The dimension is looked up by name in the framework's "android" package; getIdentifier
        // returns 0 when it is absent, giving height 0.
        int resourceId =
                resources.getIdentifier("navigation_bar_height", "dimen", "android");
        float dimension;
        if (resourceId > 0) {
            dimension = resources.getDimensionPixelSize(resourceId);
        } else {
            dimension = 0; // No such resource.
        }
        return dimension;
    }

    // wrapper for call with newer API version that requires a higher API level
    // the actual call will be executed only if device supports it
    @TargetApi(14)
    static boolean hasPermanentMenuKey2(Context context) {
        boolean hasKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        return hasKey;
    }

    public static double getUsedHeapMemory() {
        // Used heap is total minus free in MiB; the result is max minus used, the MiB still
        // obtainable. Example: max 256, total 64, free 16 gives used 48 and returns 208.
        double used = Runtime.getRuntime().totalMemory() / 1048576.0 - Runtime.getRuntime().freeMemory() / 1048576.0;
        double available = Runtime.getRuntime().maxMemory() / 1048576.0;
        return available - used;
    }

    @TargetApi(21)
    public static Interpolator getDefaultInterpolator(Context context) {
        Interpolator interpolator;
        // API 21 and later load the platform fast_out_slow_in curve; older releases fall back to
        // AccelerateDecelerateInterpolator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            interpolator =  AnimationUtils.loadInterpolator(context, android.R.interpolator.fast_out_slow_in);
        } else {
            interpolator = new AccelerateDecelerateInterpolator();

        }
        return interpolator;
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; a match is made on the fully qualified
        // class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTelevision(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        boolean isTv = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        return isTv;
    }

    public static boolean isIntentResolvable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which an implicit
        // startActivity needs.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean isIntentSafe = activities.size() > 0;
        return isIntentSafe;
    }

    public static boolean isLocationEnabled(Context context) {
        boolean enabled = true;
        // API 19 and later read LOCATION_MODE, treating a missing setting as disabled; older
        // releases count location as enabled when the allowed-providers list is non-empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                enabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                Log2.logException(e);
                enabled = false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            enabled = !TextUtils.isEmpty(locationProviders);
        }
        return enabled;
    }

    public static void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from an application
        // context, not from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        try {
            AppContext.getInstance().getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A URL with no handling activity is only logged; the caller gets no error.
            Log2.logException(e);
        }
    }
}
