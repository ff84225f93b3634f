/*
 * Control that hosts at most one content Container and sizes itself from it, plus a skin display
 * object kept at child index 0 beneath the other children. Layout pushes any explicit size down to
 * the content, validates it and adopts its size; the skin is chosen by focus and pressed state and
 * stretched across the width plus padding. An optional IndexModel is watched to switch a
 * HighlightSkin default skin into dense mode.
 */
package rs.lib.ui2;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObject;
import rs.lib.ui3.DisplayUtil;

public class ContentControl extends Container {

	private Container myContent;
	protected DisplayObject mySkin;
	protected DisplayObject myDefaultSkin;
	protected DisplayObject myFocusedSkin;
	protected DisplayObject myDownSkin;
	private IndexModel myHudReadConflict;

	/**
	 * Resizes caused by this control's own doLayout are ignored, avoiding a second validation.
	 */
	private EventListener onContentResize = new EventListener() {
		public void onEvent(Event event) {
			if(!myIsInLayout) invalidate();
		}
	};
	
	private EventListener onConflictChange = new EventListener() {
		public void onEvent(Event event) {
			reflectHudConflict();
		}
	};
	
	public float paddingLeft = 0;
	public float paddingRight = 0;
	protected boolean myIsPressed = false;
	
	public boolean myIsInvalidSkin = false;
	private boolean myIsInLayout = false;

	ContentControl() {
		this(null);
	}
	
	public ContentControl(Container content) {
		super();
		if(content != null) setContent(content);
	}
	
	protected void updateWorldTransform() {
		super.updateWorldTransform();
		// Dense state depends on world position, so it is re-evaluated whenever the transform
		// updates.
		reflectHudConflict();
	}
	
	public void invalidate() {
		super.invalidate();
		Container content = getContent();
		// Content is invalidated with its host so both re-layout together.
		if(content != null) content.invalidate();
	}
	
	protected void doLayout() {
		myIsInLayout = true;
		
		float w = Float.isNaN(explicitWidth) ? Float.NaN : explicitWidth;
		float h = Float.isNaN(explicitHeight) ? Float.NaN : explicitHeight;
		
		if(myContent != null) {
			// Only an explicit size is forced on the content; otherwise it sizes itself.
			if(!Float.isNaN(w)) myContent.setWidth(w);
			if(!Float.isNaN(h)) myContent.setHeight(h);
			myContent.validate();
			w = myContent.getWidth();
			h = myContent.getHeight();
			// Content without a size falls back to 20 by 20.
			if(Float.isNaN(w)) w = 20;
			if(Float.isNaN(h)) h = 20;
			// false: resizing during layout must not queue another validation.
			setSizeInternal(w, h, false);
		} else {
			doContentLayout();
		}
		
		if(myIsInvalidSkin) updateSkin();
		
		boolean mirror = supportsRtl && RsLocale.rightToLeft;
		if(mySkin != null) {
			// For actualWidth 100 and paddings 8 and 8 the skin sits at x -8 with width 116, or at
			// x -108 when mirrored.
			float skinX = -paddingLeft;
			// In right-to-left mode the skin is moved left by the control's width.
			if(mirror) skinX -= actualWidth;
			mySkin.setX(skinX);
			DisplayUtil.setSize2(mySkin, actualWidth + (paddingLeft + paddingRight), actualHeight);
		}
		
 		myIsInLayout = false;
	}

	protected void doContentLayout() {
		
	}
	
	public Container getContent() {
		return myContent;
	}
	
	public void setContent(Container value) {
		if(myContent == value) return;
		if(myContent != null) {
			myContent.onResize.remove(onContentResize);
			removeChild(myContent);
		}
		myContent = value;
		if(myContent != null) {
			addChild(myContent);
			myContent.onResize.add(onContentResize);
		}
		invalidate();
	}

	public void setDefaultSkin(DisplayObject value) {
		if(myDefaultSkin == value) return;
		myDefaultSkin = value;
		myIsInvalidSkin = true;
		invalidate();
	}

	public DisplayObject getDefaultSkin() {
		return myDefaultSkin;
	}
	
	public void setDownSkin(DisplayObject value) {
		myDownSkin = value;
		myIsInvalidSkin = true;
		invalidate();
	}
	
	public void setFocusedSkin(DisplayObject value) {
		myFocusedSkin = value;
		myIsInvalidSkin = true;
		invalidate();
	}
	
	protected void updateSkin() {
		myIsInvalidSkin = false;
		DisplayObject newSkin = doPickSkin();
		if(mySkin != newSkin) {
			if(mySkin != null) removeChild(mySkin);
			mySkin = newSkin;
			// The new skin picks up the current pressed state.
			if(newSkin instanceof Pressable) ((Pressable)newSkin).setPressed(myIsPressed);
			// Index 0 keeps the skin drawn under the content.
			if(newSkin != null) addChildAt(newSkin, 0);
		}
	}
	
	protected DisplayObject doPickSkin() {
		DisplayObject skin = myDefaultSkin;
		// Focused beats pressed, which beats default; an unset skin falls back to the next one.
		if(myIsPressed && myDownSkin != null) skin = myDownSkin;
		if(myIsFocused && myFocusedSkin != null) skin = myFocusedSkin;
 		return skin;
	}
	
	public boolean isPressed() {
		return myIsPressed;
	}
	
	public void setPressed(boolean value) {
		if(myIsPressed == value) return;
		myIsPressed = value;
		if(mySkin instanceof Pressable) ((Pressable)mySkin).setPressed(value);
		invalidateSkin();
	}
	
	public DisplayObject getSkin() {
		// The skin is picked lazily, so reading it reflects the current state even before layout.
		if(myIsInvalidSkin) updateSkin();
		return mySkin;
	}
	
	public void invalidateAll() {
		super.invalidateAll();
		invalidateSkin();
	}

	public void invalidateSkin() {
		myIsInvalidSkin = true;
		invalidate();
	}
	
	public void setHudReadConflict(IndexModel value) {
		if(myHudReadConflict == value) return;
		// The listener moves from the old model to the new one, and the new state is reflected at
		// once.
		if(myHudReadConflict != null) myHudReadConflict.changed.remove(onConflictChange);
		myHudReadConflict = value;
		if(myHudReadConflict == null) return;
		myHudReadConflict.changed.add(onConflictChange);
		reflectHudConflict();
	}
	
	private void reflectHudConflict() {
		if(myHudReadConflict == null) return;
		if(!(myDefaultSkin instanceof HighlightSkin)) return;
		HighlightSkin s = (HighlightSkin)myDefaultSkin;
		if(s.getNormalAlpha() == 0) return;
		// Dense when the index is set (not -1) and world transform entry 5 plus height exceeds it:
		// entry 300, height 50 and index 320 give 350 > 320, so dense.
		s.setDense(myHudReadConflict.getIndex() != -1 && myWorldTransform[5] + getHeight() > myHudReadConflict.getIndex());
	}
}
