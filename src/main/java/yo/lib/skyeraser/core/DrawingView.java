/*
 * A custom Android View that shows a photo with a translucent overlay and lets the user edit a
 * photo-sized result mask by pen and eraser strokes and by color-kill picks, with pan, zoom and
 * undo. Touches go first to the scale/drag controller; the rest are mapped through the inverted
 * draw matrix and routed to the color-kill controller or the stroke controller, depending on
 * state. Committed edits live in resultMask, and its compressed snapshot lives in maskBytes.
 * rebuildEditorCache composes these into drawCache, which onDraw paints. setPhoto must run before
 * touch or drawing do anything; releaseResources frees the bitmaps.
 */
package yo.lib.skyeraser.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

import yo.lib.skyeraser.colorkill.ColorKillerPreview;
import yo.lib.skyeraser.core.image.BitmapAllocationHelper;
import yo.lib.skyeraser.util.Logger2;

public class DrawingView extends View
{
    /**
     * Compressed copy of the initial kill mask passed to setPhoto; resetEdits decodes it to return
     * to the starting state. It stays null when no initial mask was given.
     */
    private byte[] originalMaskBytes;
    
    /**
     * Every call site checks uiCallback for null first, so registering a callback is optional.
     */
    public static interface ColorKillerUiCallback 
    {
		void onEraseApplied();
		void onStrokeDiscarded();
	
	    void onUndoStackChanged();

	    void onUndoPerformed();

	    void onUndoStarted();

	    void onUndoUnavailable();

	    void onColorKillPixelEntered();

	    void onColorKillStrokeAdded();
	}
    
    /**
     * Invoked on each touch that reaches the stroke controller (any state but COLOR_KILL_PIXEL),
     * before the stroke itself is processed.
     */
    public interface EditEventListener
    {
        public void onEditRequested();
    }

    /**
     * One undoStack entry. The color-kill listener's onFinished pushes type 1;
     * onPathDrawingFinished pushes type 2, setting path only for eraser strokes made without a
     * color-kill mask; commitColorKill pushes type 3. session ties a record to colorKillSession so
     * popColorKillUndoRecords can drop a whole session at once.
     */
    private static class UndoRecord
    {
        int type; //0 - not set, 1 - single color kill path, 2 - single path, 3 - undo set with color-kill paths
        int session;
        /**
         * Compressed result mask from before this record's change. compressLastRedBuffer fills it
         * later for type-2 records, and commitColorKill fills it at push time for type 3.
         */
        byte[] savedMask;
		/**
		 * Non-null only for no-mask eraser strokes; replayPaths redraws these and treats a null
		 * path as the start of the run it replays.
		 */
		public PathController.PathRecord path;
        
        @Override
        public String toString()
        {
            return super.toString() + String.format(": type=%d, id=%d", this.type, this.session);
        }
    }
    
    /**
     * Space kept clear around the photo; setPhoto subtracts it from the view size before fitting
     * the photo.
     */
    private class Margins
    {
        int left;
        int top;
        int right;
        int bottom;
        
        public Margins(int left, int top, int right, int bottom)
        {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }
    
	/**
	 * setBrushType maps PEN to pen type 1 and ERASER to pen type 2, turns COLOR_KILLER into the
	 * COLOR_KILL_PIXEL state, and throws for SMART_ERASER; the other values are only stored.
	 */
	public static enum BrushType
	{
		SKY, LAND, COLOR_KILLER, PROBLEM_ZONE, PEN, ERASER, PROBLEM_ZONE_ERASER, SMART_ERASER
	};
	/**
	 * Only COLOR_KILL_PIXEL changes touch routing in handleTouch; every other state sends touches
	 * to the stroke controller.
	 */
	public static enum State
    {
        SIMPLE_EDIT,
        COLOR_KILL_PIXEL,
        COLOR_KILL_AREA,
        COLOR_ERASER
    };

    //WARNING   the rest of code expects that
    //WARNING - this ScaleAndDragController should be listener first
    private DrawingViewScaleAndDragController scaleDragController;
    
    private Context context;
	private ColorKillController colorKillController;
	private EraserController photoRenderer;
	private Bitmap photo;
	/**
	 * Overlay layer: resultMask with the color-kill mask drawn beneath it, rebuilt by
	 * rebuildEditorCache.
	 */
	private Bitmap editorBitmap;
	/**
	 * Photo with editorBitmap composed on top at alpha 180; onDraw paints only this bitmap plus
	 * the renderer.
	 */
	private Bitmap drawCache;
	
	private Canvas editorCanvas;
	private Canvas drawCacheCanvas;
	
	/**
	 * Photo-sized bitmap holding committed edits. Each time it is replaced by a decoded bitmap,
	 * resultCanvas has to be re-pointed at the new instance, or later strokes would land on the
	 * old one.
	 */
	private Bitmap resultMask = null;
	
	
	private int photoWidth;
	private int photoHeight;
	/**
	 * Offsets between photo and mask coordinates; setPhoto sets both to 0.
	 */
	private int paddingX;
	private int paddingY;
	/**
	 * Compressed snapshot of resultMask at the last restore point; restoreRedBuffer decodes it,
	 * and undo records swap it in and out.
	 */
	private byte[] maskBytes;
	/**
	 * Photo-sized scratch bitmap for the masked preview of the stroke in progress, cleared on each
	 * ACTION_DOWN; commitColorKill also uses it, cleared, as an empty original when no snapshot
	 * exists.
	 */
	private Bitmap killBuffer;
	private Canvas killCanvas;
	
	private Paint photoPaint;
    private Paint editorPaint;
	private Paint overlayPaint;
	private Paint atopPaint;
	private Paint maskPaint;
	
	/**
	 * Incremented by startColorKillPixel and stamped on records, so commitColorKill can remove
	 * just the current session's records.
	 */
	private int colorKillSession = 0;
	
	
	
	private boolean strokeActive = false;
	
	private BrushType brushType;
	/**
	 * For colorer: resultMask
	 */
	private Canvas resultCanvas = null;
	
	
	private final PathController strokeController = new PathController(this);
	/**
	 * Targets the color-kill controller's mask bitmap; syncMaskCanvas re-points it when a stroke
	 * starts and after the mask is reloaded.
	 */
	private Canvas maskCanvas = new Canvas();
	private Paint pathPaint = new Paint();
	
	/**
	 * Stays true until the scale/drag controller claims an event. The first claim cancels any
	 * half-drawn stroke through beginTouchSession, and the flag resets once an event falls through
	 * to drawing.
	 */
	private boolean firstTouch = true;
	
	private boolean photoLoaded = false;
	/**
	 * Maps photo coordinates to view coordinates; invertedDrawMatrix is recomputed after every
	 * change so touches can be mapped back.
	 */
	private Matrix drawMatrix = new Matrix();
	private Matrix invertedDrawMatrix = new Matrix();
	private int photoRotation;
	private State state = State.SIMPLE_EDIT;
	private ColorKillerUiCallback uiCallback;
	
	/**
	 * Stored and returned for callers; defaults to 2.
	 */
	private int colorKillerMode = 2;
	private Margins margins = new Margins(0,0,0,0);
	private boolean touchEnabled = true;
	/**
	 * Used as a stack: records are pushed with add and popped from the end.
	 */
	private List<UndoRecord> undoStack = new LinkedList<UndoRecord>();


	private EditEventListener editEventListener;

	public DrawingView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	
	public DrawingView(Context context, AttributeSet attrs, int defStyle)
    {
	    super(context, attrs, defStyle);
	    init();
    }
	
	/**
	 * Moves the previous result mask snapshot into the last undo record and takes a new snapshot
	 */
	private void compressLastRedBuffer()
	{
		Logger2.logVerbose("DrawingView", "compressLastRedBuffer");
		if(undoStack.isEmpty())
			return;
		UndoRecord record = undoStack.get(undoStack.size() - 1);
		if(record.savedMask != null)
			return;
		if((record.type != 1) && (record.type != 3))
		{
			record.savedMask = maskBytes;
            maskBytes = BitmapAllocationHelper.compressBitmap(resultMask);
			Logger2.logVerbose("DrawingView", "compressLastRedBuffer: finished");
		}
	}

	
	/**
	 * Runs when a stroke starts, so maskCanvas points at the current color-kill mask bitmap before
	 * anything is drawn.
	 */
	private void onMaskReset()
	{
		syncMaskCanvas();
	}
	
	private void syncMaskCanvas()
	{
		if(colorKillController.getMask() != null)
			maskCanvas.setBitmap(colorKillController.getMask());
	}
	
	/**
	 * Runs when the stroke controller completes a path. A PEN stroke with no color-kill mask has
	 * nothing to act on and is dropped. An ERASER stroke with no mask becomes a type-2 record
	 * carrying its path and is drawn permanently into resultMask. With a mask, an eraser stroke,
	 * or a pen stroke touching the mask, is drawn into the mask; a pen stroke that misses the mask
	 * is popped.
	 */
	private void onPathDrawingFinished()
	{
		Logger2.logVerbose("DrawingView", "onPathDrawingFinished");
		if((brushType == BrushType.PEN) && (!colorKillController.hasMask()))
		{
			strokeController.reset();
			if(uiCallback != null)
				uiCallback.onStrokeDiscarded();
		}
		else if ((brushType == BrushType.ERASER) && (!colorKillController.hasMask()))
		{
			PathController.PathRecord record = strokeController.getLastRecord();
			strokeController.reset();
			UndoRecord undoRecord = new UndoRecord();
			undoRecord.type = 2;
			undoRecord.path = record;
			undoStack.add(undoRecord);
			// Drawing into resultCanvas commits the stroke, and replayPaths redraws it from the
			// record after a later restore.
			resultCanvas.drawPath(record.path, record.paint);
		}
		else if(colorKillController.hasMask())
		{
			PathController.PathRecord record = strokeController.getLastRecord();
			//DO NOT erase areas which are other color
		    boolean bIntersectsWithMask = (brushType == BrushType.ERASER) || (pathIntersectsMask(record.path, record.paint, paddingX, paddingY));
			if(bIntersectsWithMask)
			{
				UndoRecord undoRecord = new UndoRecord();
				undoRecord.type = 2;
				undoRecord.session = colorKillSession;
				undoStack.add(undoRecord);
				strokeController.drawLastRecord(maskCanvas);
				// maskPaint uses DST_OVER, so the mask lands beneath what editorBitmap already
				// shows.
				editorCanvas.drawBitmap(colorKillController.getMask(), 0, 0, maskPaint);
				if(uiCallback != null)
		    		uiCallback.onEraseApplied();
			}
			else if (brushType == BrushType.PEN)
			{
				Logger2.logVerbose("DrawingView", "onPathDrawingFinished: skipping because path does NOT intersects with mask");
				strokeController.popLastPath();
				if(uiCallback != null)
					uiCallback.onStrokeDiscarded();
			}
		}
	}
	
	/**
	 * Bounding-box test, not exact coverage. The path bounds are grown by half the stroke width,
	 * shifted by the padding into mask pixel coordinates, and every pixel in that box is checked
	 * for a non-zero value, skipping pixels outside the mask. Example: bounds 10..20, stroke width
	 * 8 and zero padding check x and y from 6 to 24. It returns at the first hit.
	 */
	private boolean pathIntersectsMask(Path eraserPath, Paint eraserPaint, int padX, int padY)
    {
	    boolean ret = false;
	    Bitmap mask = colorKillController.getMask();
	    RectF bounds = new RectF();
	    float pad = eraserPaint.getStrokeWidth() / 2f;
	    eraserPath.computeBounds(bounds, true);
	    // Union with the enlarged rectangle simply expands the bounds by pad on every side.
	    bounds.union(bounds.left - pad, bounds.top - pad, bounds.right + pad, bounds.bottom + pad);
	    int[] pixels = new int[mask.getWidth() * mask.getHeight()];
	    mask.getPixels(pixels, 0, mask.getWidth(), 0, 0, mask.getWidth(), mask.getHeight());
	    int startX = (int) bounds.left - padX;
	    int startY = (int) bounds.top - padY;
	    int endX = (int) bounds.right - padX;
	    int endY = (int) bounds.bottom - padY;
	    for(int x = startX; x <= endX; x++)
	    {
	       for(int y = startY; y <= endY; y++)
	       {
	           if((x < 0) || (x >= mask.getWidth()))
	               continue;
	           if((y < 0) || (y >= mask.getHeight()))
	               continue;

	           int pixel = pixels[mask.getWidth() * y + x];
	           if(pixel != 0)
	           {
	               return true;
	           }
	       }
	    }
        return ret;
    }


	private void init()
	{
		initPaints();
		// A stroke start re-syncs the mask canvas, and a completed stroke goes through
		// onPathDrawingFinished.
		strokeController.setListener(new PathController.PathListener()
		{
			@Override
			public void onPathStarted()
			{
				onMaskReset();
			}
			
			@Override
			public void onPathCompleted()
			{
				onPathDrawingFinished();
			}
		});
		colorKillController = new ColorKillController(this);
		colorKillController.setListener(new ColorKillController.ColorKillListener()
		{
			@Override
			public void onStart()
			{
				if(uiCallback != null)
					uiCallback.onColorKillPixelEntered();
			}
			
			@Override
			public void onFinished()
			{
				// A color-kill pick has finished; it is recorded as type 1 under the current
				// session, then the composite is rebuilt to show it.
				UndoRecord undoRecord = new UndoRecord();
				undoRecord.type = 1;
				undoRecord.session = colorKillSession;
				undoStack.add(undoRecord);

				rebuildEditorCache();

				invalidate();
				if(uiCallback != null)
					uiCallback.onColorKillStrokeAdded();
				if(uiCallback != null)
					uiCallback.onUndoStackChanged();
			}
			@Override
			public void onMaskUpdated()
			{
				compressLastRedBuffer();
			}
		});
		photoRenderer = new EraserController(this);
		scaleDragController = new DrawingViewScaleAndDragController(getContext());
		scaleDragController.dragListener = new DrawingViewScaleAndDragController.DragMatrixListener()
        {
            @Override
            public void onMatrixChanged(Matrix m)
            {
                // Deltas are post-concatenated, so drags and scales accumulate on top of the
                // current view transform.
                drawMatrix.postConcat(m);
                drawMatrix.invert(invertedDrawMatrix);
                invalidate();
            }
        };
        scaleDragController.scaleListener = new DrawingViewScaleAndDragController.ScaleMatrixListener()
        {
            
            @Override
            public void onMatrixChanged(Matrix m)
            {
                drawMatrix.postConcat(m);
                drawMatrix.invert(invertedDrawMatrix);
                invalidate();
            }
        };
	}
	
	
	public boolean canUndo()
	{
		// Any record counts, including type-1 records whose undo runs through the color-kill
		// controller.
		return ! undoStack.isEmpty();
	}
	
	/**
	 * With an empty stack this only notifies. Otherwise performUndo runs on the color-kill
	 * controller's handler after onUndoStarted, and the redraw is posted back to the view when it
	 * finishes.
	 */
	public void undo()
	{
		Logger2.logVerbose("DrawingView", "undo: stack %d", undoStack.size());
		if(undoStack.isEmpty())
		{
			if(uiCallback != null)
				uiCallback.onUndoUnavailable();
			
		}
		else
		{
			if(uiCallback != null)
				uiCallback.onUndoStarted();
			colorKillController.getHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					performUndo();
				}
			});
		}
	}
	
	/**
	 * Pops the top record. Type 1 undoes a pick in the color-kill controller, restores resultMask
	 * from maskBytes and replays trailing eraser paths. Type 2 without a path undoes the last
	 * stroke, rebuilds the color-kill mask from the remaining strokes and redraws them. Type 2
	 * with a path takes its saved snapshot if present and replays the paths still on the stack, so
	 * the popped stroke is not redrawn.
	 */
	private void performUndo()
	{
		UndoRecord record = undoStack.remove(undoStack.size() - 1);
		Logger2.logVerbose("DrawingView", "undo: last record %s", record);
		switch(record.type)
		{
			case 1://color kill pixel
				colorKillController.undo();
				restoreRedBuffer();
				replayPaths(resultCanvas);
				break;
			case 2://single path
				if(record.path == null)
				{
					strokeController.undo();
					resetColorKillPath();
					restoreRedBuffer();
					strokeController.drawAll(resultCanvas);
				}
				else
				{
					if(record.savedMask != null)
						maskBytes = record.savedMask;
					restoreRedBuffer();
					replayPaths(resultCanvas);
				}
				break;
			case 3: //color kill end
				// Restores the pre-commit mask; paths are replayed only if the new top record is
				// an eraser-path record.
				undoRecord(record);
				if(! undoStack.isEmpty())
				{
					UndoRecord lastRecord =  undoStack.get(undoStack.size() - 1);
					if(lastRecord.path != null)
						replayPaths(resultCanvas);
				}
				break;
		}
		Runnable onFinish = new Runnable()
		{
			@Override
			public void run()
			{
				rebuildEditorCache();
				if(uiCallback != null)
					uiCallback.onUndoPerformed();
				invalidate();
			}
		};
		// View.post runs the cache rebuild, callback and invalidate on the UI thread after the
		// handler work.
		post(onFinish);
	}
	
	/**
	 * When a mask exists, reloads it, re-points maskCanvas and redraws all remaining strokes, so
	 * an undone stroke disappears from the mask.
	 */
	private void resetColorKillPath()
	{
		if(colorKillController.hasMask())
		{
			colorKillController.reloadMask();
			syncMaskCanvas();
			strokeController.drawAll(maskCanvas);
		}
	}
	
	
	/**
	 * Clears resultMask; if a snapshot exists, replaces the bitmap with the decoded snapshot. With
	 * null maskBytes the mask is left fully transparent.
	 */
	private void restoreRedBuffer()
	{
		long timeStart = System.currentTimeMillis();
		resultMask.eraseColor(Color.TRANSPARENT);
		if(maskBytes != null)
		{
            BitmapAllocationHelper.recycleBitmap(resultMask);
            resultMask = BitmapAllocationHelper.decodeBitmap(maskBytes);
			resultCanvas.setBitmap(resultMask);
			Logger2.logVerbose("DrawingView", "restoreRedBuffer: finished in %d ms", System.currentTimeMillis() - timeStart);
		}
	}
	
	/**
	 * Same restore as restoreRedBuffer but from record.savedMask, which also becomes maskBytes; a
	 * record without a snapshot leaves a cleared mask and null maskBytes.
	 */
	public void undoRecord(UndoRecord record)
	{
	    long timeStart = System.currentTimeMillis();
	    resultMask.eraseColor(Color.TRANSPARENT);
	    if(record.savedMask != null)
	    {
	        BitmapAllocationHelper.recycleBitmap(resultMask);
	        resultMask = BitmapAllocationHelper.decodeBitmap(record.savedMask);
	        resultCanvas.setBitmap(resultMask);
	    }
	    maskBytes = record.savedMask;
	    Logger2.logVerbose("DrawingView", "undoRecord: finished in %d ms", System.currentTimeMillis() - timeStart);
	}

	
	public void setSimpleEditMode()
	{
		setState(State.SIMPLE_EDIT);
		setBrushType(BrushType.PEN);
	}

	/**
	 * Maps the photo bounds through drawMatrix to get the on-screen rectangle. At 90 or 270
	 * degrees the axes swap, so the photo width is compared with the drawn height: width 2000
	 * drawn 500 tall gives 4. Otherwise it returns the larger of the ratio and its inverse, so
	 * width 2000 drawn 4000 wide gives 2.
	 */
	public float getPhotoScale()
	{
        RectF photoDrawRect = new RectF(photoBounds);
        drawMatrix.mapRect(photoDrawRect);
        if((photoRotation/ 90) % 2 != 0)
        {
            return photoWidth / photoDrawRect.height();
        }
        else
            return Math.max(photoWidth / photoDrawRect.width(),
                photoDrawRect.width() / photoWidth);
	}
	
	
	public Matrix getInvertedDrawMatrix()
	{
		return invertedDrawMatrix;
	}
	
	public int getPaddingX()
	{
		return paddingX;
	}
	
	public int getPaddingY()
	{
		return paddingY;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return handleTouch(event);
	}
	
	/**
	 * Ignored until a photo is loaded and touch is enabled. The scale/drag controller gets first
	 * claim on each event.
	 */
	private boolean handleTouch(MotionEvent event)
	{
		if (!photoLoaded || !touchEnabled)
		{
			return false;
		}
		if(scaleDragController.onTouchEvent(event))
		{
		    if(firstTouch)
		    {
		        beginTouchSession();
		        firstTouch = false;
		    }
		    invalidate();
		    return true;
		}
        firstTouch = true;


		
		float scalePointX = event.getX();
		float scalePointY = event.getY();
		float[] scaledPoints = new float[] 
		{scalePointX, scalePointY};
		// Maps view coordinates into photo space; x and y also drop the padding for the color-kill
		// controller, while the stroke controller gets the unpadded point.
		invertedDrawMatrix.mapPoints(scaledPoints);
		scalePointX = scaledPoints[0];
		scalePointY = scaledPoints[1];
		float x = scalePointX - paddingX;
		float y = scalePointY - paddingY;

		// The renderer sees every event that is not a gesture, together with the current zoom.
		photoRenderer.setZoom(scaleDragController.getScale());
		photoRenderer.onTouchEvent(event, scalePointX, scalePointY);

		if(state == State.COLOR_KILL_PIXEL)
		{
		    colorKillController.onTouchEvent(event, x, y);
		    return true;
		}
		else
		{
		    if(editEventListener != null)
		        editEventListener.onEditRequested();
			boolean strokeChanged = strokeController.onTouch(event, scalePointX, scalePointY);
			if(strokeChanged)
			{
			    if(!isPenOrEraser())
			    {
			        invalidate();
			    }
			    else
			    {
			        int action = event.getAction();
                    // During DOWN or MOVE of a live path only the incremental preview is drawn;
                    // UP, CANCEL or other actions rebuild the whole cache, discarding the preview.
                    boolean partialRebuild = strokeController.hasCurrentPath() && ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_MOVE));
                    if(partialRebuild)
                    {
                        if(action == MotionEvent.ACTION_DOWN)
                        {
                            killBuffer.eraseColor(Color.TRANSPARENT);
                        }
                        refreshPreview();
                    }
                    else
                    {
                        rebuildEditorCache();
                    }

			        invalidate();
			    }
			}
			return strokeChanged;
		}
	}
	
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        Logger2.logVerbose("DrawingView", "onSizeChanged: w=%d, h=%d", w, h);
    }

    
    
    @Override
	protected void onDraw(Canvas canvas)
	{
		// Nothing to draw until setPhoto has run, and again after releaseResources.
		if(! photoLoaded)
			return;
		canvas.drawColor(Color.WHITE);
		canvas.save();
		// drawCache and the renderer are both painted in transformed photo space, so they pan and
		// zoom together.
		canvas.concat(drawMatrix);
		//draw cached image
		canvas.drawBitmap(drawCache, paddingX, paddingY, bitmapPaint);
		
		photoRenderer.draw(canvas);
		canvas.restore();
	}
	
	
	
    /**
     * Photo rectangle in photo coordinates, set by setPhoto; getPhotoScale needs it to be set.
     */
    private RectF photoBounds;

	public boolean isPenOrEraser()
	{
	    return (this.brushType == BrushType.ERASER) || (this.brushType == BrushType.PEN);
	}

	public int getColorKillRedPathLength()
	{
		if(colorKillController.hasMask())
			return strokeController.getRedPathLength();
		else 
			return 0;
	}
	



	
    /**
     * Converts dp to screen pixels and divides by the zoom, so strokes keep a constant on-screen
     * size. Example: density 2, 50 dp, zoom 4 gives 25, with 1 as the floor. It uses the context
     * set through setContext.
     */
    private float dpToPixels(float dp)
    {
        return Math.max(1, context.getResources().getDisplayMetrics().density * dp / scaleDragController.getScale());
    }
    
    public float getPenStrokeWidth()
    {
        return dpToPixels(50);
    }
    
	public int getColorKillerMode()
	{
		return colorKillerMode;
	}
	
	public void setColorKillerMode(int mode)
	{
		this.colorKillerMode = mode;
	}

	/**
	 * When a pinch or drag takes over, cancels any partial stroke or color-kill touch, ends the
	 * renderer stroke, and rebuilds the cache to remove the half-drawn preview.
	 */
	private void beginTouchSession()
	{
        strokeController.cancel();
        colorKillController.cancelTouch();
        photoRenderer.endStroke();
	    rebuildEditorCache();
	    strokeActive = false;
	}
	
	/**
	 * Produces the template rotated by photoRotation with masked areas cut out. The buffer
	 * receives resultMask and, if present, the strokes applied through the color-kill mask. The
	 * template is then drawn with SRC_OUT, so template pixels survive only where the buffer is
	 * transparent. editorBitmap is cleared here and reused as scratch space.
	 */
	private Bitmap buildRotatedMask(Bitmap template)
	{
	    int resultPhotoBounds[] = new int[2];
        resultPhotoBounds[0] = template.getWidth();
        resultPhotoBounds[1] = template.getHeight();
        
        if(photoRotation / 90 % 2 == 0)
        {
            int tmp = resultPhotoBounds[0];
            resultPhotoBounds[0] = resultPhotoBounds[1];
            resultPhotoBounds[1] = tmp;
        }

        // Swapping for even quarter-turns and then passing the height first cancels out, so the
        // output is w×h at 0 or 180 degrees and h×w at 90 or 270.
        Bitmap maskBuffer = Bitmap.createBitmap(resultPhotoBounds[1], resultPhotoBounds[0], Bitmap.Config.ARGB_8888);
        maskBuffer.eraseColor(Color.TRANSPARENT);
        Matrix maskMatrix = new Matrix();
        
        maskMatrix.setRotate(photoRotation);
        // Rotating about the origin moves content into negative space. Example: a 100×50 template
        // at 90 degrees spans x from -50 to 0, so it is shifted right by the height, 50.
        if(photoRotation == 90)
        {
            //recompute bounds after rotation
            maskMatrix.postTranslate(template.getHeight(), 0);
        }
        else if(photoRotation == 270)
        {
            maskMatrix.postTranslate(0, template.getWidth());
        }
        else if(photoRotation == 180)
        {
            maskMatrix.postTranslate(template.getWidth(), template.getHeight());
        }
        
        Canvas maskCanvas = new Canvas(maskBuffer);
        maskCanvas.concat(maskMatrix);
        
        Paint srctop = new Paint();
        srctop.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        // Drawn before the template so SRC_OUT sees it as the destination.
        maskCanvas.drawBitmap(resultMask, 0, 0, null);
        if(colorKillController.getMask() != null)
        {
        	editorBitmap.eraseColor(Color.TRANSPARENT);//reuse existing image for killed areas preview
        	strokeController.applyResult(maskCanvas, editorBitmap, colorKillController.getMask());
        }
        maskCanvas.drawBitmap(template, 0, 0, srctop);

        return maskBuffer;
	}

	
	
	
	public Bitmap getDrawCache()
	{
		return drawCache;
	}

	private Paint bitmapPaint;

	/**
	 * Lazily allocates editorBitmap and returns before any drawing if no photo is loaded. It
	 * composes resultMask, then the color-kill mask beneath it via DST_OVER, into editorBitmap.
	 * drawCache is then rebuilt as the photo plus editorBitmap at alpha 180.
	 */
	private void rebuildEditorCache()
	{
		if(editorBitmap == null)
		{
			editorBitmap = BitmapAllocationHelper.allocateBitmapLike(photo);
			editorCanvas = new Canvas(editorBitmap);
		}
		if(! photoLoaded)
		{
			Logger2.logVerbose("DrawingView", "buildEditorCache: photo recycled or null!!!");
			return;
		}
		editorBitmap.eraseColor(Color.TRANSPARENT);
		editorCanvas.drawBitmap(resultMask, 0, 0, null);
		Bitmap maskBitmap = colorKillController.getMask();
		if(maskBitmap != null)
			editorCanvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
		drawCache.eraseColor(Color.TRANSPARENT);
		drawCacheCanvas.drawBitmap(photo, 0, 0, photoPaint);
		drawCacheCanvas.drawBitmap(editorBitmap, 0, 0, editorPaint);
	}

	
	/**
	 * Pen type 2 (eraser) draws the live path into both the preview layer and resultMask, then
	 * repaints drawCache. With a color-kill mask, the stroke is drawn clipped to the mask into
	 * killBuffer, overlaid on editorBitmap, and drawCache is rebuilt from a cleared state.
	 */
	private void refreshPreview()
	{
		if(strokeController.getPenType() == 2)
		{
			strokeController.drawCurrentPath(editorCanvas); //preview rendering for strokes
			strokeController.drawCurrentPath(resultCanvas); //actual calculations for strokes
			drawCacheCanvas.drawBitmap(photo, 0, 0, null);
    		drawCacheCanvas.drawBitmap(editorBitmap, 0, 0, editorPaint);
		}
		
		if(colorKillController.hasMask())
		{
            strokeController.drawMaskedPath(killCanvas, colorKillController.getMask());
            editorCanvas.drawBitmap(killBuffer, 0, 0, null);
            drawCache.eraseColor(Color.TRANSPARENT);
            drawCacheCanvas.drawBitmap(photo, 0, 0, null);
            drawCacheCanvas.drawBitmap(editorBitmap, 0, 0, editorPaint);
		}
	}
	

	public void startColorKillPixel()
	{
		Logger2.logVerbose("DrawingView", "startColorKillPixel");
		// A new session number keeps this session's records apart from earlier ones for
		// commitColorKill.
		colorKillSession++;
		enterColorKillPixelMode();
	}
	public void enterColorKillPixelMode() {
        setBrushType(BrushType.COLOR_KILLER);
        rebuildEditorCache();
    }
	/**
	 * Moves to the area state only when currently in the pixel state, then returns to the pen.
	 */
	public void exitColorKillPixelMode()
	{
		if(state == State.COLOR_KILL_PIXEL)
			setState(State.COLOR_KILL_AREA);
        setBrushType(BrushType.PEN);
		rebuildEditorCache();
	}
	
	public void enterColorKillAreaMode()
	{
		setState(State.COLOR_KILL_AREA);
		setBrushType(BrushType.ERASER);
		rebuildEditorCache();
	}

	
	private void initPaints()
	{
        maskPaint = new Paint();
	    maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		
	    setBrushType(BrushType.PEN);
		
		photoPaint = new Paint(Paint.DITHER_FLAG);
	 	photoPaint.setAntiAlias(false);
	 	
		overlayPaint = new Paint();
		overlayPaint.setAlpha(180);
		overlayPaint.setAntiAlias(false);
		
		atopPaint = new Paint();
		atopPaint.setAlpha(180);
		atopPaint.setAntiAlias(false);
		atopPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        pathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		
		editorPaint = new Paint();
		editorPaint.setAlpha(180);
		editorPaint.setAntiAlias(false);
		
		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(false);
	}
	
	public void setTouchEnabled(boolean enabled)
	{
		Logger2.logVerbose("DrawingView", "setTouchEnabled: %b", enabled);
		this.touchEnabled  = enabled;
	}


	/**
	 * Folds the current session's color-kill work into resultMask. The mask is cleared and the
	 * last snapshot redrawn, or an empty killBuffer stands in for it. The session's undo records
	 * are removed, trailing eraser paths replayed, and strokes applied through the color-kill
	 * mask. Both controllers are reset, and one type-3 record holding the pre-commit snapshot is
	 * pushed, so a single undo reverts the whole session.
	 */
	public void commitColorKill()
	{
		Logger2.logVerbose("DrawingView", "commitColorKill");
		long timeStart = System.currentTimeMillis();

		Bitmap tmpOriginalBitmap;
		boolean recycleOriginal = true;
		resultMask.eraseColor(Color.TRANSPARENT);
    	colorKillController.reloadMask();
     	if(maskBytes != null)
    	{
    		tmpOriginalBitmap = BitmapAllocationHelper.decodeBitmap(maskBytes);
    		resultCanvas.drawBitmap(tmpOriginalBitmap, 0, 0, null);
    	}
    	else
    	{
    		tmpOriginalBitmap = killBuffer;
			recycleOriginal = false;
			tmpOriginalBitmap.eraseColor(Color.TRANSPARENT);
    	}
    	popColorKillUndoRecords();
		replayPaths(resultCanvas);
		strokeController.applyResult(resultCanvas, tmpOriginalBitmap, colorKillController.getMask());
    	if(recycleOriginal)
        {
            BitmapAllocationHelper.recycleBitmap(tmpOriginalBitmap);
        }
    	colorKillController.reset();
        strokeController.reset();

        // Compressed before the push, so the record keeps the older bytes and maskBytes takes the
        // new ones.
        byte[] compressedKillBuffer = BitmapAllocationHelper.compressBitmap(resultMask);

		UndoRecord undo = new UndoRecord();
		undo.type = 3;
		undo.savedMask = maskBytes;
		undo.session = colorKillSession;
		undoStack.add(undo);
		Logger2.logVerbose("DrawingView", "commitColorKill: pushed to stack. Stack size %d", undoStack.size());
		maskBytes = compressedKillBuffer;
		setSimpleEditMode();

		timeStart = System.currentTimeMillis() - timeStart;
		Logger2.logVerbose("DrawingView", "commitColorKill: finished in %d ms", timeStart);
	}
	
	/**
	 * Replays the trailing pen/eraser strokes that follow the last record without a path
	 */
	private void replayPaths(Canvas targetCanvas) 
	{
		int firstStroke = -1;
		//scan to first color-kill path 
        if(! undoStack.isEmpty())
        {
            int i = undoStack.size() - 1;
            for(; i >= 0; i--)
            {
                if(undoStack.get(i).path == null)
                    break;
                firstStroke = i;
            }
        }
		//draw from it
        if(firstStroke >= 0)
        {
            for(int j = firstStroke; j < undoStack.size(); j++)
            {
                UndoRecord r = undoStack.get(j);
                targetCanvas.drawPath(r.path.path, r.path.paint);
            }
        }
	}
	
	/**
	 * Removes the trailing records of the current color kill session
	 */
	private void popColorKillUndoRecords()
	{
		Logger2.logVerbose("DrawingView", "popColorKillUndoRecords: stack size %d", undoStack.size());
		if(undoStack.isEmpty())
			return;
		UndoRecord lastRecord = undoStack.get(undoStack.size() - 1);
		int count = 0;
		while(lastRecord != null)
		{	
			if(lastRecord.session != colorKillSession)
				break;
			count++;
			undoStack.remove(undoStack.size() - 1);
			if(undoStack.isEmpty())
				lastRecord = null;
			else
				lastRecord = undoStack.get(undoStack.size() - 1);
		}
		Logger2.logVerbose("DrawingView", "popColorKillUndoRecords: popped %d records", count);
	}


	
	public void setContext(Context context)
	{
		this.context = context;
	}

    /**
     * In COLOR_ERASER state, choosing PEN or ERASER returns to SIMPLE_EDIT before the pen type is
     * set.
     */
    public void setBrushType(BrushType brushType)
	{
    	Logger2.logVerbose("DrawingView", "setBrushType: type=%s", brushType);
		invalidate();
		if(state == State.COLOR_ERASER)
		{
			switch(brushType)
			{
			case PEN:
			case ERASER:
				setState(State.SIMPLE_EDIT);
				break;
			}
		}
        switch(brushType)
        {
        case PEN:
        	strokeController.setPenType(1);
        	break;
        case ERASER:
        	strokeController.setPenType(2);
        	break;
        case SMART_ERASER:
        	// Thrown before brushType is updated, so the previous brush stays active.
        	throw new Error("NOT implemented");
        case COLOR_KILLER:
            setState(State.COLOR_KILL_PIXEL);
            break;

        }
        this.brushType  = brushType;
		invalidate();
	}
	
    private void setState(State newState)
    {
    	Logger2.logVerbose("DrawingView", "setState: state=%s, prev=%s", newState, this.state);
		this.state = newState;
	}

	public boolean isPhotoLoaded()
	{
		return photoLoaded;
	}
	
	public int getMaskColor()
	{
		return 0xb4ffff00; 
	}
	
	public Bitmap getPhoto() 
	{
		return photo;
	}

	/**
	 * Resets the matrices and zoom, then allocates resultMask sized like the photo. An initial
	 * kill mask is drawn in, recycled, and compressed as both the current and the original
	 * snapshot. The draw matrix applies the rotation, a fit scale for the view size minus margins,
	 * and centering. The minimum zoom fits the photo to half the view.
	 */
	public void setPhoto(Bitmap photo, Bitmap initialKillMask)
	{
		Logger2.logVerbose("DrawingView", "setPhoto: %s", photo);
		
		drawMatrix = new Matrix();
		
		invertedDrawMatrix = new Matrix();
		scaleDragController.reset();
		
		photoHeight = photo.getHeight();
		photoWidth = photo.getWidth();
		
		resultMask = BitmapAllocationHelper.allocateBitmapLike(photo);
		resultCanvas = new Canvas(resultMask);

		if(initialKillMask != null)
		{
			resultCanvas.drawBitmap(initialKillMask, 0, 0, null);
			// Recycled here, so the caller must not reuse the bitmap it passed in.
			initialKillMask.recycle();
			maskBytes = BitmapAllocationHelper.compressBitmap(resultMask);
			originalMaskBytes = maskBytes;
		}
		
		drawCache = BitmapAllocationHelper.allocateBitmapLike(photo);
		drawCacheCanvas = new Canvas(drawCache);

		ColorKillerPreview.applyRotation(drawMatrix, photoRotation, photoWidth, photoHeight);

        int windowHeight = getHeight();
        int windowWidth = getWidth();

		int imageWidth = photo.getWidth();
		int imageHeight = photo.getHeight();
		
		photoBounds = new RectF(0, 0, imageWidth, imageHeight);

		int scaledWidth;
        int scaledHeight;
        // At 90 or 270 degrees width and height swap for fitting and centering.
        if((photoRotation / 90) % 2 == 0)
        {
            scaledWidth = imageWidth;
            scaledHeight = imageHeight;
        }
        else
        {
            scaledWidth = imageHeight;
            scaledHeight = imageWidth;
        }

        float scale = ColorKillerPreview.fitScale(
        		windowWidth - (margins.left + margins.right), 
        		windowHeight - (margins.top + margins.bottom), 
        		scaledWidth, 
        		scaledHeight);
        scaleDragController.setScale(scale);
        drawMatrix.postScale(scale, scale);
        int scaledPhotoWidth = (int) (scaledWidth * scale);
        int scaledPhotoHeight = (int) (scaledHeight * scale);
        // Centers the scaled photo: a 900-pixel-wide photo in a 1080-pixel-wide view is shifted
        // right by 90.
        drawMatrix.postTranslate((windowWidth - scaledPhotoWidth) / 2, (windowHeight - scaledPhotoHeight) / 2);

		drawMatrix.invert(invertedDrawMatrix);
		
		this.photo = photo;
		
		this.paddingY = 0;
		this.paddingX = 0;
		
		float minimalScale = ColorKillerPreview.fitScale(windowWidth / 2, windowHeight / 2, scaledWidth, scaledHeight);
		scaleDragController.setMinScale(minimalScale);
		
		
		this.colorKillController.onStart();

        photoRenderer.startBrush();
        
		Logger2.logVerbose("DrawingView", "setPhoto: w=%d, h=%d, rot=%d", scaledWidth, scaledHeight, photoRotation);

		photoLoaded = true;
		this.killBuffer = BitmapAllocationHelper.allocateBitmap(imageWidth, imageHeight);
		killCanvas = new Canvas(killBuffer);
		rebuildEditorCache();
		requestLayout();
		invalidate();
	}
	
	/**
	 * Clears all three histories and restores resultMask to the initial kill mask, or to a fresh
	 * blank bitmap when there was none.
	 */
	public void resetEdits()
	{
		colorKillController.clearStack();
		strokeController.clearRecords();
		undoStack.clear();
		if(originalMaskBytes != null)
		{
			BitmapAllocationHelper.recycleBitmap(resultMask);
			resultMask = BitmapAllocationHelper.decodeBitmap(originalMaskBytes);
			resultCanvas.setBitmap(resultMask);
		}
		else
		{
			BitmapAllocationHelper.recycleBitmap(resultMask);
			resultMask = BitmapAllocationHelper.allocateBitmapLike(photo);
			resultCanvas.setBitmap(resultMask);
		}
	}

	/**
	 * Disables touch, disposes the color-kill controller, recycles the working bitmaps and
	 * detaches their canvases; photoLoaded is cleared so onDraw and handleTouch do nothing
	 * afterwards.
	 */
	public void releaseResources()
	{
		Logger2.logVerbose("DrawingView", "recycle");
		this.touchEnabled = false;
		if(colorKillController != null)
		{
			colorKillController.dispose();
			colorKillController = null;
		}
		BitmapAllocationHelper.recycleBitmap(editorBitmap);
		editorBitmap = null;

		if(editorCanvas != null)
		{
			editorCanvas.setBitmap(null);
			editorCanvas = null;
		}
		BitmapAllocationHelper.recycleBitmap(resultMask);
		resultMask = null;
		
		if(resultCanvas != null)
		{
			resultCanvas.setBitmap(null);
			resultCanvas = null;
		}
        if(photoRenderer != null)
		{
			photoRenderer.stopBrush();
	        photoRenderer = null;
		}
        
        if(drawCache != null)
        {
            drawCacheCanvas.setBitmap(null);
            BitmapAllocationHelper.recycleBitmap(drawCache);
            drawCache = null;
        }
		BitmapAllocationHelper.recycleBitmap(killBuffer);
		if(killCanvas != null)
			killCanvas.setBitmap(null);
		killBuffer = null;
		
		photoLoaded = false;
	}

	public Bitmap getRotatedPhoto()
	{
		return buildRotatedMask(photo);
	}

	public Bitmap getResultMask()
	{
		return resultMask;
	}
	/**
	 * Passing null marks the photo as not loaded, which disables drawing and touch.
	 */
	public void setResultMask(Bitmap killMask)
	{
		this.resultMask = killMask;
		if(killMask == null)
			this.photoLoaded  = false;
	}



	public void setColorKillerUiCallback(ColorKillerUiCallback uiCallback)
	{
		this.uiCallback  = uiCallback;		
	}
	
	public State getState()
	{
		return state;
	}

	public void setOnEditEventListener(EditEventListener editEventListener)
	{
	    this.editEventListener = editEventListener;
	    
	}
	public boolean hasColorKillMask()
	{
		return colorKillController.getMask() != null; 
	}

	public void setMargins(int left, int top, int right, int bottom)
	{
		margins = new Margins(left, top, right, bottom);
	}
	
	/**
	 * setPhoto, getPhotoScale and buildRotatedMask read this value, so it must be set before
	 * setPhoto for the layout to use it.
	 */
	public void setPhotoRotation(int rotation)
	{
	    this.photoRotation = rotation;
	    photoRenderer.setBrushSize(rotation);
	}
}
