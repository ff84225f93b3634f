/*
 * Static color helpers: the average color of a bitmap row, and a shared slot for the HSV
 * thresholds last chosen from a sample color.
 */
package yo.lib.skyeraser.colorkill;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ColorUtils {

    private static int[] scratchA = new int[4];
    private static int[] scratchB = new int[4];
    private static HsvThresholds thresholds = new HsvThresholds(15);

    private static int sensitivity = 15;

    /**
     * Only the top row is read (y 0, height 1), so the result is that row's mean per channel.
     * Bitmaps without alpha report alpha 255.
     */
    public static int averageColor(Bitmap bitmap) {
        boolean hasAlpha = bitmap.hasAlpha();
        int sumAlpha = 0;
        int sumRed = 0;
        int sumGreen = 0;
        int sumBlue = 0;
        int width = bitmap.getWidth();
        int[] pixels = new int[width];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(),
                0, 0, bitmap.getWidth(), 1);

        for (int color : pixels) {
            sumRed += (color >> 16) & 0xFF;
            sumGreen += (color >> 8) & 0xFF;
            sumBlue += (color) & 0xFF;
            if (hasAlpha) {
                // The unsigned shift keeps alpha in 0 to 255 instead of sign-extending it.
                sumAlpha += (color) >>> 24;
            }
        }

        return Color.argb(
                hasAlpha ? sumAlpha / width : 255,  // average of alpha channel's values
                sumRed / width,                     // average of red channel's values
                sumGreen / width,                   // average of green channel's values
                sumBlue / width);                   // average of blue channel's values

    }

    public static void setThresholds(HsvThresholds thresholds) {
        // Stores the reference, so later setPixel calls on the same object show up here.
        ColorUtils.thresholds = thresholds;
    }

}
