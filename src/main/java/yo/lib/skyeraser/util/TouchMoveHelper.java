/*
 * Moves an image by dragging with one tracked pointer, translating the shared target matrix in
 * place. Each move step becomes a translation, which LayersCoordinator.clampTranslation may
 * replace or reject before it is concatenated onto the target. When the tracked pointer lifts,
 * tracking passes to another pointer. pause, resume and reset switch the active flag, and move
 * events are ignored while it is false. The optional listener hears about every applied move where
 * the position changed.
 */
package yo.lib.skyeraser.util;

import android.graphics.Matrix;
import android.graphics.Point;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import yo.lib.skyeraser.core.editor.LayersCoordinator;

/**
 * Helper for moving image by touch.
 */
public class TouchMoveHelper {

    private final LayersCoordinator provider;
    private float lastX;
    private float lastY;
    /**
     * Reused for each move step and then replaced by the matrix returned from the clamp.
     */
    private Matrix touchMatrix = new Matrix();
    private MoveListener listener;
    private float[] matrixValues = new float[9];
    private boolean active = false;
    /**
     * -1 means no pointer is being tracked.
     */
    private int pointerId = -1;
    private Point lastPointerUp;
    private final Matrix targetMatrix;

    public TouchMoveHelper(Matrix targetMatrix, LayersCoordinator provider) {
        this.targetMatrix = targetMatrix;
        this.provider = provider;
    }


    public boolean onTouchEvent(MotionEvent event) {

        // Events count as consumed unless a branch below clears this flag.
        boolean consumed = true;
        float x = -1;
        float y = -1;

        int pointerIndex = -1;

        int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The first finger down becomes the tracked pointer, and its position is the
                // baseline for the first move.
                pointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                active = true;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(event);
                // The tracking state is updated, but the event is reported as not consumed.
                consumed = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // After pause or reset, moves are ignored until ACTION_DOWN or resume sets active
                // again.
                if(!active) {
                    return false;
                }

                // Pointer indices can change between events, so the index is looked up again from
                // the stable id each time.
                pointerIndex = event.findPointerIndex(pointerId);
                x = event.getX(pointerIndex);
                y = event.getY(pointerIndex);

                // The delta is taken from the last recorded position. Going from (100, 200) to
                // (130, 190) translates by (30, -10).
                float dx = event.getX(pointerIndex) - lastX;
                float dy = event.getY(pointerIndex) - lastY;

                touchMatrix.reset();
                touchMatrix.postTranslate(dx, dy);
                Matrix result = provider.clampTranslation(touchMatrix);

                if(result != null) {
                    // postConcat applies the clamped step after the existing transform, so it acts
                    // in view coordinates.
                    targetMatrix.postConcat(result);
                    touchMatrix = result;
                    touchMatrix.getValues(matrixValues);

                    // The listener is told only when the pointer actually moved.
                    if(lastY != y || lastX != x){
                        if(listener != null)listener.onMoved();
                    }
                } else {
                    // A null result from the clamp means the step is rejected and the event counts
                    // as not consumed.
                    consumed = false;
                }

                // The baseline moves even when the step was rejected, so the rejected distance is
                // dropped and not applied later.
                lastX = x;
                lastY = y;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting the last finger or cancelling clears all tracking state, including the
                // active flag.
                reset();
                break;
            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    private void handlePointerUp(MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        if (event.getPointerId(pointerIndex) == pointerId) {
            // This was our active pointer going up. Choose a new active pointer.
            // save last pointer as double tap center
            lastPointerUp = new Point();
            lastPointerUp.set((int) event.getX(pointerIndex), (int) event.getY(pointerIndex));
            // determine is pressed leftmost or rightmost pointer
            if (pointerIndex == 0) pointerId = event.getPointerId(1);
            else pointerId = event.getPointerId(0);
            // continue scroll
            pointerIndex = event.findPointerIndex(pointerId);
            // The baseline is reset to the new pointer's position so the next move does not jump
            // by the distance between the two fingers.
            lastX = event.getX(pointerIndex);
            lastY = event.getY(pointerIndex);

            Logger2.logVerbose("TouchMoveHelper", "handlePointerUp: switching to pointer %d, lastX=%f, lastY=%f",
                    pointerIndex, lastX, lastY);
        } else {
            // take actual pointerIndex
            pointerIndex = event.findPointerIndex(pointerId);
            // continue scroll
            lastX = event.getX(pointerIndex);
            // Another finger lifted, and the tracked pointer's index may have shifted, so its
            // position is read again under its current index.
            lastY = event.getY(pointerIndex);
        }
    }

    /**
     * Resume touch handling. Use touched event to restore current pointer state.
     * @param event this event indicates actual pointer state
     */
    public void resume(MotionEvent event) {
        // The baseline is restored from this event so the first move after resuming does not jump.
        // active is set whatever the event's action.
        Logger2.logVerbose("TouchMoveHelper", "resume: event=%s", event);
        int actionMasked = MotionEventCompat.getActionMasked(event);
        if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
            handlePointerUp(event);
        } else if (actionMasked == MotionEvent.ACTION_MOVE) {
            int actualIndex = event.findPointerIndex(this.pointerId);
            lastX = event.getX(actualIndex);
            lastY = event.getY(actualIndex);
        }
        active = true;
    }

    /**
     * Suspend touch handling. Simply stop play with touch events.
     * Validity of resuming state is NOT validated. Use {@link #resume(MotionEvent)}
     * */
    public void pause() {
        Logger2.logVerbose("TouchMoveHelper", "pause");
        // State is kept so that resume can continue the same drag.
        active = false;
    }

    public void reset(){
        active = false;
        lastX = 0;
        lastY = 0;
        // Once the id is cleared, only ACTION_DOWN starts tracking again.
        pointerId = -1;
        lastPointerUp = null;
    }

    public boolean isActive(){
        return active;
    }

    public void setListener(MoveListener listener){
        this.listener = listener;
    }


    public interface MoveListener {

        void onMoved();
    }
}
