package yo.lib.skyeraser.util;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.IntRange;

import yo.lib.skyeraser.colorkill.ColorKillerPreview;

/**
 * Helpers for rectangle math.
 */
public final class RectMath {

    /**
     * Grows current, keeping its aspect ratio, until it is not smaller than bounds,
     * then moves it so that it covers bounds.
     * @param current current rectangle
     * @param bounds max bounds
     */
    public static void clampInside(RectF current, RectF bounds) {

        // A zero height gives an infinite or NaN ratio and breaks the insets below.
        float ratio = current.width() / current.height();
        // fix shape if current is lesser than bounds
        if (current.width() < bounds.width()) {
            // Delta is negative, so the inset grows the rect; e.g. width 80 against 100 insets by
            // -10 horizontally, growing the width to 100.
            float delta = current.width() - bounds.width();
            current.inset(delta/2, delta/ratio/2);
        }
        if (current.height() < bounds.height()) {
            float delta = current.height() - bounds.height();
            current.inset(delta * ratio /2, delta/2);
        }
        // Only shifts position once the rect is at least as large as bounds, so it ends fully
        // covering them.
        if (current.width() >= bounds.width() && current.height() >= bounds.height()) {
            if (current.left > bounds.left ) {
                current.offsetTo(bounds.left, current.top);
            } if (current.top > bounds.top) {
                current.offsetTo(current.left, bounds.top);
            } if (current.right < bounds.right) {
                current.offset(bounds.right - current.right, 0);
            } if (current.bottom < bounds.bottom) {
                current.offset(0, bounds.bottom - current.bottom);
            }
        }
    }

    /**
     * Interpolates bounds between two rect.
     * @param target target rect for interpolation
     * @param fraction in range of 0 - 1
     * @param from start rect
     * @param to end rect
     */
    public static void interpolate(RectF target, float fraction, RectF from, RectF to) {

        // Linear blend: fraction 0 gives from, 1 gives to; values outside 0..1 extrapolate.
        target.left = from.left * (1 - fraction) + to.left * fraction;
        target.top = from.top * (1 - fraction) + to.top * fraction;
        target.right = from.right * (1 - fraction) + to.right * fraction;
        target.bottom = from.bottom * (1 - fraction) + to.bottom * fraction;
    }

    /**
     * Creates image matrix to stay resized image bounded by specified rect.
     * Image is scaled to the rectangle width.
     * Image bottom will be aligned by rectangle,
     * @param width source image width
     * @param height source image height
     * @param bounds target bounds
     *
     */
    public static void alignBottomMatrix(int width, int height, Rect bounds, Matrix outMatrix) {
        float scale = ((float)bounds.width()) / width;
        float left = bounds.left;
        // Places the scaled image so its bottom edge meets bounds.bottom; taller images extend
        // above bounds.top.
        float top = bounds.top + bounds.height() - scale * height;
        // Post-operations apply after anything already in outMatrix, so the caller should pass a
        // reset matrix.
        outMatrix.postScale(scale, scale);
        outMatrix.postTranslate(left, top);
    }


    /**
     * Creates rotated image matrix.
     * Image bottom will be aligned by rectangle
     *
     * @param width source image width
     * @param height source image height
     * @param bounds target bounds
     * @param rotationAngle rotation angle
     */
    public static void rotatedBottomMatrix(int width,
                                           int height,
                                           Rect bounds,
                                           @IntRange(from = 0, to = 360) final int rotationAngle,
                                           Matrix outMatrix) {
        ColorKillerPreview.applyRotation(outMatrix, rotationAngle, width, height);
        int rotationRatio = rotationAngle / 90;
        // After the swap, height holds the original width for 0 and 180 degrees and the original
        // height for 90 and 270 degrees.
        boolean evenRatio = rotationRatio % 2 == 0;
        if (evenRatio){
            int tmp = height;
            height = width;
            width = tmp;
        }
        // here height holds the width of the rotated image
        float scale = ((float)bounds.width()) / height;
        float left = bounds.left;
        float top = bounds.top + bounds.height() - width * scale;
        outMatrix.postScale(scale, scale);
        outMatrix.postTranslate(left, top);
    }

    /**
     * Creates rotated image matrix.
     * Image will be centered vertically in rectangle
     *
     * @param width source image width
     * @param height source image height
     * @param bounds target bounds
     * @param rotationAngle rotation angle
     */
    public static void rotatedCenterMatrix(int width,
                                           int height,
                                           Rect bounds,
                                           Matrix outMatrix,
                                           int rotationAngle) {
        ColorKillerPreview.applyRotation(outMatrix, rotationAngle, width, height);
        int rotationRatio = rotationAngle / 90;
        boolean evenRatio = rotationRatio % 2 == 0;
        if (evenRatio){
            int tmp = height;
            height = width;
            width = tmp;
        }
        // here height holds the width of the rotated image
        float scale = ((float)bounds.width()) / height;
        float left = bounds.left;
        // Centres vertically: the top sits half the scaled height above the middle of bounds.
        float top = bounds.top + bounds.height()/2 - width * scale / 2.0f;
        outMatrix.postScale(scale, scale);
        outMatrix.postTranslate(left, top);
    }
}
