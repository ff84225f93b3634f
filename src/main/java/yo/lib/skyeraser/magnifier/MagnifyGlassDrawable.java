package yo.lib.skyeraser.magnifier;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A round loupe in the top corner of the view (the right one when mirrored) that shows the source
 * bitmap around the touch point magnified, with a crosshair on that point. It is drawn on a canvas
 * that holds the view's draw matrix; the inverted matrix turns the screen corner into that space.
 */
public class MagnifyGlassDrawable extends Drawable {
    /**
     * Loupe radius and edge margin in screen pixels; draw() maps both into canvas space through
     * the inverted matrix.
     */
    private static final float RADIUS = 60f;
    private static final float MARGIN = 16f;

    private final Paint myBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint myBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint myCrosshairPaint = new Paint();
    private Bitmap mySource;
    private Matrix myMatrix = new Matrix();
    private float myTouchX;
    private float myTouchY;
    private float myOffsetX;
    private float myOffsetY;
    private float myScale = 3;
    private int myRotation;
    private boolean myMirrored;
    private boolean myCrosshairVisible;

    public MagnifyGlassDrawable() {
        myBorderPaint.setStyle(Paint.Style.STROKE);
        myBorderPaint.setColor(0xFFFFFFFF);
        myCrosshairPaint.setColor(0xFFFF0000);
    }

    public void setRotation(int rotation) {
        myRotation = rotation;
    }

    public void setCrosshairWidth(int width) {
        // Widths below 1 become 1.
        myCrosshairPaint.setStrokeWidth(Math.max(1, width));
    }

    public void setCrosshairVisible(boolean visible) {
        myCrosshairVisible = visible;
    }

    public void setTouchPosition(float x, float y) {
        myTouchX = x;
        myTouchY = y;
        // Only a touch move invalidates; the other setters take effect at the next draw.
        invalidateSelf();
    }

    public void setOffset(float x, float y) {
        myOffsetX = x;
        myOffsetY = y;
    }

    public void setMirrored(boolean mirrored) {
        myMirrored = mirrored;
    }

    public void setMatrix(Matrix invertedDrawMatrix) {
        myMatrix = invertedDrawMatrix;
    }

    public void setSourceBitmap(Bitmap source) {
        mySource = source;
    }

    public void setScale(float scale) {
        myScale = scale;
    }

    public void releaseBitmap() {
        mySource = null;
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing at all is drawn without a source bitmap, not even the border.
        if (mySource == null) {
            return;
        }
        // The loupe centre sits RADIUS + MARGIN = 76 screen pixels from the top and left edges, or
        // from the right edge when mirrored.
        float screenX = myMirrored ? canvas.getWidth() - RADIUS - MARGIN : RADIUS + MARGIN;
        float[] center = {screenX, RADIUS + MARGIN};
        myMatrix.mapPoints(center);
        // The loupe keeps 60 screen pixels whatever the view's zoom: a matrix that halves
        // distances gives a canvas radius of 30.
        float radius = myMatrix.mapRadius(RADIUS);
        Path circle = new Path();
        circle.addCircle(center[0], center[1], radius, Path.Direction.CW);

        // save/restore keeps the clip and the transforms away from the border and crosshair drawn
        // after it.
        canvas.save();
        canvas.clipPath(circle);
        // White fills the parts of the circle that the bitmap does not cover.
        canvas.drawColor(0xFFFFFFFF);
        // These transforms apply to the bitmap in reverse order: the touch point (less the offset)
        // moves to the origin, is scaled myScale times, rotated, and then moved to the loupe
        // centre.
        canvas.translate(center[0], center[1]);
        canvas.rotate(myRotation);
        canvas.scale(myScale, myScale);
        canvas.translate(-(myTouchX - myOffsetX), -(myTouchY - myOffsetY));
        canvas.drawBitmap(mySource, 0, 0, myBitmapPaint);
        canvas.restore();

        // A border 2 screen pixels wide, expressed in canvas units.
        myBorderPaint.setStrokeWidth(myMatrix.mapRadius(2));
        canvas.drawCircle(center[0], center[1], radius, myBorderPaint);
        if (myCrosshairVisible) {
            // Each arm is a quarter of the radius: 15 screen pixels at RADIUS 60.
            float arm = radius / 4;
            canvas.drawLine(center[0] - arm, center[1], center[0] + arm, center[1], myCrosshairPaint);
            canvas.drawLine(center[0], center[1] - arm, center[0], center[1] + arm, myCrosshairPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and colour filter reach only the bitmap, not the border or the crosshair.
        myBitmapPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        myBitmapPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
