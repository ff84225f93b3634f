/*
 * Shows a photo inside a crop frame and lets the user pinch and pan it into place. setupPhoto
 * records the photo's size in a shared LayersCoordinator, loads a HUD image chosen by orientation
 * and device type for the frame overlay, and builds a PhotoLayer that owns the photo matrix and
 * the gestures; onSizeChanged re-runs it for a photo already set. onDraw paints an optional
 * average-colour rectangle, then the photo, then the overlay. Touches reach the layer only after
 * setup, while cropping is enabled and no animation runs; crop, pivot and scale are read back from
 * the coordinator.
 */
package yo.lib.skyeraser.core.editor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import rs.lib.render.Vec2;
import rs.lib.util.DisplayUtil;

import yo.lib.skyeraser.colorkill.ColorUtils;
import yo.lib.skyeraser.util.Logger2;
import yo.lib.stage.landscape.LandscapeManifest;

/**
 * <p/>
 * Responsible for visual part of editing: draws the photo, optional sky color background
 * and the crop frame overlay. Scaling and panning are handled by {@link PhotoLayer}.
 */
public class CropImageView extends View implements PhotoLayer.PhotoLayerListener {
    /**
     * Assigned only at the end of setupPhoto, so a non-null value tells onSizeChanged that a photo
     * can be rebuilt for the new size.
     */
    private Bitmap photo;

    private CropFrameDrawable overlay;
    /**
     * View-space area filled by the sky background: inset by the touch margin on top, left and
     * right and by the bottom inset at the bottom, the same bounds as the coordinator's frame
     * rect.
     */
    private Rect cropRect;
    private PhotoLayer photoLayer;
    /**
     * Shared with the overlay and the photo layer, so all three read the same frame, matrix and
     * sizes.
     */
    private LayersCoordinator coordinator = new LayersCoordinator(this);
    /**
     * Stays false until setupPhoto has built the photo layer, which keeps onTouchEvent from
     * reaching a null layer.
     */
    private boolean touchEnabled = false;
    /**
     * A Configuration orientation constant that picks the HUD asset; setupPhoto replaces it with
     * its argument.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    //sky color background
    private int backgroundColor = Color.WHITE;
    private Paint paint;
    private boolean skyBackground;

    private int hudScale;
    private Bitmap hudBitmap;
    private boolean cropEnabled = true;
    /**
     * Set by the first completed setupPhoto and never cleared.
     */
    private boolean ready;
    private int photoRotation;

    /**
     * Fill paint for the sky background; setupPhoto later replaces its colour with the photo's
     * average colour.
     */
    private void initPaint() {
        paint = new Paint();
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    public CropImageView(Context context) {
        super(context);
        initPaint();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    /**
     * Takes effect on the next rebuild, for example when onSizeChanged passes this value to
     * setupPhoto.
     */
    public void setCurrentOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Logger2.logVerbose("CropImageView", "onSizeChanged: width=%d, height=%d, oldw=%d, oldh=%d", w, h, oldw, oldh);
        coordinator.setViewSize(w, h);
        if (photo != null) {
            if (photo.isRecycled()) {
                Logger2.logVerbose("CropImageView", "onSizeChanged: photo is set but recycled!!!");
            } else {
                setupPhoto(photo, orientation);
            }
        } else {
            Logger2.logVerbose("CropImageView", "onSizeChanged: photo NOT set yet");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (overlay != null) {
            overlay.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (skyBackground && photo != null && paint != null) {
            canvas.drawRect(cropRect, paint);
        }
        if (photoLayer != null) {
            photoLayer.drawPhoto(canvas);
        }
        if (overlay != null) {
            overlay.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Short-circuit order keeps gestures away from the matrix while an animation drives it,
        // and touchEnabled guards the photoLayer call before setup.
        return cropEnabled && !coordinator.isAnimating() && touchEnabled && photoLayer.onTouch(event);
    }

    /**
     * On an IOException the error is logged and hudBitmap keeps its previous value (null on the
     * first load); the stream is closed either way.
     */
    private void loadHud(Context c) {
        InputStream inputStream = null;
        try {
            inputStream = c.getAssets().open(getHudImagePath());
            hudBitmap = BitmapFactory.decodeStream(inputStream);
        } catch (IOException ioe) {
            Logger2.logError("CropImageView", "loadHud: error %s", ioe);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                    // Going to ignore..
                }
            }
        }
    }

    /**
     * Picks among portrait and landscape phone and tablet assets; any other orientation value
     * falls back to the portrait phone HUD.
     */
    private String getHudImagePath() {
        String result;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                result = DisplayUtil.isTablet(getContext()) ? "hud/hud_tablet.png" : "hud/hud_phone.png";
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                result = DisplayUtil.isTablet(getContext()) ? "hud/hud_tablet_landscape.png" : "hud/hud_phone_landscape.png";
                break;
            default:
                result = "hud/hud_phone.png";
                break;
        }
        return result;
    }

    /**
     * Order matters: the coordinator needs the bitmap size and overlay size before PhotoLayer asks
     * it for the start matrix, and the listener is told last, so a getCrop call from it sees the
     * start placement. The overlay takes its bounds from the current width and height.
     */
    public void setupPhoto(Bitmap photo, int orientation) {
        Logger2.logVerbose("CropImageView", "setup: orientation=%d", orientation);
        this.orientation = orientation;
        backgroundColor = ColorUtils.averageColor(photo);
        paint.setColor(backgroundColor);

        coordinator.setBitmapSize(photo.getWidth(), photo.getHeight());
        hudScale = DisplayUtil.getSmallestScreenWidthDp(getContext());
        loadHud(getContext());
        overlay = new CropFrameDrawable(getContext(), coordinator, orientation, hudBitmap, new Rect(0, 0, getWidth(), getHeight()));
        Vec2 hudSize = overlay.computeSize();
        coordinator.setPhotoSize(hudSize);

        photoLayer = new PhotoLayer(getContext(), coordinator, photo);
        photoLayer.setListener(this);
        cropRect = new Rect();

        cropRect.top = coordinator.getTouchMargin();
        cropRect.left = coordinator.getTouchMargin();
        cropRect.right = getWidth() - coordinator.getTouchMargin();
        cropRect.bottom = getHeight() - coordinator.getBottomInset();
        touchEnabled = true;
        this.photo = photo;
        invalidate();
        ready = true;
        // Fires once the initial placement exists, so listeners can read the starting crop without
        // waiting for a gesture.
        if (cropListener != null) {
            cropListener.onEditFinished();
        }
    }

    /**
     * Returns rect for photo crop.
     *
     * @return rect representing crop bounds
     */
    public Rect getCrop() {
        return coordinator.getCropRect();
    }

    /**
     * Returns 2D vector representing size of the photo part
     * not covered by the frame.
     *
     * @return 2D vector, where x = width and y = height of undisclosed photo
     */
    public Vec2 getUndisclosedSize() {
        // Turns the overlay size into full-resolution photo pixels via scaleToView, which
        // multiplies by the base scale and the sample size; for example 300 with base scale 2 and
        // sample size 2 gives 1200.
        Vec2 size = overlay.computeSize();
        size.y = coordinator.scaleToView(size.y);
        size.x = coordinator.scaleToView(size.x);

        Logger2.logVerbose("CropImageView", "getUndisclosedSize: w=%f, h=%f", size.x, size.y);

        return size;
    }

    /**
     * Returns pivot point of the photo in bitmap coordinates.
     *
     * @return pivot point
     */
    public PointF getPhotoPivot() {
        return coordinator.getPhotoPivot();
    }

    public float getPhotoScale() {
        return coordinator.getPhotoScale();
    }

    public void resetCrop() {
    }

    public void setLandscapeOrientationInfo(LandscapeManifest.OrientationInfo info) {
        Logger2.logVerbose("CropImageView", "setLandscapeOrientationInfo: info=%s", info);
        coordinator.setOrientationInfo(info);
    }

    public void setRealPhotoSampleSize(int realPhotoSampleSize) {
        Logger2.logVerbose("CropImageView", "setRealPhotoSampleSize: realPhotoSampleSize=%d", realPhotoSampleSize);
        coordinator.setRealPhotoSampleSize(realPhotoSampleSize);
    }

    public interface CropEventListener {
        void onEditStarted();
        void onEditFinished();
    }

    @Override
    public void onEditStarted() {
        if (cropListener != null) {
            cropListener.onEditStarted();
        }
    }

    @Override
    public void onEditFinished() {
        if (cropListener != null) {
            // This forwards onEditFinished, so listeners see a finish event after every pan.
            cropListener.onEditFinished();
        }
    }

    /**
     * Requires setupPhoto to have run, since the overlay is created there.
     */
    public Rect getPreviewFrameRect() {
        return overlay.getCropRect();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Rotation in degrees; only the coordinator's copy is read, for base scale, pivot and start
     * matrix.
     */
    public void setPhotoRotation(int rotation) {
        photoRotation = rotation;
        coordinator.setRotation(rotation);
    }

    public void setCropEnabled(boolean cropEnabled) {
        this.cropEnabled = cropEnabled;
    }

    private CropEventListener cropListener;

    public void setCropEventListener(CropEventListener listener) {
        cropListener = listener;
    }

    /**
     * No invalidate here, so the change shows on the next redraw.
     */
    public void setSkyColorBackground(boolean skyBackground) {
        this.skyBackground = skyBackground;
    }
}
