/*
 * Builds a downscaled, rotation-corrected copy of the full photo with its mask tinted light blue
 * and blended on top. Two small helpers fit an image to a view and rotate a matrix back into
 * positive coordinates.
 */
package yo.lib.skyeraser.colorkill;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.util.RectMath;

public class ColorKillerPreview {

    /**
     * The smaller ratio keeps the whole image inside the view: a 2000x2000 image in a 1000x500
     * view gives min(0.25, 0.5) = 0.25.
     */
    public static float fitScale(float viewWidth, float viewHeight, float imageWidth, float imageHeight) {
        return Math.min(viewHeight / imageHeight, viewWidth / imageWidth);
    }

    public static Bitmap createPreview(PhotoData photoData, int PREVIEW_SIZE) {

        int fullw = photoData.fullBitmap.getWidth();
        int fullh = photoData.fullBitmap.getHeight();
        int rotation = photoData.landscapeInfo.getManifest().getRotation();
        if (rotation / 90 % 2 != 0) {
            int tmp = fullh;
            fullh = fullw;
            fullw = tmp;
        }

        // Width is fixed at PREVIEW_SIZE and height follows the same ratio. For example, a rotated
        // 3000x4000 photo with PREVIEW_SIZE 600 gives scale 0.2 and nh 800.
        float scale = (float) PREVIEW_SIZE / (float) fullw;
        int nh = (int) (fullh * scale);
        Rect rect = new Rect(0, 0, PREVIEW_SIZE, nh);

        Matrix matrix = new Matrix();
        // The matrix is built from the unrotated bitmap size and reused for the mask below, so
        // photo and mask are drawn with the same transform.
        RectMath.rotatedCenterMatrix(photoData.fullBitmap.getWidth(), photoData.fullBitmap.getHeight(), rect, matrix, photoData.landscapeInfo.getManifest().getRotation());

        Bitmap previewBitmap = Bitmap.createBitmap(PREVIEW_SIZE, nh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(previewBitmap);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(photoData.fullBitmap, 0.0f, 0.0f, (Paint) null);

        // combine mask with the color filter

        Bitmap maskCopy = Bitmap.createBitmap(PREVIEW_SIZE, nh, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(maskCopy);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(photoData.previewBitmap, 0.0f, 0.0f, (Paint) null);

        Paint paint = new Paint();
        // SRC_IN with a fixed color replaces every drawn pixel's color while keeping its alpha, so
        // only the mask's shape survives.
        paint.setColorFilter(new PorterDuffColorFilter(0xff84c2ff, PorterDuff.Mode.SRC_IN)); // light blue
        Canvas canvas12 = new Canvas(maskCopy);
        canvas12.drawBitmap(maskCopy, 0.0f, 0.0f, paint);

        Canvas canvas123 = new Canvas(previewBitmap);
        Paint paintAlpha = new Paint();
        paintAlpha.setAlpha(180);
        canvas123.drawBitmap(maskCopy, 0.0f, 0.0f, paintAlpha);

        maskCopy.recycle();

        return previewBitmap;
    }

    public static void applyRotation(Matrix matrix, int rotation, float dx, float dy) {
        // Rotation about the origin moves the content into negative coordinates, and the
        // translation shifts it back. Any other angle is rotated without translation.
        matrix.postRotate(rotation);

        if (rotation == 90) {
            matrix.postTranslate(dy, 0);
        } else if (rotation == 180) {
            matrix.postTranslate(dx, dy);
        } else if (rotation == 270) {
            matrix.postTranslate(0, dx);
        }
    }


}
