/*
 * Shows a magnifier drawable at the finger while the view is in an eraser state: it magnifies the
 * view's draw cache and draws a crosshair. startBrush must be called before a touch in those
 * states, and setZoom before the crosshair width is computed. draw() paints the drawable only
 * while a stroke is active.
 */
package yo.lib.skyeraser.core;

import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.magnifier.MagnifyGlassDrawable;

public class EraserController {
	private MagnifyGlassDrawable currentStroke;
	private int brushSize;
	private MagnifyGlassDrawable brush;
	private float zoom;
	private final DrawingView drawingView;
	private final float density;
	
	public EraserController(DrawingView parentView) {
		drawingView = parentView;
		DisplayMetrics metrics = parentView.getContext().getResources().getDisplayMetrics();
		density = metrics.density;
	}

	public void startBrush() {
		brush = new MagnifyGlassDrawable();
		brush.setRotation(brushSize);
	}
	
	public void stopBrush() {
		if (brush != null) {
			brush.releaseBitmap();
			brush = null;
		}
	}
	
	public void onTouchEvent(MotionEvent event, float x, float y) {
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (isEraserMode()) {
				currentStroke = startStroke();
				// The crosshair shrinks as the zoom grows so it looks about one density-scaled
				// pixel wide. For example, density 3 and zoom 1 give 3; density 2 and zoom 4 give
				// 0.5, which the cast truncates to 0.
				currentStroke.setCrosshairWidth((int)(1 * density / zoom));
				currentStroke.setTouchPosition(x, y);
			}
			break;
		case MotionEvent.ACTION_UP:
			endStroke();
			break;
		case MotionEvent.ACTION_MOVE:
			if (currentStroke != null) {
				currentStroke.setTouchPosition(x, y);
			}
			break;
		}
	}

	private boolean isEraserMode() {
		switch(drawingView.getState()) {
		case COLOR_ERASER:
		case COLOR_KILL_PIXEL:
			return true;
		default: 
			return false;
		}
	}
	
	private MagnifyGlassDrawable startStroke() {
		MagnifyGlassDrawable d = null;
		// This returns null outside the eraser states; onTouchEvent only calls it after
		// isEraserMode has returned true.
		switch(drawingView.getState()) {
		case COLOR_ERASER:
		case COLOR_KILL_PIXEL:
			d = brush;
			d.setCrosshairVisible(true);
			
			d.setOffset(drawingView.getPaddingX(), drawingView.getPaddingY());
			d.setMirrored(LayoutUtils.isRtl(drawingView));
			d.setMatrix(drawingView.getInvertedDrawMatrix());
			
			d.setSourceBitmap(drawingView.getDrawCache());
			// The magnifier zoom follows the photo scale, plus 3.
			d.setScale(3 + drawingView.getPhotoScale());
			break;
		}
		return d;
	}

	public void endStroke() {
		currentStroke = null;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	public void setBrushSize(int brushSize) {
		this.brushSize = brushSize;
	}

	public void draw(Canvas canvas) {
		if (currentStroke != null)
			currentStroke.draw(canvas);
	}
}
