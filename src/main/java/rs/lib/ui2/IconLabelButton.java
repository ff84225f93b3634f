/*
 * A button built from an optional skin, icon and text label. doLayout places the parts by
 * alignment and padding, and sizes the button to its content when autoSize holds. Motion events
 * switch it between up and down states, and releasing over it dispatches onPressed. Toggle mode
 * keeps the button down between presses. The shown skin is picked from the normal, pressed and
 * focused skins, and a Pressable skin is told when it is held over the button. Icon and label
 * colours come from explicit values or from styles in the stage's UiManager. An IndexModel lets a
 * HighlightSkin go dense depending on the button's world position.
 */
package rs.lib.ui2;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.font.TextField;
import rs.lib.font.TextStyle;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObject;
import rs.lib.render.ImageSprite;
import rs.lib.render.KeyEventWrapper;
import rs.lib.render.MotionEventWrapper;
import rs.lib.render.Stage;
import rs.lib.ui3.DisplayUtil;
import rs.lib.ui3.ResourcedContainer;
import rs.lib.util.CoreUtil;

public class IconLabelButton extends Container {

	public static int ALIGN_LEFT = 0;
	public static int ALIGN_CENTER = 1;
	public static int ALIGN_RIGHT = 2;
	
	public static String STATE_UP = "up";
	public static String STATE_DOWN = "down";

	/** A press fires onPressed once; in toggle mode each press also flips the button down or up. */
	public static final int PUSH_MODE = 0;
	public static final int TOGGLE_MODE = 1;
	/** The style name that picks the styler's class-wide button style. */
	public static final String DEFAULT_STYLE = null;
	/**
	 * Held by setIcon and swapped in by updateIcon during layout.
	 */
	private ImageSprite pendingIcon;
	private String alphaStyle;
	private String colorStyle;
	
	private IndexModel indexModel;
	
	public TextStyle labelFormat;
	private DisplayObject skin;
	private DisplayObject normalSkin;
	private DisplayObject pressedSkin;
	private DisplayObject focusedSkin;
	private TextField label;
	private ResourcedContainer layoutHelper;
	private ImageSprite icon;
	
	/**
	 * A down event presses the button. A move event re-evaluates the skin's pressed look as the
	 * pointer drifts on or off. An up event finishes through handleHover. Whatever branch runs,
	 * the event's consumed flag ends up as motionFlag.
	 */
	private EventListener motionListener = new EventListener() {
		@Override
		public void onEvent (Event event) {
			MotionEventWrapper motionEvent = (MotionEventWrapper)event;
			if (interactive) {
				if (motionEvent.isDown()) {
					motionEvent.handled = true;
					handlePress(motionEvent);
				} else if (motionEvent.isMove()) {
					handleRelease(motionEvent);
				} else if (motionEvent.isUp()) {
					motionEvent.handled = true;
					handleHover(motionEvent);
				}
			}
			motionEvent.consumed = motionFlag;
		}
	};
	private EventListener refreshListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			refreshColors();
		}
	};
	private EventListener alphaListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateHighlightState();
		}
	};

	public boolean motionFlag = false;
	/** On by default: an axis without an explicit size takes the content's size plus padding. */
	public boolean autoSize = true;
	/**
	 * Skin and icon changes are only flagged here and are applied in doLayout.
	 */
	private boolean skinDirty = false;
	private boolean iconDirty = false;
	private String currentState = STATE_UP;
	private int alignment = ALIGN_CENTER;
	private int iconColor = -1;
	private float iconAlpha = Float.NaN;
	private boolean rotateOnDown = false;
	private float iconGap = 0;
	private float paddingLeft = 0;
	private float paddingTop = 0;
	private float paddingRight = 0;
	private float paddingBottom = 0;
	private boolean interactive = true;
	private int mode = PUSH_MODE;
	/**
	 * True while a toggle-mode button is latched down.
	 */
	private boolean toggled = false;
	/** -1 means unset, so the colour style is used, as with iconColor. */
	private int textColor = -1;
	private float cornerRadius = 0;
	private int styleRefCount = 0;

	public Signal onPressed = new Signal();
	public Signal onStateChanged = new Signal();

	public IconLabelButton () {
		super();
		setInteractive(true);
	}
	
	@Override
	public void doStageAdded () {
		super.doStageAdded();
		UiManager uiManager = stage.getUiManager();
		// The refresh listener is attached only while a style name keeps the count non-zero.
		if (styleRefCount != 0) uiManager.updateEvent.add(refreshListener);
		onMotion.add(motionListener);
		// Colours can only be applied now, because both style methods return early without a
		// stage.
		refreshColors();
	}
	
	@Override
	public void doStageRemoved () {
		UiManager uiManager = stage.getUiManager();
		if (styleRefCount != 0) uiManager.updateEvent.remove(refreshListener);
		onMotion.remove(motionListener);
		super.doStageRemoved();
	}
	
	@Override
	protected void updateWorldTransform() {
		super.updateWorldTransform();
		// Dense mode depends on the world y position, so it is re-checked whenever the transform
		// updates.
		updateHighlightState();
	}
	
	private void handlePress(MotionEventWrapper motionEvent) {
		setState(STATE_DOWN);
		motionEvent.consumed = true;
	}
	
	private void handleRelease(MotionEventWrapper motionEvent) {
		updatePressedState();
	}
	
	private void handleHover(MotionEventWrapper motionEvent) {
		// An up event that follows no press is only consumed.
		if (!CoreUtil.equalsNullSafe(currentState, STATE_DOWN)) {
			motionEvent.consumed = true;
			return;
		}
		boolean hit = isHit();
		// In toggle mode a release over the button flips it, and a toggled button stays down.
		if (mode == TOGGLE_MODE && hit) toggled = !toggled;
		// In push mode toggled stays false, so every release returns the button to up.
		setState(toggled ? STATE_DOWN : STATE_UP);
		// onPressed fires only if the pointer is released over the button.
		if (hit) {
			onPressed.dispatch(null);
		}
	}
	
	@Override
	protected void doKeyAction (KeyEventWrapper keyEvent) {
		super.doKeyAction(keyEvent);
		// Any key action counts as a press without changing the visual state.
		keyEvent.consumed = true;
		onPressed.dispatch(null);
	}

	@Override
	public void dragged () {
		super.dragged();
		// Dragging cancels an untoggled press. The later up event then finds the state up and
		// fires nothing.
		resetStateIfDown();
	}

	private void resetStateIfDown () {
		if (CoreUtil.equalsNullSafe(this.currentState, STATE_DOWN) && !toggled) {
			setState(STATE_UP);
		}
	}

	private void updatePressedState () {
		if (skin instanceof Pressable) {
			((Pressable)skin).setPressed(this.currentState == IconLabelButton.STATE_DOWN && (this.isHit() || toggled));
		}
	}
	
	@Override
	public void doLayout () {
		if (layoutHelper != null) layoutHelper.refresh();
		if (this.myIsAllInvalid || this.skinDirty) updateSkin();
		if (iconDirty) updateIcon();

		// Size is settled first because all the placements below read getWidth and getHeight.
		this.updateSize();
		DisplayObject skin = this.skin;
		if (skin != null) {

			DisplayUtil.setSize2(skin, actualWidth, actualHeight);
			
			// The skin is spun half a turn about its centre: its position and pivot are both set
			// to the centre, so it stays in place.
			if (rotateOnDown && CoreUtil.equalsNullSafe(currentState, STATE_DOWN)) {
				skin.setX((float)Math.floor(this.getWidth() / 2));
				skin.setY((float)Math.floor(this.getHeight() / 2));
				skin.setPivotX((float)Math.floor(this.getWidth() / 2));
				skin.setPivotY((float)Math.floor(this.getHeight() / 2));
				skin.setRotation((float)Math.PI);
			} else {
				skin.setX(0);
				skin.setY(0);
				skin.setPivotX(0);
				skin.setPivotY(0);
				skin.setRotation(0);
			}
		}

		float x = 0;
		float y = 0;

		boolean rtl = supportsRtl && RsLocale.rightToLeft;
		ImageSprite icon = this.icon;
		if (icon != null) {
			// Left alignment puts the icon at the left padding, or against the right padding in
			// right-to-left. Centre alignment centres it, so width 100 and icon 20 give x 40.
			// Right alignment puts it after the label and the gap.
			if (CoreUtil.equalsNullSafe(alignment, ALIGN_LEFT)) {
				x = paddingLeft;
				if (rtl) x = this.getWidth() - icon.getWidth() - paddingRight;
			}
			else if (CoreUtil.equalsNullSafe(alignment, ALIGN_CENTER)) {
				x = this.getWidth() / 2 - icon.getWidth() / 2;
			}
			if (CoreUtil.equalsNullSafe(alignment, ALIGN_RIGHT)) {
				x = paddingLeft + label.getWidth() + iconGap;
			}
				
			// The icon is centred on the full height, ignoring padding.
			y = this.getHeight() / 2 - icon.getHeight() / 2;
			icon.setX((float)Math.floor(x));
			icon.setY((float)Math.floor(y));
		}

		TextField label = this.label;
		if (label != null) {
			if (icon != null) {
				if (CoreUtil.equalsNullSafe(alignment, ALIGN_LEFT)) {
					x = icon.getX() + icon.getWidth() + iconGap;
					if (rtl) x = icon.getX() - iconGap - this.getLabel().getWidth();
				} else if (CoreUtil.equalsNullSafe(alignment, ALIGN_RIGHT)) {
					x = paddingLeft;
				}
			} else {
				x = paddingLeft;
				if (CoreUtil.equalsNullSafe(alignment, ALIGN_CENTER))
					x = this.getWidth() / 2 - label.getWidth() / 2;
				if (CoreUtil.equalsNullSafe(alignment, ALIGN_RIGHT))
					x = this.getWidth() - label.getWidth();
			}
			// The label is centred in the padded height. With height 40, label 16 and padding 4
			// top and 8 bottom, y is 4 + (40 - 16 - 12) / 2 = 10.
			y = paddingTop + (this.actualHeight - label.getHeight() - paddingTop - paddingBottom) / 2;
			label.setX((float)Math.floor(x));
			label.setY((float)Math.floor(y));
		}
	}
	
	private boolean updateSize() {

		float width = 0, height = 0;
		
		boolean isW = !Float.isNaN(explicitWidth);
		boolean isH = !Float.isNaN(explicitHeight);		
		// Returns false and leaves the size alone when both sizes are explicit or autoSize is off.
		// Only axes without an explicit size are computed.
		if ((isW && isH) || !autoSize) return false;
	
		ImageSprite icon = this.icon;
		if (icon != null) {
			if (!isW) width += icon.getWidth() + iconGap;
			if (!isH) height = icon.getHeight(); 
		}
		
		TextField label = this.label;
		if (label != null) {
			if (!isW)
				width += label.getWidth();
			if (!isH)
				height = Math.max(height, label.getHeight());
		}

		// Width sums the icon, the gap and the label, and height is the taller part. For example,
		// icon 24 plus gap 8 plus label 60 plus padding 10 and 10 gives a width of 112.
		return setSizeInternal(width + (paddingLeft + paddingRight), height + (paddingTop + paddingBottom), false);
	}
	
	public void setState (String state) {
		if (!CoreUtil.equalsNullSafe(currentState, state)) {
			currentState = state;
			// The skin swap waits for layout, but the Pressable skin is updated at once.
			skinDirty = true;
			updatePressedState();
			invalidate();
		}
	}
	
	public void setNormalSkin (DisplayObject skin) {
		if (normalSkin != skin) {
			normalSkin = skin;
			skinDirty = true;
			invalidate();
		}
	}
	
	public DisplayObject getNormalSkin () {
		return normalSkin;
	}
	
	public void setFocusedSkin (DisplayObject value) {
		focusedSkin = value;
		skinDirty = true;
		invalidate();
	}
	
	@Override
	public void setFocused (boolean value) {
		super.setFocused(value);
		refreshColors();
	}
	
	private void updateSkin () {
		skinDirty = false;
		DisplayObject newSkin;
		// The pressed skin is used only when down, not rotating and set. A focused skin overrides
		// both normal and pressed skins.
		if (CoreUtil.equalsNullSafe(currentState, STATE_DOWN) && !rotateOnDown && pressedSkin != null) newSkin = pressedSkin;
		else newSkin = normalSkin;

		if (myIsFocused && focusedSkin != null) newSkin = focusedSkin; 
		
		if (skin != newSkin) {
			if (skin != null) removeChild(skin);
			skin = newSkin;
			// Index 0 keeps the skin behind the icon and label.
			if (newSkin != null) addChildAt(newSkin, 0);
		}
	}
	
	public TextField ensureLabel () {
		if (label == null) {
			// Created on first use with labelFormat, and coloured at once if on stage.
			label = new TextField(labelFormat);
			addChild(label);
			applyLabelStyle();
			invalidate();
		}
		return label;
	}
	
	public void setLabel(TextField label) {
		if (this.label != null)
			removeChild(this.label);
		
		this.label = label;
		if (label != null)
			addChild(label);
		invalidateAll();
	}
	
	public TextField getLabel () {
		return label;
	}
	
	public void setLabelText (String value) {
		ensureLabel().setText(value);
		invalidate();
	}
	
	public void setIcon (ImageSprite value) {
		pendingIcon = value;
		iconDirty = true;
		invalidate();
	}
	
	private void updateIcon () {
		iconDirty = false;
		ImageSprite newIcon = pendingIcon;
		// The previous icon is removed even when the new value is null, which clears the icon.
		if (icon != null) removeChild(icon);
		icon = newIcon;
		if (newIcon != null) {
			addChild(newIcon);
			applyIconStyle();
		}
	}
	
	public void setAlignment (int value) {
		if (alignment == value) return;
		alignment = value;
		this.invalidate();
	}
	
	public void setIconColor (int value) {
		if (this.iconColor == value) return;
		this.iconColor = value;
		applyIconStyle();
	}

	public void setIconGap (float value) {
		if (iconGap == value) return;
		iconGap = value;
		invalidate();
	}
	
	public void setPaddingLeft (float value) {
		if (paddingLeft == value) return;
		paddingLeft = value;
		invalidate();
	}
	
	public void setPaddingTop (float value) {
		if (paddingTop == value) return;
		paddingTop = value;
		invalidate();
	}
	
	public void setPaddingRight (float value) {
		if (paddingRight == value) return;
		paddingRight = value;
		invalidate();
	}
	
	public void setPaddingBottom (float value) {
		if (paddingBottom == value) return;
		paddingBottom = value;
		invalidate();
	}
	
	public void setStartPadding (float padding) {
		boolean isRtl = supportsRtl && RsLocale.rightToLeft;
		if (isRtl) setPaddingRight(padding);
		else setPaddingLeft(padding);
	}
	
	public void setEndPadding (float padding) {
		boolean isRtl = supportsRtl && RsLocale.rightToLeft;
		if (isRtl) setPaddingLeft(padding);
		else setPaddingRight(padding);
	}
	
	/**
	 * Sets interactive and non interactive state on button.
	 */
	public void setButtonInteractive (boolean value) {
		if (interactive == value) return;
		// The field gates the motion listener, and setInteractive passes the state on to the base
		// container.
		interactive = value;
		this.setInteractive(value);
		invalidate();
	}

	public void setAlphaStyle (String value) {
		if (!CoreUtil.equalsNullSafe(alphaStyle, value)) {
			alphaStyle = value;
			adjustStyleCount(value);
		}
	}

	public void setColorStyle (String value) {
		if (!CoreUtil.equalsNullSafe(colorStyle, value)) {
			colorStyle = value;
			adjustStyleCount(value);
		}
	}
	
	private void adjustStyleCount (String value) {
		// Same counting rule as HighlightSkin: a non-null name raises the count, null lowers it,
		// and registration changes only while on stage.
		styleRefCount += (value != null) ? 1 : -1;
		if (stage != null) {
			UiManager uiManager = stage.getUiManager();
			if (styleRefCount == 1) uiManager.updateEvent.add(refreshListener);
			else if (styleRefCount == 0) uiManager.updateEvent.remove(refreshListener);
		}
	}

	private void refreshColors () {
		applyIconStyle();
		applyLabelStyle();
	}
	
	private void applyIconStyle () {
		if (icon == null || stage == null) return;
		UiManager uiManager = stage.getUiManager();

		int color = iconColor;
		float alpha = iconAlpha;
		
		// An explicit colour wins. A style value of -1 leaves the colour unset.
		if (colorStyle != null) {
			int styleColor = uiManager.getInt(colorStyle);
			if (color == -1 && styleColor != -1) color = styleColor;
		}
		
		if (alphaStyle != null) {
			float styleAlpha = uiManager.getFloat(alphaStyle);
			if (Float.isNaN(alpha) && !Float.isNaN(styleAlpha)) alpha = styleAlpha;
		}
		
		// Focus forces opaque white over all other settings.
		if (myIsFocused) {
			color = 0xffffff;
			alpha = 1;
		}
		
		// An unset colour (-1) or alpha (NaN) leaves the icon's current value untouched.
		if (color != -1) icon.setColorLight(color);
		if (!Float.isNaN(alpha)) icon.setAlpha(alpha);
	}
	
	private void applyLabelStyle () {
		if (label == null || stage == null) return;
		UiManager uiManager = stage.getUiManager();

		int color = uiManager.getInt(colorStyle);
		float alpha = uiManager.getFloat(alphaStyle);
		// An explicit text colour replaces whatever the colour style gave.
		if (textColor != -1) color = textColor;
		
		// handles focus override
		if (myIsFocused) {
			color = 0xffffff;
			alpha = 1;
		}
		
		if (color != -1) label.setColor(color);
		if (!Float.isNaN(alpha)) label.setAlpha(alpha);
	}
	
	public void setIndexModel (IndexModel value) {
		if (indexModel != value) {
			if (indexModel != null) indexModel.changed.remove(alphaListener);
			indexModel = value;
			if (indexModel != null) {
				// The state is evaluated at once so the skin matches the model without waiting for
				// a change.
				indexModel.changed.add(alphaListener);
				updateHighlightState();
			}
		}
	}
	
	private void updateHighlightState() {
		// No effect without a model, when the normal skin is not a HighlightSkin, or when that
		// skin's normal alpha is 0.
		if (indexModel == null) return;
		if (normalSkin instanceof HighlightSkin) {
			HighlightSkin skin = (HighlightSkin)normalSkin;
			if (skin.getNormalAlpha() == 0) return;
			// Dense when the button's bottom edge in world y passes the index. For example, with y
			// 280, height 40 and index 300, 320 > 300 makes it dense. An index of -1 never makes
			// it dense.
			skin.setDense(indexModel.getIndex() != -1 && myWorldTransform[5] + this.getHeight() > indexModel.getIndex());
		}
	}

	public static int ICON_ALIGN_RIGHT = ALIGN_RIGHT;

	/**
	 * This and the setters below are alternate names that forward to the setters above.
	 */
	public void setText (String value) {
		setLabelText(value);
	}

	public TextField getTextField () {
		return getLabel();
	}

	public void setGap (float value) {
		setIconGap(value);
	}

	public void setSpacing (float value) {
		setIconGap(value);
	}

	public void setIconAlign (int value) {
		setAlignment(value);
	}

	public void setAlphaMode (String value) {
		setAlphaStyle(value);
	}

	public void setColorMode (String value) {
		setColorStyle(value);
	}

	public void setAlphaProperty (String value) {
		setAlphaStyle(value);
	}

	public void setColorProperty (String value) {
		setColorStyle(value);
	}

	public void setLayer (IndexModel value) {
		setIndexModel(value);
	}

	public DisplayObject getSkin () {
		return getNormalSkin();
	}

	/**
	 * PUSH_MODE or TOGGLE_MODE. Leaving toggle mode releases a toggled button.
	 */
	public void setMode (int value) {
		if (mode == value) return;
		mode = value;
		// Leaving toggle mode releases a latched button to up.
		if (mode != TOGGLE_MODE && toggled) {
			toggled = false;
			setState(STATE_UP);
		}
	}

	/**
	 * The label colour; it wins over the colour style, as an explicit icon colour does.
	 */
	public void setTextColor (int value) {
		if (textColor == value) return;
		textColor = value;
		applyLabelStyle();
	}

	/**
	 * Kept for the skins: the renderer draws no rounded shapes, a skin's corners come from its
	 * texture.
	 */
	public void setCornerRadius (float value) {
		// Only stored; nothing in this class reads it.
		cornerRadius = value;
	}

	/**
	 * Names the style that the stage's ControlDispatcher gives the button (a subtype name it has a
	 * handler for, or DEFAULT_STYLE), and applies it at once when the button is already
	 * initialized; init applies it otherwise.
	 */
	public void setStyle (String style) {
		// The style name is kept in name, which the dispatcher reads.
		name = style;
		if (!isInitialized()) return;
		ControlDispatcher dispatcher = Stage.getCurrent().getUiManager().dispatcher;
		if (dispatcher != null) dispatcher.handleControl(this);
	}
}
