/*
 * Roots a display tree that belongs to one render thread. The constructor records the stage in a
 * static map keyed by the inherited myThread field, so getCurrent can find it from that thread,
 * and it creates the touch dispatcher, clock, caches and UI helpers that doDispose later tears
 * down. Touch and key input enter through dispatchTouch and dispatchKey, and resize updates the
 * size and notifies listeners. Adding or removing a direct child keeps that child's stage
 * reference in step, and dispatchHit walks the tree to find textured sprites under a point given
 * in stage coordinates.
 */
package rs.lib.render;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashMap;

import rs.lib.color.ColorTransform;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.font.FontAtlas;
import rs.lib.time.Ticker;
import rs.lib.ui2.UiManager;
import rs.lib.ui3.BoxManager;
import rs.lib.ui3.DisplayUtil;
import rs.lib.ui3.DragHandler;
import rs.lib.ui3.NamedItemCache;

/**
 * Render stage that acts as base of scene display tree and a root element for dispatching events
 */
public class Stage extends DisplayObjectContainer {

	public RenderContext renderer;

	/**
	 * Private handle to the same Ticker as ticker, kept so doDispose can dispose it and null both
	 * references.
	 */
	private Ticker clock;
	/** The stage clock, read by the app under this name. */
	public Ticker ticker;

	/**
	 * Stage-wide matrices, each starting as the array returned by ColorTransform.createIdentity.
	 */
	public float[] viewMatrix = ColorTransform.createIdentity();
	public float[] projectionMatrix = ColorTransform.createIdentity();
	public float[] worldMatrix = ColorTransform.createIdentity();
	
	// stages by their render thread
	private static HashMap<Thread, Stage> stagesByThread = new HashMap<>();

	private NamedItemCache itemCache;
	private FontAtlas fontAtlas;
	/**
	 * onResize and keyDispatcher below point at these same Signal objects, so a listener added
	 * under either name receives the same dispatches.
	 */
	public Signal resizeSignal = new Signal();
	public Signal keySignal = new Signal();
	/** The same signals under the names that part of the code uses. */
	public Signal onResize = resizeSignal;
	public Signal keyDispatcher = keySignal;
	
	/**
	 * RGB clear color as three floats in 0..1, written by setBackgroundColor; it starts as black.
	 */
	protected final float[] backgroundColor = new float[] { 0, 0, 0 };
			

	private int width;
	private int height;
	/**
	 * True only when width < height, so a square stage counts as landscape.
	 */
	private boolean portrait;
	private UiManager uiManager;
	private DragHandler dragHandler;
	private TouchDispatcher eventDispatcher;
	private BoxManager boxManager;
	
	
	public Stage(RenderContext renderer) {
		super();
		
		this.renderer = renderer;
		// A later stage created with the same thread replaces this entry in the map.
		stagesByThread.put(myThread, this);

		myInteractive = true;

		eventDispatcher = new TouchDispatcher(this);
		clock = new Ticker();
		ticker = clock;
		itemCache = new NamedItemCache();
		fontAtlas = new FontAtlas();
		uiManager = new UiManager(this);
		dragHandler = new DragHandler(this);
		boxManager = new BoxManager(this);
	}
	
	@Override
	protected void doDispose() {
		// The map entry is removed first, so from here on getCurrent on this thread returns null.
		stagesByThread.remove(myThread);
		renderer = null;

		itemCache.dispose();
		itemCache = null;

		clock.dispose();
		clock = null;
		ticker = null;
		uiManager.dispose();
		uiManager = null;
		dragHandler.dispose();
		dragHandler = null;
		// The box manager is cancelled rather than disposed.
		boxManager.cancel();
		boxManager = null;
		
		eventDispatcher = null;
	}
	
	/**
	 * Route input Android touch event through all elements 
	 * which has been added to sprite. 
	 * 
	 * @param nativeEvent {@link MotionEvent} object
	 * @param timestamp event time
	 */
	public void dispatchTouch (MotionEvent nativeEvent, long timestamp) {
		// The native event is wrapped together with the timestamp and passed to the
		// TouchDispatcher created in the constructor.
		MotionEventWrapper event = new MotionEventWrapper(nativeEvent, timestamp);
		eventDispatcher.handleTouch(event, timestamp);
	}

	public boolean dispatchKey(KeyEvent nativeEvent, long timestamp) {
		KeyEventWrapper event = new KeyEventWrapper(nativeEvent, timestamp);
		// Listeners on keySignal see the event first; if one marks it consumed, the focus manager
		// is skipped and true is returned.
		keySignal.dispatch(event);
		if (event.consumed) {
			return true;
		}
		return getUiManager().getFocusManager().handleKeyEvent(event);
	}


	
	/**
	 * Sets the background clear color for the sprite.
	 * 
	 * @param rgb
	 *            0xrrggbb form, e.g. 0xFF00FF is purple
	 */
	public void setBackgroundColor(int rgb) {
		// Each channel is shifted down, masked to 8 bits and scaled to 0..1; for 0xFF00FF this
		// gives 1, 0, 1.
		this.backgroundColor[0] = ((rgb >> 16) & 0x0ff) / 255f;
		this.backgroundColor[1] = ((rgb >> 8) & 0x0ff) / 255f;
		this.backgroundColor[2] = (rgb & 0x0ff) / 255f;
	}

	
	@Override
	protected void updateTransform() {
		// Only the children's transforms are refreshed; the stage's own transform is never
		// recomputed.
		int count = this.children.size();
		for (int i = 0; i < count; i++) {
			DisplayObject d = children.get(i);
			d.updateTransform();
		}
	}
	
	public void resize(int width, int height) {
		// Listeners are notified only when a dimension actually changes; 1080x1920 sets portrait
		// to true, and resizing to the same size again dispatches nothing.
		boolean changed = this.width != width || this.height != height;
		if (changed) {
			this.width = width;
			this.height = height;
			portrait = width < height;
			
			// The event is null, so listeners have to read the new size back from the stage.
			resizeSignal.dispatch((Event) null);
		}
	}
	
	public int getWidth () {
		return width;
	}
	
	public int getHeight () {
		return height;
	}
	
	@Override
	public void addChild(DisplayObject child) {
		super.addChild(child);
		// The stage is set only after the base class has inserted the child.
		child.setStage(this);
	}
	
	@Override
	public void addChildAt(DisplayObject child, int index) {
		super.addChildAt(child, index);
		child.setStage(this);
	}
	
	@Override
	public void removeChild(DisplayObject child) {
		super.removeChild(child);
		// Cleared after the base class has removed the child, so the child no longer refers to
		// this stage.
		child.setStage(null);
	}
	
	public static abstract class HitCallback {
		abstract public void process (ImageSprite s, int x, int y);
	}
	
	/**
	 * Scratch point reused for every sprite's global-to-local conversion, so a hit pass allocates
	 * no points.
	 */
	private Point2 hitPoint = new Point2();
	
	/**
	 * cb runs once for each textured ImageSprite whose hitTest accepts the converted point,
	 * visiting children depth-first in index order.
	 */
	public void dispatchHit (DisplayObjectContainer container, float x, float y, HitCallback cb) {
		hitTestChildren(container, x, y, cb);
	}
	
	private void hitTestChildren (DisplayObjectContainer container, float x, float y, HitCallback cb) {
		// An invisible container skips its whole subtree.
		if (!container.isVisible()) return;
		int count = container.children.size();
		for (int i = 0; i < count; i++) {
			DisplayObject child = container.getChildAt(i);
			if (child instanceof ImageSprite) {
				ImageSprite sprite = (ImageSprite)child;
				if (sprite.getTexture() != null) {
					hitPoint.x = x;
					hitPoint.y = y;
					// The conversion is done in place: hitPoint moves from stage space into the
					// sprite's local space, and the callback receives it truncated to int.
					DisplayUtil.globalToLocalInto(sprite, hitPoint, hitPoint);
					if (sprite.hitTest(hitPoint.x, hitPoint.y)) {
						cb.process(sprite, (int)hitPoint.x, (int)hitPoint.y);
					}
				}
			}
			
			// ImageSprite is itself a container, so a sprite's own children are searched after it
			// is tested; the original stage x and y are passed down, not the converted point.
			if (child instanceof DisplayObjectContainer) {
				hitTestChildren((DisplayObjectContainer)child, x, y, cb);
			}
		}
	}
	
	public UiManager getUiManager() {
		return uiManager;
	}
	
	/**
	 * Validates the stage's ValidatedContainers in one deferred pass.
	 */
	public BoxManager getInvalidationQueue() {
		return boxManager;
	}

	public DragHandler getDragHandler () {
		return dragHandler;
	}

	/**
	 * Boxes the primitive field, so the result is never null.
	 */
	public Boolean isPortrait() {
		return portrait;
	}
	
	public NamedItemCache getTouchHandler() {
		return itemCache;
	}
	
	public FontAtlas getFontAtlas() {
		return fontAtlas;
	}

	public TouchDispatcher getEventDispatcher() {
		return eventDispatcher;
	}

	/**
	 * Returns the stage registered for the calling thread, or null if that thread has none.
	 */
	public synchronized static Stage getCurrent () {
		return stagesByThread.get(Thread.currentThread());
	}

	public int getStageWidth() {
		return width;
	}

	public int getStageHeight() {
		return height;
	}

	/**
	 * isLandscape and isWide both negate portrait, so a square stage is both.
	 */
	public boolean isLandscape() {
		return !portrait;
	}

	public boolean isWide() {
		return !portrait;
	}
}
