/*
 * Switches an activity between full-screen and normal system UI. The method used depends on the
 * API level. KitKat and later get sticky immersive view flags. Jelly Bean through 4.3 get view
 * flags for fullscreen and optionally hidden navigation. Earlier versions toggle the window's
 * FLAG_FULLSCREEN.
 */
package yo.lib.skyeraser.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Helper for appying immersive system UI settings for compatibility.
 */

public class SystemUiHelper {

    /**
     Apply flags to {@code activityContentView} for currently available SDK versions
      * @param activity activity
     * @param activityContentView content view in activity, usually root
     * @param immersive is immersive ui needed
     * @param hideNavigation should the navigation bar be hidden as well
     */
    public static void setImmersive(final Activity activity, ViewGroup activityContentView, boolean immersive, boolean hideNavigation) {
        // Sticky immersive mode requires KitKat, so newer devices take this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            applyKitKatFlags(activityContentView, immersive, hideNavigation);
        } else {
            int newUiFlags = 0;
            if (immersive) {
                // Before Jelly Bean, SYSTEM_UI_FLAG_FULLSCREEN is not available, so the window
                // flag is used instead.
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    newUiFlags = View.SYSTEM_UI_FLAG_FULLSCREEN;

                    if (hideNavigation) {
                        newUiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    }
                }
            }
            else {
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    // setFlags changes only the bits in the mask, FLAG_FORCE_NOT_FULLSCREEN,
                    // setting them to the matching bits of the first argument.
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                }
            }

            // When not immersive, newUiFlags is still 0 here, so this call clears any earlier
            // fullscreen or hide-navigation flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                activityContentView.setSystemUiVisibility(newUiFlags);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void applyKitKatFlags(ViewGroup rootView, boolean immersive, boolean hideNavigation) {
        int uiFlags = 0;

        // With immersive false, uiFlags stays 0, and setting it clears all earlier flags so the
        // system bars return.
        if (immersive) {
            uiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (hideNavigation) {
                // LAYOUT_HIDE_NAVIGATION lays the content out beneath the navigation bar so it
                // does not jump when the bar hides.
                uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
        }

        rootView.setSystemUiVisibility(uiFlags);
    }
}
