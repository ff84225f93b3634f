/*
 * Draws a bitmap fitted into the view by a matrix and lets the user drag a horizon line over it,
 * darkening everything below the line. reconfigure rebuilds photoMatrix, its inverse and the
 * photo's on-screen rectangle whenever the bitmap or the view size changes. Drawing maps the level
 * from photo pixels to view y through photoMatrix, and touches map view y back through
 * inverseMatrix. A level of -1 means none: nothing is overlaid and touches are ignored.
 */
package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import yo.lib.R;
import yo.lib.skyeraser.util.Logger2;
import yo.lib.skyeraser.util.RectMath;

/**
 * View used to show a photo with ability to select horizon level by dragging
 */
@SuppressWarnings({"RedundantCast", "ConstantConditions"})
public class PreviewPhotoView extends View {
    private ResizeListener resizeListener;
    private HorizonLevelListener horizonListener;

    private Bitmap photo;
    private Paint photoPaint;
    private Drawable horizonBubble;
    private Paint horizonPaint;

    private Matrix photoMatrix;
    private Matrix inverseMatrix;
    // In screen coordinates
    private RectF photoRect;

    // Smallest view y the bubble's centre may reach: a configured offset plus half the bubble
    // height, so the bubble's top edge stays at or below that offset.
    private int maxHorizonThreshold;

    // Scratch pair reused by every point mapping, so no allocation happens per call or per touch
    // event.
    private float[] pointBuffer = new float[2];

    // In photo pixel coordinates
    private float horizonLevel = -1;
    private float horizonOffset = 0;
    // Set on the first touch that moves the level and never reset in this class.
    private boolean userDragged;

    public PreviewPhotoView(Context context) {
        super(context);
        initialize();
    }

    public PreviewPhotoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public PreviewPhotoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();

    }

    private void initialize() {
        horizonPaint = new Paint();
        horizonPaint.setStyle(Paint.Style.FILL);
        horizonPaint.setColor(getContext().getResources().getColor(R.color.sky_eraser_horizon_fill));
        horizonPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        photoPaint = new Paint();
        photoPaint.setAntiAlias(true);
        horizonBubble = ResourcesCompat.getDrawable(getResources(), R.drawable.horizon_bubble, getContext().getTheme());
        maxHorizonThreshold = getContext().getResources().getDimensionPixelSize(R.dimen.preview_horizon_level_threshold) + horizonBubble.getIntrinsicHeight() / 2;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);

        Logger2.logVerbose("PreviewPhotoView", "onSizeChanged: w=%d, h=%d", width, height);

        // The matrix depends on the view size, so it is rebuilt before the listeners run. The
        // horizon listener gets the current level even though it is unchanged, because its
        // position in view coordinates may have changed.
        reconfigure();

        if (horizonListener != null) horizonListener.onHorizonLevelChanged(horizonLevel);
        if (resizeListener != null) resizeListener.onResize();
        invalidate();
    }

    public void setPhoto(Bitmap picture) {
        Logger2.logVerbose("PreviewPhotoView", "setPhoto: w=%d, h=%d", picture.getWidth(), picture.getHeight());
        photo = picture;
        reconfigure();
        invalidate();
    }

    // Without a photo this does nothing and the matrices stay unset. The view bounds and bitmap
    // size go to RectMath.alignBottomMatrix to build photoMatrix.
    private void reconfigure() {
        Logger2.logVerbose("PreviewPhotoView", "reconfigure");
        if (photo == null) {
            Logger2.logVerbose("PreviewPhotoView", "reconfigure: photo NOT set yet");
            return;
        }

        Bitmap photo = this.photo;

        photoMatrix = new Matrix();
        Rect srcRect = new Rect(0, 0, getWidth(), getHeight());
        RectMath.alignBottomMatrix(photo.getWidth(), photo.getHeight(), srcRect, photoMatrix);

        photoRect = new RectF(0, 0, photo.getWidth(), photo.getHeight());
        photoMatrix.mapRect(photoRect);

        inverseMatrix = new Matrix();
        photoMatrix.invert(inverseMatrix);
    }

    // Listeners hear only actual changes, but a redraw is requested on every call.
    public void setHorizonLevel(float level) {
        boolean changed = (level != horizonLevel);
        horizonLevel = level;
        if (changed && horizonListener != null) {
            horizonListener.onHorizonLevelChanged(horizonLevel);
        }
        invalidate();
    }

    // Maps the point at the photo's horizontal centre and the current level through photoMatrix
    // and returns its view y; returns 0 before a photo is set.
    public float getThumbVerticalPosition() {
        float y = 0;
        if (photo == null) return y;
        pointBuffer[0] = photo.getWidth() / 2;
        pointBuffer[1] = horizonLevel;
        photoMatrix.mapPoints(pointBuffer);
        y = pointBuffer[1];
        return y;
    }

    public float levelToViewY(float level) {
        float y = 0;
        if (photo == null) return y;
        pointBuffer[0] = photo.getWidth() / 2;
        pointBuffer[1] = level;
        photoMatrix.mapPoints(pointBuffer);
        y = pointBuffer[1];
        return y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);

        if (photo == null) return;

        canvas.save();
        canvas.concat(photoMatrix);
        canvas.drawBitmap(photo, 0, 0, photoPaint);
        canvas.restore();

        if (horizonLevel != -1) {
            // The band from the line down to the view's bottom uses MULTIPLY blending, so it
            // darkens the photo instead of covering it. The bubble is centred on the line.
            int thumbY = (int) getThumbVerticalPosition();

            canvas.drawRect(0, thumbY, getWidth(), getHeight(), horizonPaint);

            int h = horizonBubble.getIntrinsicHeight();
            int w = horizonBubble.getIntrinsicWidth();
            horizonBubble.setBounds((getWidth() - w) / 2, thumbY - h / 2, (w + getWidth()) / 2, h / 2 + thumbY);

            horizonBubble.draw(canvas);
        }

    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // With no level set the touch is not consumed, so it passes to views behind this one.
        if (horizonLevel == -1) return false;

        if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
            float y = event.getY();
            float maxHorizonPosition = getMaxHorizonPosition();
            // A touch at or above the limit pins y to the limit; with a limit of 60 px, a touch at
            // y=20 gives y=60. Below the limit, y is kept within the view's height.
            if (maxHorizonPosition == -1 || !(event.getY() <= maxHorizonPosition)) {
                if (event.getY() < 0) y = 0;
                else if (event.getY() >= getHeight()) y = getHeight();
            } else {
                y = maxHorizonPosition;
            }
            if (y < photoRect.top) y = photoRect.top;

            // Mapping through the inverse matrix turns the clamped view y into a photo pixel row,
            // the unit horizonLevel is stored in.
            pointBuffer[0] = getWidth() / 2.0f;
            pointBuffer[1] = y;
            inverseMatrix.mapPoints(pointBuffer);
            float newLevel = pointBuffer[1];

            if (newLevel != horizonLevel && !userDragged) {
                userDragged = true;
            }
            setHorizonLevel(newLevel);
            invalidate();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            Logger2.logVerbose("PreviewPhotoView", "onTouchEvent: myHorizonLevel=%f", horizonLevel);
            return true;
        }
        return false;
    }

    // The larger of the threshold and the photo's top edge, so a photo that starts lower on screen
    // moves the limit down to its own top.
    private float getMaxHorizonPosition() {
        float threshold = maxHorizonThreshold;
        if (photoRect.top > threshold) {
            threshold = photoRect.top;
        }
        return threshold;
    }

    public void setHorizonLevelListener(HorizonLevelListener listener) {
        this.horizonListener = listener;
    }

    public float getHorizonLevel() {
        return horizonLevel;
    }

    public boolean isUserDragged() {
        return userDragged;
    }

    public void setColorFilter(LightingColorFilter lighting) {
        photoPaint.setColorFilter(lighting);
        invalidate();
    }

    public Matrix getPhotoMatrix() {
        return photoMatrix;
    }

    public void setMaxHorizonThreshold(int threshold) {
        this.maxHorizonThreshold = horizonBubble.getIntrinsicHeight() / 2 + threshold;
        invalidate();
    }

    public RectF getPhotoRect() {
        return photoRect;
    }

    public void setResizeListener(ResizeListener listener) {
        resizeListener = listener;
    }

    // Only drops the bitmap reference; the next onDraw then draws nothing, and the mapping methods
    // return 0.
    public void clearPhoto() {
        photo = null;
    }

    public interface HorizonLevelListener {
        void onHorizonLevelChanged(float level);
    }

    public interface ResizeListener {
        void onResize();
    }
}
