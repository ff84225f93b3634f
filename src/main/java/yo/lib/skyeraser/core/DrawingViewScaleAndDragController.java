/*
 * Turns touch events into per-event matrices for pinch zoom and drag and passes them to the two
 * public listeners. Each matrix is rebuilt for every event and holds only that event's change, not
 * a running total. motionType tracks the gesture: a second finger sets PRE_END, the scale detector
 * switches between SCALE and PRE_END, and a move while PRE_END becomes DRAG. A single-finger touch
 * stays in END, so onTouchEvent returns false and the caller can handle it. The scale field holds
 * the running zoom factor, limited to the range from minScale to 100.
 */
package yo.lib.skyeraser.core;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class DrawingViewScaleAndDragController {
	private Matrix scaleMatrix = new Matrix();
	private Matrix dragMatrix = new Matrix();
	private final ScaleGestureListener scaleGestureListener;
	private final ScaleGestureDetector scaleDetector;
	private int pointerId;
	private float lastX;
	private float lastY;
	/**
	 * END is the idle state, in which moves are not consumed; ACTION_DOWN alone does not leave it.
	 */
	private MotionType motionType = MotionType.END;
	private float scale = 1;
	/**
	 * Defaults to 0 until setMinScale is called, so zooming out has no lower limit before then.
	 */
	private float minScale;
	private boolean touching;
	
	private enum MotionType {
		SCALE, DRAG, PRE_END, END
	}
	
	public DrawingViewScaleAndDragController(Context context) {
		scaleGestureListener = new ScaleGestureListener();
		scaleDetector = new ScaleGestureDetector(context, scaleGestureListener);
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		switch(MotionEventCompat.getActionMasked(event)) {
		case MotionEvent.ACTION_DOWN:
			pointerId = event.getPointerId(0);
			lastX = event.getX();
			lastY = event.getY();
			touching = true;
			return false;
		case MotionEvent.ACTION_UP:
			// A touch that never became a gesture is reported as not consumed.
			if (motionType == MotionType.END) {
				reset();
				return false;
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			reset();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			scaleDetector.onTouchEvent(event);
			setMotionType(MotionType.PRE_END);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			scaleDetector.onTouchEvent(event);
			updatePointerAfterUp(event);
			handleDrag(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!touching || motionType == MotionType.END) {
				return false;
			}
			scaleDetector.onTouchEvent(event);
			boolean processed = false;
			
			if (motionType == MotionType.END) {
				processed = true;
			} else if (motionType == MotionType.SCALE) {
				processed = true;
			} else {
				processed = handleDrag(event);
			}
			return processed;
		default: 
			break;
		}
		
		return true;
	}
	
	private void updatePointerAfterUp(MotionEvent event) {
		int pointerIndex = event.getActionIndex();
		boolean pointerUp = event.getPointerId(pointerIndex) == pointerId;
		if (pointerUp) {
			// If the tracked finger lifted, tracking moves to whichever of the first two pointers
			// is left.
			pointerId = (pointerIndex == 0) ? event.getPointerId(1) : event.getPointerId(0);
			int index = event.findPointerIndex(pointerId);
			// Re-anchoring to the remaining finger keeps the next drag step from jumping by the
			// distance between the fingers.
			lastX = event.getX(index);
			lastY = event.getY(index);
		} else {
			int index = event.findPointerIndex(pointerId);
			lastX = event.getX(index);
			lastY = event.getY(index);
		}
	}
	
	private boolean handleDrag(MotionEvent event) {
		int pointerIndex = event.findPointerIndex(pointerId);
		float x = event.getX(pointerIndex);
		float y = event.getY(pointerIndex);
		float dx = event.getX(pointerIndex) - lastX;
		float dy = event.getY(pointerIndex) - lastY;
		
		// A finger lifting only re-arms the drag. The next move sets the anchor without sending a
		// translation.
		if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
			setMotionType(MotionType.PRE_END);
		} else {
			switch(motionType) {
				case PRE_END:
					setMotionType(MotionType.DRAG);
					lastX = x;
					lastY = y;
					break;
				case DRAG:
					dragMatrix.reset();
					// The two translations cancel the anchor, so the net result is a shift of (dx,
					// dy). For example, last (100,100) and now (110,95) give a shift of (10,-5).
					dragMatrix.postTranslate(-lastX, -lastY);
					dragMatrix.postTranslate(dx + lastX, dy + lastY);
					if (dragListener != null) {
						dragListener.onMatrixChanged(dragMatrix);
					}
					lastX = x;
					lastY = y;
			}
		}
		return true;
	}
	
	private void setMotionType(MotionType motionType) {
		this.motionType = motionType;
	}
	
	public void reset() {
		setMotionType(MotionType.END);
		lastX = lastY = 0;
		pointerId = -1;
	}
	
	private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		private float lastFocusX = 0;
		private float lastFocusY = 0;
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float factor = detector.getScaleFactor();
			float newScale = scale * factor;
			// A step that would go past the limits is dropped. Returning true tells the detector
			// this step was handled, so the rejected factor is not carried into the next step.
			if (newScale < minScale || newScale > 100) {
				return true;
			}
			scale = newScale;
			float focusX = detector.getFocusX();
			float focusY = detector.getFocusY();
			scaleMatrix.reset();

			// Scales about the focus point, then pans by how far the focus moved. For example,
			// with factor 1.1 and focus moving from (200,300) to (210,300), the point at the focus
			// lands at (220,300).
			scaleMatrix.postTranslate(-focusX, -focusY);
			scaleMatrix.postScale(factor, factor);

			float focusShiftX = focusX - lastFocusX;
			float focusShiftY = focusY - lastFocusY;
			scaleMatrix.postTranslate(focusX + focusShiftX, focusY + focusShiftY);
			
			lastFocusX = focusX;
			lastFocusY = focusY;
			if (scaleListener != null) {
				scaleListener.onMatrixChanged(scaleMatrix);
			}
			return true;
		}
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			setMotionType(MotionType.SCALE);
			// The focus is recorded at the start so the first onScale gets no pan from a stale
			// focus.
			lastFocusX = detector.getFocusX();
			lastFocusY = detector.getFocusY();
			return super.onScaleBegin(detector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			setMotionType(MotionType.PRE_END);
		}
	}

	public void setMinScale(float minScale) {
		this.minScale = minScale;
	}

	public float getScale() {
		return scale;
	}

	/**
	 * Lets the view keep the running scale in step when it changes the zoom itself, so the limits
	 * in onScale are checked against the real zoom.
	 */
	public void setScale(float scale) {
		this.scale = scale;
	}

	public ScaleMatrixListener scaleListener;
	public DragMatrixListener dragListener;
	
	public interface ScaleMatrixListener {
		public void onMatrixChanged(Matrix m);
	}
	
	public interface DragMatrixListener {
		public void onMatrixChanged(Matrix m);
	}
}
