/*
 * Shows the time bar's marker by swapping among four skins picked from two flags, live and
 * focused, and keeps its pivot at the skin's centre so the host's setX/setY place the skin's
 * middle on the target point. Colour and alpha come from the UI scheme, with alpha scaled by an
 * alpha phase that also hides the cursor at zero. Focus changes are reported back to the host
 * TimeBar through afterCursorFocused.
 */
package yo.lib.ui.timeBar;

import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.ui3.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.ui2.Container;
import rs.lib.ui2.UiManager;

public class TimeBarCursor extends Container {
	private TimeBar myHost;
	private DisplayObject myLiveSkin;
	private DisplayObject myCurrentSkin;
	private DisplayObject myLiveFocusedSkin;
	private DisplayObject myCurrentFocusedSkin;
	private DisplayObject mySkin;
	private Boolean myIsLive = false;
	/**
	 * Multiplier on the scheme alpha; 0 hides the cursor entirely.
	 */
	private float myAlphaPhase = 1;
	
	public TimeBarCursor(TimeBar host) {
		myHost = host;
		name = "cursor";
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		updateSkin();
		updateColor();
		stage.getUiManager().updateEvent.add(onSchemeChange);
	}
	
	@Override
	protected void doStageRemoved() {
		stage.getUiManager().updateEvent.remove(onSchemeChange);
		super.doStageRemoved();
	}
	
	@Override
	protected void doLayout() {
		// Skipped until on stage with a chosen skin; updateSkin's invalidateAll brings it back
		// after a swap.
		if (stage != null && mySkin != null) {
			setPivotX(DisplayUtil.getWidth(mySkin)/2f);
			setPivotY(DisplayUtil.getHeight(mySkin)/2f);
		}
	}
	
	public void setLive(boolean value) {
		if (myIsLive != value) {
			myIsLive = value;
			updateSkin();
		}
	}
	
	/**
	 * Focus picks between focused and unfocused variants, then live picks the live one; e.g. live
	 * and focused gives myLiveFocusedSkin. The cursor is resized to the skin only when the skin
	 * actually changes.
	 */
	private void updateSkin() {
		DisplayObject skin = myCurrentSkin;
		if (myIsLive) {
			skin = myLiveSkin;
		}
		if (myIsFocused) {
			skin = myCurrentFocusedSkin;
			if (myIsLive) {
				skin = myLiveFocusedSkin;
			}
		}
		if (mySkin != skin) {
			if (mySkin != null) {
				removeChild(mySkin);
			}
			mySkin = skin;
			if (skin != null) {
				addChild(skin);
			}
			setSizeInternal(DisplayUtil.getWidth(skin), DisplayUtil.getHeight(skin), false);
			invalidateAll();
		}
	}
	
	private void updateColor() {
		UiManager manager = stage.getUiManager();
		int color = manager.getInt("minorColor");
		float alpha = manager.getFloat("alpha");
		setColorLight(color);
		setAlpha(alpha*myAlphaPhase);
	}
	
	
	private EventListener onSchemeChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			updateColor();
		}
	};
	
	
	/**
	 * Skin setters only store and invalidate; the new skin shows the next time updateSkin runs, on
	 * stage add, a live change or a focus change.
	 */
	public void setLiveSkin(DisplayObjectContainer skin) {
		myLiveSkin = skin;
		invalidateAll();
	}
	
	public void setCurrentSkin(DisplayObjectContainer skin) {
		myCurrentSkin = skin;
		invalidateAll();
	}
	
	public void setLiveFocusedSkin(ImageSprite skin) {
		myLiveFocusedSkin = skin;
		invalidateAll();
	}
	
	public void setCurrentFocusedSkin(ImageSprite skin) {
		myCurrentFocusedSkin = skin;
		invalidateAll();
	}
	
	@Override
	public void setFocused(boolean value) {
		super.setFocused(value);
		myHost.afterCursorFocused(value);
		// updateSkin reads myIsFocused, which this method does not set itself, so it runs after
		// the base focus change.
		updateSkin();
	}
	
	/**
	 * Only a changed phase updates alpha and visibility.
	 */
	public void setAlphaPhase(float value) {
		if (myAlphaPhase != value) {
			myAlphaPhase = value;
			updateColor();
			if (value == 0f) {
				setVisible(false);
			} else {
				setVisible(true);
			}
		}
	}
	
}
