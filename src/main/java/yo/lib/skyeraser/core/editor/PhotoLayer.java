/*
 * Owns the photo bitmap and the matrix that places it in the view, and turns touch input into
 * changes of that matrix. The matrix starts from the coordinator's start matrix; pinches go
 * through a ScaleGestureDetector whose listener checks each step with the coordinator and clamps
 * it, while panning is delegated to a TouchMoveHelper given the same matrix object. After each
 * handled step the matrix is submitted and the view redrawn; if the last finger lifts with the
 * photo not covering the frame, a short animation moves it to the coordinator's clamped bounds.
 */
package yo.lib.skyeraser.core.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import yo.lib.skyeraser.util.Logger2;
import yo.lib.skyeraser.util.RectMath;
import yo.lib.skyeraser.util.TouchHelper;
import yo.lib.skyeraser.util.TouchMoveHelper;

/**
 * Responsible for photo scaling and panning.
 */

public class PhotoLayer implements LayersCoordinator.LayerCallback, TouchMoveHelper.MoveListener {
    private final LayersCoordinator coordinator;
    /**
     * Set when a pinch ends so the next event resumes the pan helper instead of going through
     * normal dispatch.
     */
    private boolean scaleEnded;
    private final TouchHelper dragDetector;
    private final Bitmap photo;
    /**
     * The matrix that is drawn; the pan helper and the settle animation change this same object.
     */
    private final Matrix photoMatrix;
    private PhotoLayerListener listener;
    private TouchState moveState;
    private final TouchMoveHelper panDetector;
    private final ScaleGestureDetector scaleDetector;
    private final ScaleListener scaleListener;

    /**
     * The coordinator must already know view, bitmap and overlay sizes; the final submit sets its
     * transform before any crop query.
     */
    public PhotoLayer(Context context, LayersCoordinator coordinator, Bitmap photo) {
        this.coordinator = coordinator;
        this.photo = photo;
        this.photoMatrix = coordinator.getStartPhotoMatrix();
        coordinator.setLayerCallback(this);
        scaleListener = new ScaleListener();
        moveState = new TouchState();
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        dragDetector = new TouchHelper(context, moveState);
        panDetector = new TouchMoveHelper(photoMatrix, coordinator);
        panDetector.setListener(this);
        coordinator.submitPositionMatrix(photoMatrix);
    }

    public void drawPhoto(Canvas canvas) {
        canvas.drawBitmap(photo, photoMatrix, null);
    }

    public void setListener(PhotoLayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMoved() {
        if (listener != null) {
            listener.onEditFinished();
        }
    }

    public interface PhotoLayerListener {
        void onEditStarted();

        void onEditFinished();
    }

    /**
     * The scale detector sees every event first. Right after a pinch the event only resumes
     * panning; otherwise panning runs while no pinch is in progress and is paused during one. The
     * result is false only when the scale detector reports the event unhandled.
     */
    public boolean onTouch(MotionEvent event) {
        boolean result = true;

        boolean scaleHandled = scaleDetector.onTouchEvent(event);

        if (scaleEnded) {
            panDetector.resume(event);
            scaleEnded = false;
        } else {
            if (!scaleDetector.isInProgress()) {
                if (panDetector.onTouchEvent(event)) {
                    updateCoordinator(event);
                }
            } else if (panDetector.isActive()) {
                panDetector.pause();
            }

            if (scaleHandled) {
                updateCoordinator(event);
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * ACTION_UP arrives only when the last pointer lifts, so the settle animation starts once per
     * gesture.
     */
    private void updateCoordinator(MotionEvent event) {
        coordinator.invalidateView();
        boolean newPositionPassed = coordinator.submitPositionMatrix(photoMatrix);
        if (event.getAction() == MotionEvent.ACTION_UP && !newPositionPassed) {
            animateTo(coordinator.getPhotoBounds());
        }
    }

    /**
     * Animates from the current mapped bounds to the target; a null target leaves the photo where
     * it is.
     */
    public void animateTo(RectF bounds) {
        if (bounds != null) {
            RectF rectf = new RectF(0, 0, photo.getWidth(), photo.getHeight());
            RectF photoBounds = new RectF();
            photoMatrix.mapRect(photoBounds, rectf);
            coordinator.startAnimation(new MatrixAnimation(rectf, photoBounds, bounds));
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float lastFocusX = 0;
        private float lastFocusY = 0;
        private Matrix scaleMatrix = new Matrix();
        private Matrix tempMatrix = new Matrix();

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (listener != null) {
                listener.onEditStarted();
            }
            float scaleFactor = detector.getScaleFactor();
            float curFocusX = detector.getFocusX();
            float curFocusY = detector.getFocusY();

            scaleMatrix.reset();
            scaleMatrix.postTranslate(-curFocusX, -curFocusY);
            scaleMatrix.postScale(scaleFactor, scaleFactor);
            // focus shift since the previous scale event
            float sX = curFocusX - lastFocusX;
            float sY = curFocusY - lastFocusY;
            scaleMatrix.postTranslate(curFocusX + sX, curFocusY + sY);
            tempMatrix.set(photoMatrix);
            tempMatrix.postConcat(scaleMatrix);
            if (coordinator.isPositionOk(tempMatrix)) {
                photoMatrix.postConcat(scaleMatrix);
            } else {
                scaleMatrix.reset();
                scaleMatrix.postTranslate(-curFocusX, -curFocusY);
                scaleMatrix.postScale(scaleFactor, scaleFactor);
                scaleMatrix.postTranslate(curFocusX, curFocusY);
                Matrix clamped = coordinator.clampScale(scaleMatrix);
                if (clamped != null) {
                    clamped.postTranslate(sX, sY);
                    if (coordinator.clampTranslation(clamped) == null) {
                        return true;
                    }
                    photoMatrix.postConcat(clamped);
                }
            }
            lastFocusX = curFocusX;
            lastFocusY = curFocusY;
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Seeding the last focus here makes the first onScale see no drift.
            Logger2.logVerbose("PhotoLayer::ScaleListener", "onScaleBegin: detector=%s", detector);
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();

            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            Logger2.logVerbose("PhotoLayer::ScaleListener", "onScaleEnd:");
            scaleEnded = true;
        }
    }

    private class TouchState extends TouchHelper.NoOpCallback {
        private float startX = 0;
        private float startY = 0;
        private Matrix startMatrix = new Matrix();
        private Matrix tempMatrix = new Matrix();
    }

    /**
     * Runs for 300 ms with ease in and out; each frame interpolates a rect from start bounds to
     * target and fits the bitmap bounds into it, keeping aspect ratio centred, then submits the
     * matrix so the coordinator stays current.
     */
    private class MatrixAnimation extends Animation {
        private final RectF sourceRect = new RectF();
        private final RectF photoRect = new RectF();
        private final RectF targetRect = new RectF();
        private final RectF currentRect = new RectF();

        private MatrixAnimation(RectF source, RectF photo, RectF target) {
            sourceRect.set(source);
            photoRect.set(photo);
            targetRect.set(target);
            setDuration(300);
            setInterpolator(new AccelerateDecelerateInterpolator());
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            RectMath.interpolate(currentRect, interpolatedTime, photoRect, targetRect);
            photoMatrix.setRectToRect(sourceRect, currentRect, Matrix.ScaleToFit.CENTER);
            coordinator.submitPositionMatrix(photoMatrix);
            coordinator.invalidateView();
        }
    }
}
