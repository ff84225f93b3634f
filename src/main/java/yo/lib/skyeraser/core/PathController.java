/*
 * Turns touch strokes into saved paths and draws them over a photo, either as a colored overlay or
 * as transparent erasing. On touch-down a working path starts with the pen's current width; on
 * touch-up it is saved as a record only if its bounds overlap the photo area. Each record holds
 * its own copy of the path, the stroke paint and the pen type, so later pen changes leave saved
 * strokes unchanged. setPenType sets the stroke paint's color and transfer mode, and the draw
 * methods render the working path, the records or the final masked result. undo, popLastPath,
 * reset and clearRecords trim or empty the record list, and getRedPathLength measures the type 1
 * strokes.
 */
package yo.lib.skyeraser.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import yo.lib.skyeraser.util.Logger2;

public class PathController {

	/**
	 * strokePaint is shared by the working path; savePath copies it into each record.
	 */
	private final Paint clearPaint, maskPaint, strokePaint, tempPaint;
	private final DrawingView view;
	private final Path path;
	private final Canvas bufferCanvas;
	/**
	 * Kept so drawMaskedPath does not allocate a transfer mode on every frame.
	 */
	private final PorterDuffXfermode srcMode;
	private PathListener listener;
	private int penType;

	public static class PathRecord {
		public int penType;
		public Paint paint;
		Path path;

		public PathRecord() {

		}

	}

	public interface PathListener {

		void onPathStarted();

		void onPathCompleted();

	}

	/**
	 * Ordered oldest first; undo and popLastPath remove from the end, and applyResult replays in
	 * this order.
	 */
	private List<PathRecord> records = new ArrayList<PathRecord>();


	public PathController(DrawingView view) {
		this.view = view;
		path = new Path();

		clearPaint = new Paint();
		clearPaint.setStyle(Style.STROKE);
		clearPaint.setStrokeJoin(Join.ROUND);
		clearPaint.setStrokeCap(Paint.Cap.ROUND);
		clearPaint.setXfermode(new PorterDuffXfermode(Mode.SRC));
		clearPaint.setAntiAlias(false);

		strokePaint = new Paint();
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setStrokeJoin(Join.ROUND);
		strokePaint.setStrokeCap(Cap.ROUND);
		strokePaint.setXfermode(new PorterDuffXfermode(Mode.SRC_ATOP));
		strokePaint.setAntiAlias(false);

		maskPaint = new Paint();
		maskPaint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));

		tempPaint = new Paint();
		srcMode = new PorterDuffXfermode(Mode.SRC);
		new PorterDuffXfermode(Mode.SRC_IN);
		bufferCanvas = new Canvas();


	}

	/**
	 * Returns true for down, move and up, and false for any other action; x and y are supplied by
	 * the caller rather than read from the event.
	 */
	public boolean onTouch(MotionEvent event, float x, float y) {

		boolean result = false;

		float penWidth = view.getPenStrokeWidth();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			result = true;

			if (listener != null) {
				listener.onPathStarted();
			}
			path.moveTo(x, y);
			// The tiny segment gives a tap with no movement a non-zero extent, so it is not empty
			// and the round cap draws a dot.
			path.rLineTo(0.1f, 0.1f);
			// Width is read once per stroke, so a width change during a stroke takes effect on the
			// next touch-down.
			strokePaint.setStrokeWidth(penWidth);

			break;

		case MotionEvent.ACTION_MOVE:
			result = true;

			path.lineTo(x, y);

			break;

		case MotionEvent.ACTION_UP:
			result = true;

			boolean isSaved = false;
			// An empty path (no prior down) saves nothing and fires no callback.
			if (!path.isEmpty()) {
				isSaved = isPathInBounds();

				// Out-of-bounds strokes are not saved; path is reset so it does not carry into
				// the next stroke.
				if (!isSaved) {
					Logger2.logVerbose("PathController", "onTouchEvent: skipping path cause out of rect.");
					path.reset();
					// This break leaves the switch early, so onPathCompleted is not fired for a
					// discarded stroke.
					break;
				} else {
					savePath();
				}
				if (listener != null && isSaved) {
					listener.onPathCompleted();
				}
				path.reset();
			}
			break;
		default:
			break;
		}

		return result;

	}

	public void popLastPath() {
		Logger2.logVerbose("PathController", "popPathRecord");
		if (!records.isEmpty()) {
			records.remove(records.size() - 1);
		}
	}

	private void savePath() {
		Logger2.logVerbose("PathController", "onSavePath");
		PathRecord record = new PathRecord();

		record.path = new Path(this.path);
		record.paint = new Paint(strokePaint);
		record.penType = penType;

		records.add(record);

		path.reset();
	}

	/**
	 * Example: photo 100x50 at padding (10, 20) gives the rect 10..110 by 20..70; a stroke
	 * spanning x 120..150 does not overlap and is dropped.
	 */
	private boolean isPathInBounds() {
        // Compares the bounds of the current path with the photo area only.
        RectF recordBounds = new RectF();
        // With exact set to false the bounds may include control points, so they can be slightly
        // larger than the drawn stroke.
        path.computeBounds(recordBounds, false);
        RectF imageData = new RectF(
            view.getPaddingX(),
            view.getPaddingY(),
            view.getPaddingX() + view.getPhoto().getWidth(),
            view.getPaddingY() + view.getPhoto().getHeight()
        );
        return imageData.intersect(recordBounds);
     }

	/**
	 * Records are drawn after the working path, so saved strokes end up on top of it.
	 */
	public void drawAll(Canvas canvas) {
		canvas.drawPath(path, strokePaint);
		for (PathRecord record : records) {
			canvas.drawPath(record.path, record.paint);
		}
	}

	public void drawCurrentPath(Canvas canvas) {
		canvas.drawPath(path, strokePaint);
	}


	/**
	 * Needs at least one record; with an empty list the get call throws IndexOutOfBoundsException,
	 * as does getLastRecord.
	 */
	public void drawLastRecord(Canvas canvas) {
		PathRecord last = records.get(records.size() - 1);
		canvas.drawPath(last.path, last.paint);
	}

	/**
	 * SRC makes the stroke replace canvas pixels; for pen type 1 the mask is then drawn with
	 * DST_IN, keeping canvas pixels only where the mask has alpha.
	 */
	public void drawMaskedPath(Canvas canvas, Bitmap mask) {

		tempPaint.set(strokePaint);
		tempPaint.setXfermode(srcMode);
		canvas.drawPath(path, tempPaint);

		if (this.penType == 1) {
			canvas.drawBitmap(mask, 0, 0, maskPaint);
		}
	}

	public void cancel() {
		Logger2.logVerbose("PathController", "cancel");
		path.reset();
	}

	public void setListener(PathListener listener) {
		this.listener = listener;
	}

	public void undo() {
		Logger2.logVerbose("PathController", "undo: stack size %d", records.size());
		if (records.isEmpty()) {
			Logger2.logVerbose("PathController", "undo: nothing to do");
		} else {
			records.remove(records.size() - 1);
		}
	}

	/**
	 * Any value other than 1 or 2 is stored but leaves the paint's color and mode as they were.
	 */
	public void setPenType(int penType) {
		Logger2.logVerbose("PathController", "setPenType: type=%d", penType);

		this.penType = penType;
		switch (this.penType) {
		case 1:
			strokePaint.setColor(-2359296);
			// SRC_ATOP only paints where the destination already has alpha.
			strokePaint.setXfermode(new PorterDuffXfermode(Mode.SRC_ATOP));
			break;
		case 2:
			strokePaint.setColor(Color.TRANSPARENT);
			// A transparent color drawn with SRC clears the pixels under the stroke.
			strokePaint.setXfermode(new PorterDuffXfermode(Mode.SRC));
			break;
			default:
				break;
		}
	}

	/**
	 * Every record is drawn with SRC into the cleared buffer, so a later eraser stroke clears
	 * earlier color beneath it. Type 2 records also clear the target canvas directly. The buffer
	 * is then masked with DST_IN and drawn at 0,0, so buffer, mask and canvas must share one
	 * coordinate space.
	 */
	public void applyResult(Canvas canvas, Bitmap buffer, Bitmap mask) {
		Logger2.logVerbose("PathController", "drawResult");

		buffer.eraseColor(Color.TRANSPARENT);
		Canvas resultCanvas = new Canvas(buffer);
		Paint bufferPaint = new Paint();
		PorterDuffXfermode srcMode = new PorterDuffXfermode(Mode.SRC);

		for (PathRecord record : this.records) {

			bufferPaint.set(record.paint);
			bufferPaint.setXfermode(srcMode);

			resultCanvas.drawPath(record.path, bufferPaint);

			if (record.penType == 2) {
				canvas.drawPath(record.path, record.paint);
			}
		}

		resultCanvas.drawBitmap(mask, 0, 0, maskPaint);
		canvas.drawBitmap(buffer, 0, 0, null);
	}

	public void reset() {
		Logger2.logVerbose("PathController", "reset");
		records.clear();
		path.reset();
	}

	public PathRecord getLastRecord() {
		return records.get(records.size() - 1);
	}

	/**
	 * Adds stroke width plus measured length for each type 1 record, truncating to int at each
	 * step. Example: widths 20, lengths 100.4 and 0 give 20, then 120, then 140.
	 */
	public int getRedPathLength() {
		Logger2.logVerbose("PathController", "getRedPathLength: stack size=%d", records.size());
		int result = 0;
		if (!records.isEmpty()) {
			for (int i=0; i<records.size();i++) {
				PathRecord record = records.get(i);
				if (record.penType == 1) {
					Path path = record.path;
					Paint paint = record.paint;
					PathMeasure measure = new PathMeasure(path, false);
					float length = measure.getLength();
					result += paint.getStrokeWidth();
					if (length > 0) {
						result += length;
					}
				}
			}
			Logger2.logVerbose("PathController", "getRedPathLength: result=%d", result);
		}
		return result;
	}

	public boolean hasCurrentPath() {
		return !path.isEmpty();
	}

	public int getPenType() {
		return penType;
	}

	public void clearRecords() {

		records.clear();

	}
}
