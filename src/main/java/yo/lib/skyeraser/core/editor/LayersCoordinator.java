/*
 * Holds the geometry shared by the crop view and its photo layer: view and bitmap sizes, the crop
 * frame, margins, rotation, sample size, and the last photo-to-view matrix submitted by the layer
 * together with its inverse. The layer submits each new matrix through submitPositionMatrix, which
 * stores it and checks that the photo still covers the frame; isPositionOk, clampScale and
 * clampTranslation keep gestures in bounds, and getPhotoBounds gives a target for a settling
 * animation. Crop rect, pivot and scale come from mapping the frame through the inverse. View
 * size, bitmap size, overlay size, rotation and sample size must be set before getStartPhotoMatrix
 * is called.
 */
package yo.lib.skyeraser.core.editor;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;

import rs.lib.render.Vec2;

import yo.lib.R;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.colorkill.ColorKillerPreview;
import yo.lib.skyeraser.util.Logger2;
import yo.lib.skyeraser.util.RectMath;
import yo.lib.stage.landscape.LandscapeManifest;

/**
 * In order to keep layers in consistent state it is necessary to use some context.
 * It is performed by coordinator.
 * <p/>
 * It contains information about current photo position and scale. Also it stores size of view,
 * crop frame rect and margins.
 */
public class LayersCoordinator {
    /**
     * Scratch matrix for clampScale's computeMappedRect; it holds no photo state between calls.
     */
    private Matrix photoMatrix = new Matrix();

    private LandscapeManifest.OrientationInfo orientationInfo;
    /**
     * Scratch matrix for clampTranslation's computeMappedRect calls.
     */
    private Matrix tempMatrix = new Matrix();
    private int photoWidth;
    private int photoHeight;
    /**
     * Ten millimetres in pixels: the least distance the photo's top edge must keep above the
     * frame's bottom edge.
     */
    private final int edgeMargin;
    /**
     * The last submitted bitmap-to-view matrix; inverseMatrix maps view points back to bitmap
     * pixels.
     */
    private final Matrix transformMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    /**
     * Result of the last submit, kept only to log when it changes.
     */
    private boolean positionOk;
    /**
     * Overlay size from setPhotoSize, read by getStartPhotoMatrix to fit the undisclosed area to
     * its width.
     */
    private Vec2 photoSize;
    /**
     * Integer and float copies of the frame, kept in step by setFrameRect.
     */
    private final Rect frameRect = new Rect();
    private final RectF frameRectF = new RectF();
    private int viewHeight;
    private int viewWidth;
    private final Rect roundedRect = new Rect();
    private LayerCallback layerCallback;
    /**
     * Twice the base content margin plus 48 dp, converted to pixels.
     */
    private int bottomInset; // padding at bottom
    /**
     * Five millimetres in pixels, exposed as getTouchMargin and used as the frame inset on top,
     * left and right.
     */
    private final int touchSlop;
    private final RectF photoRectF = new RectF();
    private final RectF mappedPhotoRect = new RectF();
    /**
     * Toggled by AnimationStateListener; the crop view ignores touches while it is true.
     */
    private boolean animating;
    /**
     * How much smaller the decoded bitmap is than the real photo; pivot and scale conversions use
     * it, and it defaults to 1.
     */
    private int sampleSize = 1;
    private final View view;
    /**
     * Degrees; the code branches on 90, 180 and 270, and (rotation / 90) % 2 picks out odd quarter
     * turns, where photo width lies along the view height.
     */
    private int rotation;

    private class AnimationStateListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
            animating = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            animating = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * The view size is still zero here, so the initial frame rect is degenerate (right is
     * -touchSlop) until setViewSize.
     */
    public LayersCoordinator(View view) {
        this.view = view;
        touchSlop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5, view.getContext().getResources().getDisplayMetrics());
        bottomInset = view.getResources().getDimensionPixelSize(R.dimen.base_content_margin) * 2 + LayoutUtils.convertDipToPixels(view.getContext(), 48);
        edgeMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, view.getContext().getResources().getDisplayMetrics());
        setFrameRect(getFrameRect());
    }

    public void setFrameRect(Rect rect) {
        Logger2.logVerbose("LayersCoordinator", "setFrameRect: rect=%s", rect);
        frameRect.set(rect);
        frameRectF.set(rect);
    }

    public int getBottomInset() {
        return bottomInset;
    }

    public int getTouchMargin() {
        return touchSlop;
    }

    /**
     * Matrix.set copies the values, so later changes to the caller's matrix count only once it is
     * submitted again.
     */
    public boolean submitPositionMatrix(Matrix matrix) {
        updateTransform(matrix);
        boolean newPositionPassed = isPositionOk(matrix);
        if (positionOk != newPositionPassed) {
            Logger2.logVerbose("LayersCoordinator", "submitPositionMatrix: positionMatrixOk=%b", newPositionPassed);
        }
        positionOk = newPositionPassed;
        return newPositionPassed;
    }

    public Vec2 getViewSize() {
        return new Vec2(viewWidth, viewHeight);
    }

    /**
     * Maps the bitmap bounds through the proposed matrix and rounds them. For example, with frame
     * bottom 1500 and edge margin 120, the photo's top must be at most 1380 and its bottom at
     * least 1500. intersect replaces roundedRect with the overlap, so the side checks then compare
     * the overlap's edges, which equal the frame's only when the photo spans past both sides.
     */
    public boolean isPositionOk(Matrix matrix) {
        mappedPhotoRect.set(0, 0, photoWidth, photoHeight);
        matrix.mapRect(mappedPhotoRect);
        mappedPhotoRect.round(roundedRect);
        return

                // photo reaches the bottom of the frame
                roundedRect.bottom >= frameRect.bottom

                // photo top stays above the frame bottom by the edge margin
                && roundedRect.top <= frameRect.bottom - edgeMargin

                // photo intersects the frame
                && roundedRect.intersect(frameRect.left, frameRect.top, frameRect.right, frameRect.bottom)

                // no gap between bitmap and side borders
                && roundedRect.left <= frameRect.left
                && roundedRect.right >= frameRect.right;
    }

    /**
     * Takes an extra view-space change applied after the current matrix. A change that keeps or
     * grows the width passes unchanged. When it narrows the photo: if the current width already
     * rounds to the frame width or less it returns null and the caller skips the change; else a
     * photo narrower than the frame is scaled back up, e.g. frame 1000, proposed 900 gives factor
     * 1.11 to reach 1000. That postScale is about the view origin, so the photo moves and the
     * caller runs clampTranslation afterwards.
     */
    public Matrix clampScale(Matrix transformation) {
        RectF rect = mappedPhotoRect;
        RectF photoRect = photoRectF;
        mapPhotoRect(transformMatrix, photoRect);
        computeMappedRect(transformMatrix, photoMatrix, transformation, rect);
        if (rect.width() < photoRect.width()) {
            if (Math.round(photoRect.width()) <= Math.round(frameRectF.width())) {
                return null;
            }
            if (rect.width() < frameRectF.width()) {
                float scale = frameRectF.width() / rect.width();
                transformation.postScale(scale, scale);
                computeMappedRect(transformMatrix, photoMatrix, transformation, rect);
            }

        }
        return transformation;
    }

    /**
     * Edits the given change in place: first vertically, shifting down when the bottom rises above
     * the frame bottom (bottom 1450, frame 1500 moves it 50 down) and then up when the top falls
     * below frame bottom minus the edge margin; then horizontally, closing a left gap before a
     * right one.
     */
    public Matrix clampTranslation(Matrix transformation) {
        RectF rect = this.mappedPhotoRect;
        RectF photoRect = photoRectF;
        computeMappedRect(transformMatrix, tempMatrix, transformation, rect);
        mapPhotoRect(transformMatrix, photoRect);

        if (rect.bottom < frameRectF.bottom) {
            transformation.postTranslate(0f, frameRectF.bottom - rect.bottom);
            computeMappedRect(transformMatrix, tempMatrix, transformation, rect);
        }
        if (rect.top > frameRectF.bottom - edgeMargin) {
            transformation.postTranslate(0f, -(rect.top - (frameRectF.bottom - edgeMargin)));
            computeMappedRect(transformMatrix, tempMatrix, transformation, rect);
        }

        // gaps between photo and frame sides
        boolean left = !(rect.left <= frameRectF.left);
        boolean right = !(rect.right >= frameRectF.right);
        if (left || right) {
            if (left) {
                transformation.postTranslate(-(rect.left - frameRectF.left), 0f);
                computeMappedRect(transformMatrix, tempMatrix, transformation, rect);
            } else if (right) {
                transformation.postTranslate(frameRectF.right - rect.right, 0f);
                computeMappedRect(transformMatrix, tempMatrix, transformation, rect);
            } else {
                return null;
            }
            computeMappedRect(transformMatrix, tempMatrix, transformation, rect);
            return transformation;
        }
        return transformation;
    }

    /**
     * Writes the bitmap bounds after the base matrix followed by the extra change into
     * mappingRect; tempMatrix is overwritten.
     */
    private void computeMappedRect(Matrix transormMatrix, Matrix tempMatrix, Matrix tempTransform, RectF mappingRect) {
        mappingRect.set(0, 0, photoWidth, photoHeight);
        tempMatrix.reset();
        tempMatrix.set(transormMatrix);
        tempMatrix.postConcat(tempTransform);
        tempMatrix.mapRect(mappingRect);
    }

    /**
     * Fills rect with the bitmap bounds as placed by the last submitted matrix.
     */
    private void mapPhotoRect(Matrix matrix, RectF rect) {
        rect.set(0, 0, photoWidth, photoHeight);
        transformMatrix.mapRect(rect);
    }

    private void updateTransform(Matrix matrix) {
        transformMatrix.set(matrix);
        transformMatrix.invert(inverseMatrix);
    }

    /**
     * Bitmap pixels per view pixel along the photo's width; for odd quarter turns that width lies
     * along the view height. A 2000-pixel-wide bitmap shown 1000 pixels wide gives 2.
     */
    public float getBaseScale() {
        RectF rect = new RectF(0, 0, photoWidth, photoHeight);
        transformMatrix.mapRect(rect);

        return (rotation / 90) % 2 != 0 ? photoWidth / rect.height() : photoWidth / rect.width();
    }

    @NonNull
    public RectF getPhotoBounds() {
        RectF photoBounds = new RectF();

        mappedPhotoRect.set(0, 0, photoWidth, photoHeight);
        transformMatrix.mapRect(mappedPhotoRect);

        photoRectF.set(frameRect);
        photoBounds.set(mappedPhotoRect);
        RectMath.clampInside(photoBounds, photoRectF);
        return photoBounds;
    }

    public void invalidateView() {
        view.invalidate();
    }

    /**
     * The frame is recomputed from the new size.
     */
    public void setViewSize(int width, int height) {
        Logger2.logVerbose("LayersCoordinator", "setViewSize: width=%d, height=%d", width, height);

        viewWidth = width;
        viewHeight = height;
        setFrameRect(getFrameRect());
    }


    public void setBitmapSize(int width, int height) {
        Logger2.logVerbose("LayersCoordinator", "setBitmapSize: width=%d, height=%d", width, height);

        photoWidth = width;
        photoHeight = height;
    }

    /**
     * Returns rect for photo crop.
     *
     * @return rect representing crop bounds
     */
    public Rect getCropRect() {
        Matrix matrix = new Matrix();
        transformMatrix.invert(matrix);
        RectF rectF = new RectF(frameRect);
        matrix.mapRect(rectF);
        Rect result = new Rect();
        rectF.round(result);
        return result;
    }

    public void setPhotoSize(Vec2 hudSize) {
        photoSize = hudSize;
    }

    /**
     * With orientation info, size and pivot are divided by the sample size into bitmap pixels. The
     * scale fits the undisclosed width to the overlay width but must let the possibly rotated
     * photo width cover it: overlay 1000, undisclosed 4000 at sample size 2 gives 0.5, but a
     * 1600-pixel photo would span 800, so the scale becomes 0.625. The pivot then lands on the
     * horizontal centre, the bottom inset above the view bottom. Without info, the frame-shaped
     * rect goes to RectMath.rotatedBottomMatrix.
     */
    public Matrix getStartPhotoMatrix() {
        Matrix result = new Matrix();
        if (orientationInfo != null) {
            float uDPhotoWidth = orientationInfo.getUndisclosedSize().x / sampleSize;
            float uDPhotoHeight = orientationInfo.getUndisclosedSize().y / sampleSize;

            float scale = photoSize.x / uDPhotoWidth;
            int width = (rotation / 90) % 2 != 0 ? photoHeight : photoWidth;
            if (scale * width < photoSize.x) {
                scale = photoSize.x / width;
            }
            result.postScale(scale, scale);

            float pivotX = orientationInfo.getPivot().x / sampleSize;
            float pivotY = orientationInfo.getPivot().y / sampleSize;

            Logger2.logVerbose("LayersCoordinator", "getStartPhotoMatrix: pivotX=%f, pivotY=%f, unDisclosedPhotoWidth=%f, unDisclosedPhotoHeight=%f", pivotX, pivotY, uDPhotoWidth, uDPhotoHeight);
            ColorKillerPreview.applyRotation(result, rotation, photoWidth * scale, photoHeight * scale);

            result.postTranslate((viewWidth / 2f) - pivotX * scale, viewHeight - scale * pivotY - bottomInset);
        } else {
            Rect fakeCover = new Rect(touchSlop, touchSlop, viewWidth - touchSlop, viewHeight - bottomInset);
            RectMath.rotatedBottomMatrix(photoWidth, photoHeight, fakeCover, rotation, result);
        }
        return result;
    }

    /**
     * For example, view 1080 by 1920, touch margin 30 and bottom inset 200 give (30, 30, 1050,
     * 1720).
     */
    public Rect getFrameRect() {
        return new Rect(touchSlop, touchSlop, viewWidth - touchSlop, viewHeight - bottomInset);
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * The listener raises animating on start and clears it on end.
     */
    public void startAnimation(Animation animation) {
        animation.setAnimationListener(new AnimationStateListener());
        view.startAnimation(animation);
    }

    /**
     * The frame in bitmap coordinates, using the inverse from the last submit.
     */
    public RectF getPhotoFrameRect() {
        RectF rectF = new RectF();
        rectF.set(frameRect);
        inverseMatrix.mapRect(rectF);
        return rectF;
    }

    public void setLayerCallback(LayerCallback layerCallback) {
        this.layerCallback = layerCallback;
    }

    interface LayerCallback {

    }

    public void setRealPhotoSampleSize(int sampleSize) {
        Logger2.logVerbose("LayersCoordinator", "setRealPhotoSampleSize: realPhotoSampleSize=%d", sampleSize);
        this.sampleSize = sampleSize;
    }

    /**
     * Base scale divided by the sample size, e.g. 2 with sample size 4 gives 0.5; sample sizes of
     * 1 or less leave it unchanged.
     */
    public float getPhotoScale() {
        float scale = getBaseScale();
        Logger2.logVerbose("LayersCoordinator", "getPhotoScale: scale=%f, myRealPhotoSampleSize=%d", scale, sampleSize);
        return sampleSize > 1 ? scale / sampleSize : scale;
    }

    /**
     * Takes the bottom centre of the frame in bitmap coordinates and remaps it for 90, 180 and 270
     * degrees into the unrotated photo's axes, then multiplies by the sample size for
     * full-resolution pixels. At 0 degrees, a frame spanning x 100 to 500 with bottom 800 gives
     * (300, 800), or (600, 1600) at sample size 2.
     */
    public PointF getPhotoPivot() {
        RectF photoFrameRect = getPhotoFrameRect();
        PointF point = new PointF(Math.round(photoFrameRect.left) + Math.round(photoFrameRect.width() / 2f), Math.round(photoFrameRect.bottom));

        if (rotation == 90) {
            point.x = photoHeight - (photoFrameRect.top + photoFrameRect.height() / 2f);
            point.y = photoFrameRect.right;
        } else if (rotation == 270) {
            point.x = photoFrameRect.top + photoFrameRect.height() / 2f;
            point.y = photoWidth - photoFrameRect.left;
        } else if (rotation == 180) {
            point.x = photoWidth - (photoFrameRect.left + photoFrameRect.width() / 2f);
            point.y = photoHeight - photoFrameRect.top;
        }

        if (sampleSize > 1) {
            point.x *= sampleSize;
            point.y *= sampleSize;
        }
        Logger2.logVerbose("LayersCoordinator", "getPhotoPivot: point=%s, myRealPhotoSampleSize=%d", point, sampleSize);
        return point;
    }

    /**
     * Multiplies by base scale and sample size, so a view-pixel length becomes full-resolution
     * photo pixels.
     */
    public float scaleToView(float photoScaled) {
        return getBaseScale() * photoScaled * sampleSize;
    }

    public void setOrientationInfo(LandscapeManifest.OrientationInfo orientationInfo) {
        this.orientationInfo = orientationInfo;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

}
