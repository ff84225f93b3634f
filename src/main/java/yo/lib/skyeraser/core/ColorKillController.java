/*
 * Erases pixels of the color the user taps, building a mask bitmap and keeping PNG-compressed
 * snapshots of earlier masks for undo. A tap sends message 2 to the UI handler, which gives the
 * killer the photo and sends message 3 to the worker thread. There the current mask is pushed onto
 * the stack, the kill is applied into the mask, and compression runs on the worker while message 4
 * goes back to notify the listener. The maskReady ConditionVariable is closed while a compression
 * is pending, so anything that reads maskBytes waits for it. The constructor must run on a thread
 * with a Looper, and onStart must run before touches.
 */
package yo.lib.skyeraser.core;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import yo.lib.skyeraser.colorkill.ColorKiller;
import yo.lib.skyeraser.core.image.BitmapAllocationHelper;
import yo.lib.skyeraser.util.Logger2;

public class ColorKillController implements Handler.Callback {
	private DrawingView drawingView;
	private ColorKiller colorKiller;
	private ColorSample colorSample;
	// touch vars
	private boolean pressed;
	private long lastTouchTime = 0;
	private float lastX = 0;
	private float lastY = 0;
	// mask
	private boolean preparing;
	private ConditionVariable maskReady;
	private Bitmap mask;
	private byte[] maskBytes;
	/**
	 * Undo history: each entry holds the compressed bytes of a mask as it was before one kill.
	 */
	private List<byte[]> maskStack = new ArrayList<byte[]>();
	// handlers
	private Handler workerHandler; // for heavy async job
	private Handler uiHandler;
	private RectF photoBounds;
	private ColorKillListener listener;
	
	public ColorKillController(DrawingView drawingView) {
		this.drawingView = drawingView;
		colorKiller = new ColorKiller(drawingView.getMaskColor());
		
		HandlerThread thread = new HandlerThread("ColorKillController handler thread");
		thread.start();
		workerHandler = new Handler(thread.getLooper(), this);
		// Both handlers use this object as their callback, so each message number alone decides
		// what runs and on which thread it runs.
		uiHandler = new Handler(this); // create Handler on current thread
		maskReady = new ConditionVariable();
		// Starts open, because there is no compression pending yet.
		maskReady.open();
	}

	public void onStart() {
		Bitmap photo = drawingView.getPhoto();
		photoBounds = new RectF(0, 0, photo.getWidth(), photo.getHeight());
	}
	
	public void dispose() {
		workerHandler.getLooper().quit();
		workerHandler = null;
		colorKiller.dispose();
		colorKiller = null;
		BitmapAllocationHelper.recycleBitmap(mask);
		mask = null;
		if (!maskStack.isEmpty()) {
			maskStack.clear();
		}
	}
	
	public void undo() {
		Logger2.logVerbose("ColorKillController", "undo: stack size %d", maskStack.size());
		if (mask == null) {
			Logger2.logVerbose("ColorKillController", "undo: nothing to do");
			return;
		}
		BitmapAllocationHelper.recycleBitmap(mask);
		mask = null;
		maskBytes = null;
		if (!maskStack.isEmpty()) {
			// Waits for any pending compression to finish, so the stack cannot be popped while the
			// worker is still using the mask. When the stack is empty, undo leaves the mask null,
			// which means no mask at all.
			maskReady.block();
			long startTimestamp = System.currentTimeMillis();
			maskBytes = maskStack.remove(maskStack.size() - 1);
			mask = BitmapAllocationHelper.decodeBitmap(maskBytes);
			Logger2.logVerbose("ColorKillController", "undo: restoring from stack time %d ms",
					(System.currentTimeMillis() - startTimestamp));
		}
	}
	
	public void onTouchEvent(MotionEvent event, float x, float y) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			pressed = true;
			saveTouch(System.currentTimeMillis(), x, y);
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			// The kill uses the last saved position, not the position of the UP event. For
			// example, a DOWN at (10,10) and a move 100 ms later to (50,50) are not saved, so the
			// kill is applied at (10,10).
			float xi = lastX;
			float yi = lastY;
			if (pressed && photoBounds.contains(xi, yi)) {
				startColorKill((int)xi, (int)yi);
			}
			pressed = false;
		} else {
			// A move updates the saved position only if 250 ms or more have passed since the last
			// save.
			if (System.currentTimeMillis() - lastTouchTime >= 250) {
				saveTouch(System.currentTimeMillis(), x, y);
			}
		}
		drawingView.invalidate();
	}

	private void saveTouch(long time, float x, float y) {
		lastTouchTime = time;
		lastX = x;
		lastY = y;
	}

	private void startColorKill(int x, int y) {
		Logger2.logVerbose("ColorKillController", "onStartColorKill: x=%d, y=%d", x, y);
		if (listener != null) listener.onStart();
		colorSample = new ColorSample();
		colorSample.color = drawingView.getPhoto().getPixel(x, y);
		colorSample.x = x;
		colorSample.y = y;
		// The color is read here on the caller's thread, and message 2 carries the rest of the
		// work to the UI handler.
		uiHandler.obtainMessage(2).sendToTarget();
	}
	
	@Override
	public boolean handleMessage(Message m) {
		Logger2.logVerbose("ColorKillController", "handleMessage: %s", m);
		
	    switch(m.what) {
	    case 2: // prepare the killer, then continue on the worker thread
	    	colorKiller.setMask(drawingView.getPhoto());
	    	workerHandler.obtainMessage(3).sendToTarget();
	    	break;
	    case 3: // apply the color kill
    		// Runs on the worker thread. The previous mask's bytes must be stacked before the kill
    		// changes the mask bitmap in place.
    		pushMaskToStack();
    		colorKiller.setResult(mask);
    		colorKiller.setSampleColor(colorSample.color);
    		colorKiller.applyKillAt(colorSample.x, colorSample.y);
    		
    		// The posted compression queues behind this message, so it runs after case 3 returns
    		// on the same worker.
    		compressMaskAsync();
    		if (listener != null) listener.onMaskUpdated();
    		uiHandler.obtainMessage(4).sendToTarget();
    		break;
	    case 4: // color kill finished
	    	onKillFinished();
	    	break;
	    }
	    return true;
	}

	private byte[] awaitMaskBytes() {
		maskReady.block();
		return maskBytes;
	}
	
	private void compressMaskAsync() {
		Logger2.logVerbose("ColorKillController", "compressAsync:");
		// Closed before posting so that any block() called from now on waits until this
		// compression has stored its maskBytes.
		maskReady.close();
		workerHandler.post(new Runnable() {
			@Override
			public void run() {
				compressMask();
				maskReady.open();
			}
		});
	}

	private void compressMask() {
		Logger2.logVerbose("ColorKillController", "compressMask: ..."); 
		long startTimestamp = System.currentTimeMillis();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		mask.compress(Bitmap.CompressFormat.PNG, 100, baos);
		maskBytes = baos.toByteArray();
		Logger2.logVerbose("ColorKillController", "compressMask: finished in %d ms",  
				(System.currentTimeMillis() - startTimestamp));
	}

	private void pushMaskToStack() {
		preparing = true; 
		if (mask != null) {
	    	// awaitMaskBytes waits until the current mask's bytes exist, so the stack stores a
	    	// snapshot that matches the bitmap.
	    	maskStack.add(awaitMaskBytes());
	    	Logger2.logVerbose("ColorKillController", "prepareMask: saving mask to stack. Stack size %d", maskStack.size());
	    }
	    if (mask == null) {
	    	mask = BitmapAllocationHelper.allocateBitmapLike(drawingView.getPhoto());
	    	// A new blank mask has no compressed form yet; the compression after the kill fills
	    	// maskBytes in.
	    	maskBytes = null; 
	    }
	    preparing = false;
	}
	
	private void onKillFinished() {
		Logger2.logVerbose("ColorKillController", "onColorKillFinished");
		if (listener != null) listener.onFinished();
	}

	public void cancelTouch() {
		pressed = false;
	}

	public void setListener(ColorKillListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns mask processed by this controller. May be null if no color kill has been applied yet
	 */
	public Bitmap getMask() {
		return mask;
	}

	public void reloadMask() {
		// Replaces the mask bitmap with a copy decoded from the latest compressed bytes; if there
		// are no bytes, the mask is left unchanged.
		byte[] bytes = awaitMaskBytes();
		boolean hasMask = bytes != null;
		Logger2.logVerbose("ColorKillController", "reloadMask: hasMask=%b", hasMask);
		
		if (hasMask) {
			BitmapAllocationHelper.recycleBitmap(mask);
			mask = BitmapAllocationHelper.decodeBitmap(bytes);
		}
	}
	
	public void reset() {
		Logger2.logVerbose("ColorKillController", "reset");
		
		// Waits for any pending compression so it cannot write maskBytes after the state is
		// cleared.
		maskReady.block();
		BitmapAllocationHelper.recycleBitmap(mask);
		mask = null;
		maskBytes = null;
		maskStack.clear();
	}
	
	public boolean hasMask() {
		return mask != null;
	}

	public Handler getHandler() {
		return workerHandler;
	}
	
	public void clearStack() {
		maskStack.clear();
	}
	
	private class ColorSample {
		int color;
		int x;
		int y;
	}
	
	public interface ColorKillListener {
		public void onStart();
		public void onFinished();
		public void onMaskUpdated();
	}
}
