/*
 * Drives native HSV processing from the "hsv" library on a mask bitmap and a result bitmap. The
 * constructor pushes default hue, saturation and value ranges to native code. setSampleColor turns
 * a color into an HSV window and pushes its bounds. applyKillAt then runs the native pass at a
 * point, once setMask has supplied a mask.
 */
package yo.lib.skyeraser.colorkill;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class ColorKiller {

    /**
     * Built once with sensitivity 50 and reused by every setSampleColor call, which replaces its
     * min and max arrays.
     */
    private HsvThresholds hsvThresholds;
    private Bitmap mask;
    private Bitmap result;
    private Bitmap overlay;

    private final int maskColor;

    private float hueRange = 70.0f;
    private float saturationRange = 0.15f;
    private float valueRange = 70.0f;
    private int sensitivity = 50;
    private static final String TAG = ColorKiller.class.getCanonicalName();

    static {
        // Runs on class initialization, so the native methods are bound before the constructor
        // calls updateThresholdValues.
        System.loadLibrary("hsv");
    }

    public static final int[] DEFAULT_THRESHOLDS = new int[] { 40, 10, 10 };

    public ColorKiller(int maskColor) {
        this.maskColor = maskColor;
        this.hsvThresholds = new HsvThresholds(this.sensitivity);
        initThresholds();
    }

    /**
     * Returns false when no mask is set or the point lies outside it. Coordinates are cast to int,
     * truncating toward zero, so x = -0.5 becomes 0 and passes the bounds check.
     */
    public boolean applyKillAt(float x, float y) {
        boolean isApplied = false;
        if (this.mask != null) {
            int height = this.mask.getHeight();
            int width = this.mask.getWidth();

            // Do not apply the kill if the point is outside of the bitmap bounds
            if ( (int)y < 0 || (int)y >= height || (int)x < 0 || (int)x >= width) {
                return isApplied;
            }

            this.processHsv(this.mask, this.result, null, (int) y, (int) x, this.maskColor);

            if (this.overlay != null) {
                Canvas canvas = new Canvas(this.result);
                Paint paint = new Paint();
                // DST_OUT keeps result only where the overlay is transparent, scaling its alpha by
                // one minus the overlay alpha.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                canvas.drawBitmap(this.overlay, 0.0f, 0.0f, paint);
            }

            isApplied = true;
        }
        return isApplied;
    }

    private native void processHsv(Bitmap fullScreenMask, Bitmap fullScreenPreview, Bitmap outMask, int y, int x, int mode);
    private native void updateThresholdValues(float hueRange, float satRange, float valRange);
    private native void updateHSVThresholds(float minH, float maxH, float minS, float maxS, float minV, float maxV);

    public void setMask(Bitmap mask) {
        this.mask = mask;
    }

    public void setResult(Bitmap result) {
        this.result = result;
    }

    private void initThresholds() {
        updateThresholdValues(getHueRange(), getSaturationRange(), getValueRange());
    }

    public float getHueRange() {
        return this.hueRange;
    }

    public float getSaturationRange() {
        return this.saturationRange;
    }

    public float getValueRange() {
        return this.valueRange;
    }


    /**
     * color is passed to setPixel, which treats it as an ARGB color. The derived HSV window is
     * stored in ColorUtils and sent to native code as min/max pairs.
     */
    public void setSampleColor(int color) {
        HsvThresholds thresholds = this.hsvThresholds;
        thresholds.setPixel(color);
        ColorUtils.setThresholds(thresholds);
        // Hue bounds are in degrees (0 to 360), and saturation and value bounds are in 0 to 1, as
        // produced by Color.colorToHSV.
        updateHSVThresholds(thresholds.getMinHsv()[0], thresholds.getMaxHsv()[0], thresholds.getMinHsv()[1], thresholds.getMaxHsv()[1], thresholds.getMinHsv()[2], thresholds.getMaxHsv()[2]);
    }

    /**
     * Only the overlay is recycled; the mask and result bitmaps stay with whoever supplied them.
     */
    public void dispose() {
        if(overlay != null) {
            this.overlay.recycle();
            overlay = null;
        }
    }

}
