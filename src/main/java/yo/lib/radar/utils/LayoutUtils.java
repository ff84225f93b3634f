package yo.lib.radar.utils;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * Pixel sizes and right-to-left aware positions for views.
 */
public class LayoutUtils {

    public static int convertDipToPixels(Context context, int dip) {
        return Constants.convertDipToPixels(context, dip);
    }

    public static int getDimen(Context context, int id) {
        return context.getResources().getDimensionPixelSize(id);
    }

    public static boolean isRtl(View view) {
        return ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Sums the offsets along the layout direction: as they are when left to right, negated when
     * right to left, where positions count leftwards from the right edge.
     */
    public static int performRtlDependantAddition(boolean rtl, int... values) {
        int sum = 0;
        for (int value : values) {
            sum += value;
        }
        return rtl ? -sum : sum;
    }
}
