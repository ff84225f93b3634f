/*
 * Base UI control built on DisplayObjectContainer: it tracks explicit, minimum, maximum and actual
 * size, defers layout by marking itself invalid and asking the stage's UI manager to validate it
 * later, and runs the subclass hooks doInit, doValidate and doLayout. Adding it to a stage
 * triggers one-time init, queues validation and registers its focus state; removing it undoes the
 * focus and key registration. While focused it listens to the stage key signal and splits key
 * presses into actions and other events. It can also fade its alpha toward a target with a lazily
 * created animator, hiding itself when a fade ends at zero.
 */
package rs.lib.ui2;

import android.view.KeyEvent;
import android.view.animation.Interpolator;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.animation2.Animator2;
import rs.lib.animation2.ListenerAdapter;
import rs.lib.animation2.PropertyAnimator;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.IntRect;
import rs.lib.render.KeyEventWrapper;
import rs.lib.render.Stage;
import rs.lib.ui3.DisplayUtil;
import rs.lib.util.DeviceUtil;

public class Container extends DisplayObjectContainer {
	private PropertyAnimator myAlphaAnimator;
	/**
	 * Confirm keys (D-pad center, gamepad A, right thumb button, Enter) go to doKeyAction on
	 * key-down; every other event, including the key-up of those same keys, goes to doKeyEvent.
	 */
	private EventListener onKey = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			KeyEventWrapper e = (KeyEventWrapper)event;
			int action = e.getKeyEvent().getAction();
			int keyCode = e.getKeyEvent().getKeyCode();
			if(action != KeyEvent.ACTION_DOWN || (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_BUTTON_A && keyCode != KeyEvent.KEYCODE_BUTTON_THUMBR && keyCode != KeyEvent.KEYCODE_ENTER)) {
				doKeyEvent(e);
			} else {
				doKeyAction(e);
			}
		}
	};

	/**
	 * Hides the control when a fade finishes at alpha 0. A cancel sets the flag so the end
	 * callback that follows it does not hide; the flag is reset there so the next run is judged
	 * fresh.
	 */
	private ListenerAdapter onAlphaAnimator = new ListenerAdapter() {
		private boolean cancelled = false;
		
		public void onAnimationCancel(Animator2 animator) {
			cancelled = true;
		}
		
		public void onAnimationEnd(Animator2 animator) {
			if(cancelled) {
				cancelled = false;
				return;
			}
			if(Container.this.getAlpha() == 0) setVisible(false);
		}
	};
	
	public Signal afterInit = new Signal();
	public boolean supportsRtl = false;
	
	/**
	 * NaN means no explicit size, so setSizeInternal clamps the requested value to min and max
	 * instead.
	 */
	float explicitWidth = Float.NaN;
	float explicitHeight = Float.NaN;
	protected float actualWidth = 0;
	protected float actualHeight = 0;

	protected float myMinWidth = 0;
	protected float myMinHeight = 0;

	/**
	 * Integer.MAX_VALUE stored as a float, so the max clamp does not limit sizes until a maximum
	 * is set.
	 */
	protected float myMaxWidth = 2147483647;
	protected float myMaxHeight = 2147483647;
	
	public float minTouchWidth = 0;
	public float minTouchHeight = 0;
	
	private Event myVisibleChangeEvent = new ControlEvent(this);
	private Event myResizeEvent = new ControlEvent(this);

	public int focusedColor = 0xffffff;

	private boolean myIsInitialized = false;
	/**
	 * Starts true, so nothing is queued for validation until something calls invalidate.
	 */
	private boolean myIsValid = true;
	
	protected boolean myIsAllInvalid = false;
	protected boolean myIsSizeInvalid = false;

	protected boolean myIsFocusable = false;
	protected boolean myIsFocused = false;
	private boolean myIsFocusKeyListened = false;
	
	private float myTargetAlpha = 0;
	private long myAlphaAnimationDuration = 500;
	

	/**
	 * Emitted when control's width or height change
	 */
	public Signal onResize = new Signal();
	
	/**
	 * Emitted when control's visibility changes.
	 */
	public Signal onVisibleChange = new Signal();


	
	public Container() {
		// Construction on the loader's (main) thread throws.
		if(Thread.currentThread() == AppContext.getInstance().loader.getThread2()) throw new RuntimeException("RsControll was created on the main thread");
	}

	/**
	 * Initializes control. 
	 * This method is called when control is added to stage.
	 * You can call it manually earlier to do more configuration.
	 * Derived classes override doInit() to start creating their own display tree
	 */
	public void init() {
		if(Thread.currentThread() == AppContext.getInstance().loader.getThread2()) throw new RuntimeException("RsControll was created on the main thread");
		// Repeat calls are logged and ignored.
		if(myIsInitialized) {
			Log2.info("RsControl.init() control is already initialized(), skipped, control=" + this);
			return;
		}
		// The stage's control dispatcher processes the control before doInit runs; without a
		// dispatcher the control still initializes, with a warning.
		ControlDispatcher controlDispatcher = Stage.getCurrent().getUiManager().dispatcher;
		if(controlDispatcher != null) controlDispatcher.handleControl(this);
		else { 
			Log2.warn("RsControl.init() theme missing");
		}
		
		// Set before doInit, so an init call made from inside doInit returns at the check above.
		myIsInitialized = true;
		doInit();

		afterInit.dispatch(null);
	}

	protected void doDispose() {

		// Detach the fade listener so the animator stops calling back into a disposed control.
		if(myAlphaAnimator != null) {
			myAlphaAnimator.removeListener(onAlphaAnimator);
			myAlphaAnimator = null;
		}

		super.doDispose();
	}
	
	protected void doStageAdded() {
		// init runs on first add unless it was already called by hand. invalidate is repeated here
		// because calls made while off stage only clear the valid flag and return before queuing.
		if(!myIsInitialized) init();
		invalidate();
		// Focus registration needs the stage's focus manager, so it happens only once staged.
		if(myIsFocusable) stage.getUiManager().getFocusManager().setFocusable(this, true);
		updateFocusKeyListener();
	}
	
	protected void doStageRemoved() {
		if(myIsFocusKeyListened) {
			stage.keySignal.remove(onKey);
			myIsFocusKeyListened = false;
		}
		if(myIsFocusable) stage.getUiManager().getFocusManager().setFocusable(this, false);
	}

	protected void doInit() {
	}
	
	/**
	 * Sets explicit size to this component.
	 * This size will not be changed by any layout logic
	 * and will be actual size of component.
	 * If you don't want to specify explicit size for this component
	 * pass Float.NaN value then
	 */
	public void setSize(float w, float h) {
		explicitWidth = w;
		explicitHeight = h;
		setSizeInternal(w, h, true);
	}


	/**
	 * Explicit width or height overrides the requested value; otherwise each is clamped to the min
	 * and max, e.g. min 10, max 100 and a request of 150 give 100. onResize fires only when the
	 * actual size changes; layout callers pass false so resizing inside doLayout does not queue
	 * another validation.
	 */
	protected boolean setSizeInternal(float w, float h, boolean immediateInvalidation) {
		boolean resized = false;
		

		if(!Float.isNaN(explicitWidth)) {
			w = explicitWidth;
		} else {
			w = Math.min(myMaxWidth, Math.max(myMinWidth, w));
		}
		if(!Float.isNaN(explicitHeight)) {
			h = explicitHeight;
		} else {
			h = Math.min(myMaxHeight, Math.max(myMinHeight, h));
		}
		
		if(actualWidth != w) {
			actualWidth = w;
			resized = true;
		}
		if(actualHeight != h) {
			actualHeight = h;
			resized = true;
		}
		if(resized) {
			if(immediateInvalidation) invalidate();
			if(immediateInvalidation) invalidateSize();
			onResize.dispatch(myResizeEvent);
		}
		return resized;
	}
	
	public void setWidth(float value) {
		if(explicitWidth == value) return;
		// NaN never equals NaN, so this check is what stops clearing an already-cleared width from
		// re-running the resize.
		if(Float.isNaN(value) && Float.isNaN(explicitWidth)) return;
		explicitWidth = value;
		setSizeInternal(value, actualHeight, true);
	}
	
	public void setHeight(float value) {
		if(explicitHeight == value) return;
		if(Float.isNaN(value) && Float.isNaN(explicitHeight)) return;
		explicitHeight = value;
		setSizeInternal(actualWidth, value, true);
	}

	public void setBounds(float x, float y, float width, float height) {
		// Skips when nothing changed; otherwise the size becomes explicit through setSize.
		if(getX() != x || getY() != y || actualWidth != width || actualHeight != height) {
			setX(x);
			setY(y);
			setSize(width, height);
		}
	}
	
	public void setBounds2(IntRect rect) {
		setBounds(rect.x, rect.y, rect.width, rect.height);
	}
	
	/**
	 * Override to return actual width should be as control was laying out
	 */
	public float getWidth() {
		return actualWidth;
	}
	
	public float getHeight() {
		return actualHeight;
	}
	
	protected void doLayout() {
	}

	public void invalidate() {
		myIsValid = false;
		if(stage == null) return;
		// Calls from a thread other than the stage's are allowed only when the thread controller
		// permits them.
		if(getThread() != stage.getThread() && !getThreadController().isAllowedThread()) throw new RuntimeException("RsControl.invalidate(), bad thread, myThread=" + getThread());
		stage.getUiManager().requestValidate(this);
	}
	
	public void validate() {
		if(getThread() != Thread.currentThread() && !getThreadController().isAllowedThread()) throw new RuntimeException("RsControl.init() validate, bad thread=" + Thread.currentThread() + ", myThread=" + getThread());
		// Unstaged or disposed controls stay invalid and are picked up after a later invalidate.
		if(myIsValid || myIsDisposed || stage == null) return;
		// Marked valid before doValidate, so an invalidate raised during layout re-queues the
		// control instead of being lost.
		myIsValid = true;
		
		doValidate();
		
		// The partial-invalidation flags stay readable inside doValidate and are cleared only
		// after it.
		myIsAllInvalid = false;
		myIsSizeInvalid = false;
	}

	protected void doValidate() {
		doLayout();
	}
	
	public void apply() {
		// override to make some inner expensive things, like components positions, displays and so on
		validate();
	}

	public void addChild(DisplayObject c) {
		super.addChild(c);
		// Changing children invalidates everything, not just layout.
		invalidateAll();
	}
	
	public void removeChild(DisplayObject c) {
		super.removeChild(c);
		invalidateAll();
	}
	
	public boolean isInitialized() {
		return myIsInitialized;
	}
	
	public void invalidateAll() {
		myIsAllInvalid = true;
		invalidate();
	}
	
	public void invalidateSize() {
		myIsSizeInvalid = true;
		invalidate();
	}

	public void setMinWidth(float value) {
		if(myMinWidth == value) return;
		myMinWidth = value;
		invalidate();
	}
	
	public void setMinHeight(float value) {
		if(myMinHeight == value) return;
		myMinHeight = value;
		invalidate();
	}
	
	public void setMaxWidth(float value) {
		if(myMaxWidth == value) return;
		myMaxWidth = value;
		invalidate();
	}
	
	public void setMaxHeight(float value) {
		if(myMaxHeight == value) return;
		myMaxHeight = value;
		invalidate();
	}
	
	public void setVisible(boolean val) {
		// onVisibleChange fires only on a real change.
		if(isVisible() != val) {
			super.setVisible(val);
			onVisibleChange.dispatch(myVisibleChangeEvent);
		}
	}

	@Override
	public boolean wantHitTest() {
		return true;
	}
	
	/**
	 * Besides the inherited test, accepts a box at least minTouchWidth by minTouchHeight centered
	 * on the control. For width 20 and minTouchWidth 44, left = min(0, 10 - 22) = -12 and w = 44,
	 * so x hits in (-12, 32); a control already wider than the minimum keeps left 0 and its own
	 * width.
	 */
	public boolean hitTest(float localX, float localY) {
		// consider checking for bounds even when color mouse is on
		float w = getWidth();
		float h = getHeight();
		float left = Math.min(0, getWidth()/2 + 0 - minTouchWidth/2);
		float top = Math.min(0, getHeight()/2 + 0 - minTouchHeight/2);
		w = Math.max(w, minTouchWidth);
		h = Math.max(h, minTouchHeight);
		return super.hitTest(localX, localY) || (localX > left && localX < w + left && localY > top && localY < top + h);
	}
	
	public void setFocusable(boolean val) {
		if(myIsFocusable == val) return;
		myIsFocusable = val;
		if(stage != null) stage.getUiManager().getFocusManager().setFocusable(this, val);
	}
	
	public boolean isFocusable() {
		return myIsFocusable;
	}
	
	public void setFocused(boolean val) {
		if(myIsFocused == val) return;
		myIsFocused = val;
		if(stage != null) {
			FocusManager focusManager = stage.getUiManager().getFocusManager();
			// Passing null clears the manager's focus when this control loses it.
			if(val) focusManager.setFocusedControl(this); else focusManager.setFocusedControl((Container)null);
		}
		// Full invalidation lets subclasses restyle for the new focus state.
		invalidateAll();
		updateFocusKeyListener();
	}
	
	public boolean isFocused() {
		return myIsFocused;
	}
	
	public boolean isFocusPartOfMe() {
		// Requires the control to be on a stage.
		return DisplayUtil.isDescendantOf(this, stage.getUiManager().getFocusManager().getFocusedControl());
	}
	
	/**
	 * myIsFocusKeyListened records whether onKey is subscribed, so the listener is added or
	 * removed only when focus and subscription disagree.
	 */
	private void updateFocusKeyListener() {
		if(stage == null) return;
		if(myIsFocusKeyListened == myIsFocused) return;
		myIsFocusKeyListened = myIsFocused;
		if(myIsFocusKeyListened) stage.keySignal.add(onKey); else stage.keySignal.remove(onKey);
	}
	
	protected void doKeyAction(KeyEventWrapper e) {
		
	}
	
	protected void doKeyEvent(KeyEventWrapper e) {
		
	}

	/**
	 * Converts this display object into animated object and adjust it's alpha value to given value
	 */
	public void setTargetAlpha(float targetAlpha) {
		// A running fade is ended before retargeting.
		if(myAlphaAnimator != null && myAlphaAnimator.isRunning()) myAlphaAnimator.onEnd();
		if(myTargetAlpha != targetAlpha) {
			// Becoming visible first lets a fade-in be seen after a fade-out hid the control.
			if(!isVisible()) setVisible(true);
			myTargetAlpha = targetAlpha;
		}
		// No animation starts when alpha already equals the target.
		if(myTargetAlpha != myAlpha) {
			// Built once and reused; it animates the alpha property with the device's default
			// interpolator.
			if(myAlphaAnimator == null) {
				Interpolator interpolator = DeviceUtil.getDefaultInterpolator(AppContext.getInstance().getContext());
				myAlphaAnimator = PropertyAnimator.ofFloat(this, "alpha");
				myAlphaAnimator.addListener(onAlphaAnimator);
				myAlphaAnimator.setInterpolator(interpolator);
				myAlphaAnimator.setDuration(myAlphaAnimationDuration);
			}
			myAlphaAnimator.setValues(targetAlpha);
			myAlphaAnimator.onStart();
		}
	}

	public void setAlphaAnimationDuration(long value) {
		if(myAlphaAnimationDuration == value) return;
		myAlphaAnimationDuration = value;
		// The new duration also applies to an existing animator.
		if(myAlphaAnimator != null) myAlphaAnimator.setDuration(myAlphaAnimationDuration);
	}

}
