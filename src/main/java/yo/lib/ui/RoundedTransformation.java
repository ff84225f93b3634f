/*
 * Paints the source through a clamped bitmap shader into a new ARGB bitmap of the same size, so
 * only the inset rounded rectangle gets pixels and the rest stays transparent. The source is then
 * recycled, and key() tells Picasso's cache one setting from another.
 */
package yo.lib.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the corners of a picture with the given radius, leaving a
 * margin of the given width around it (pixels).
 */
public class RoundedTransformation implements Transformation {
    private final int myRadius;
    private final int myMargin;

    public RoundedTransformation(int radius, int margin) {
        myRadius = radius;
        myMargin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // The shader maps pixels at their own coordinates, so the inset crops rather than scales:
        // with a 100x80 source and margin 5, pixels 5..95 by 5..75 are kept.
        canvas.drawRoundRect(new RectF(myMargin, myMargin, source.getWidth() - myMargin, source.getHeight() - myMargin),
                myRadius, myRadius, paint);
        // Picasso expects a transformation to recycle its input whenever it returns another
        // bitmap, as it always does here.
        if (source != output) {
            source.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        return "rounded(radius=" + myRadius + ", margin=" + myMargin + ")";
    }
}
