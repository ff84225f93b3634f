/*
 * Screen measurements from DisplayMetrics and the default Display: the smaller side in dp, the
 * pixel size chosen by API level, and a tablet test built on the first.
 */
package rs.lib.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtil {

    public static int getSmallestScreenWidthDp(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Pixels divided by density give dp, e.g. 1080x1920 at density 3.0 is 360x640, so 360 is
        // returned.
        float screenWidthDp = metrics.widthPixels / metrics.density;
        float screenHeightDp = metrics.heightPixels / metrics.density;
        return (int) Math.min(screenWidthDp, screenHeightDp);
    }

    public static int[] getScreenSize(Context context) {
        int[] screenSize = new int[2];
        DisplayMetrics metrics = new DisplayMetrics();
        Point size = new Point();

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        display.getMetrics(metrics);

        // API 17 and later report the full physical size including system bars; API 13 to 16 use
        // getSize, which leaves out decorations; earlier releases fall back to the metrics.
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(size);
            screenSize[0] = size.x;
            screenSize[1] = size.y;
        } else if (Build.VERSION.SDK_INT >= 13) {
            display.getSize(size);
            screenSize[0] = size.x;
            screenSize[1] = size.y;
        } else {
            int realWidth;
            int realHeight;
            realWidth = metrics.widthPixels;
            realHeight = metrics.heightPixels;
            screenSize[0] = realWidth;
            screenSize[1] = realHeight;
        }

        return screenSize;
    }


    public static boolean isTablet(Context context) {
        // A smallest width of 600 dp or more counts as a tablet, so a 360 dp phone is not one.
        return getSmallestScreenWidthDp(context) >= 600;
    }

}
