/*
 * A pressable background skin that animates a display object's colour and alpha between normal and
 * pressed values. It can also pulse toward a highlight colour. Each value comes from an explicit
 * setting first, then from a named style read from the stage's UiManager, then from a default of
 * white or 1. While the style count is non-zero and the skin is on a stage, the UiManager's update
 * event triggers refresh. refresh and setPressed store lastColor and lastAlpha, which a 16 ms
 * timer blends toward the highlight colour while highlighting.
 */
package rs.lib.ui2;

import rs.lib.Log2;
import rs.lib.animation2.ColorEvaluator;
import rs.lib.animation2.Tween;
import rs.lib.color.ColorUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.ColorRect;
import rs.lib.render.DisplayObject;
import rs.lib.thread.ThreadManager;
import rs.lib.ui3.DisplayUtil;
import rs.lib.ui3.ValidatedContainer;
import rs.lib.util.CoreUtil;
import rs.lib.util.Timer;

public class HighlightSkin extends ValidatedContainer implements Pressable {
	private String normalAlphaStyle;
	private String normalColorStyle;
	private String pressedAlphaStyle;
	private String pressedColorStyle;
	private Tween colorTween;
	private Tween alphaTween;
	/**
	 * Last updated alpha
	 */
	private float lastAlpha;
	/**
	 * Last updated color
	 */
	private int lastColor;
	private EventListener updateListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			refresh();
		}
	};
	private EventListener highlightListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			applyHighlight();
		}
	};
	private DisplayObject display;
	private boolean pressed = false;
	private boolean dense = false;
	private int tweenDuration = 250;
	/**
	 * -1 means unset, so computeColor falls back to the pressed colour style.
	 */
	private int pressedColor = -1;
	/**
	 * NaN means unset, so computeAlpha falls back to a style.
	 */
	private float pressedAlpha = Float.NaN;
	private int normalColor = -1;
	private float normalAlpha = Float.NaN;
	/**
	 * Last target handed to animateColor, so a repeated target starts no new tween.
	 */
	private int currentColor = 0xffffff;
	private float currentAlpha = 0;
	/**
	 * Each style setter that stores a non-null name raises this count by one, and each that stores
	 * null lowers it by one. The update listener is attached when the count reaches 1 and removed
	 * when it reaches 0.
	 */
	private int styleRefCount = 0;
	private boolean highlighting;
	private Timer highlightTimer;
	private long highlightStart = 0;
	private long highlightStartTime = 0;
	/**
	 * Length of one highlight pulse in milliseconds.
	 */
	private long highlightPeriod = 1500;
	
	public HighlightSkin () {
		this(new ColorRect());
	}
	
	public HighlightSkin (DisplayObject display) {
		super();
		this.display = display;
		addChild(display);
	}
	
	@Override
	protected void doDispose() {
		super.doDispose();
		if (highlightTimer != null) {
			highlightTimer.stop();
			highlightTimer = null;
		}
		display = null;
	}
	
	@Override
	protected void doLayout () {
		// When the display has a horizontal scale of -1 it is flipped about its x position. Its x
		// is therefore moved to its width so that it covers the same area.
		DisplayUtil.setSize2(display, myWidth, myHeight);
		if (display.getScaleX() == -1) {
			display.setX(DisplayUtil.getWidth2(display));
		}
	}
	
	@Override
	public void setPressed (boolean value) {
		if (pressed != value) {
			pressed = value;
			// Off stage, nothing is computed, because both lookups need the stage's UiManager.
			// refresh catches up when the skin is added to a stage.
			if (stage != null) {
				int color = computeColor();
				float alpha = computeAlpha();
				lastColor = color;
				lastAlpha = alpha;
				// Running tweens are stopped before being retargeted so the new value starts from
				// the display's current state.
				if (colorTween != null && colorTween.isRunning()) colorTween.stop();
				if (alphaTween != null && alphaTween.isRunning()) alphaTween.stop();
				animateAlpha(alpha);
				animateColor(color);
			}
		}
	}
	
	@Override
	public void doStageAdded () {
		super.doStageAdded();
		UiManager uiManager = stage.getUiManager();
		if (styleRefCount != 0) uiManager.updateEvent.add(updateListener);
		if (highlighting) {
			highlightTimer.start();
			highlightStartTime = System.currentTimeMillis();
		}
		refresh();
	}
	
	@Override
	public void doStageRemoved () {
		UiManager uiManager = stage.getUiManager();
		if (styleRefCount != 0) uiManager.updateEvent.remove(updateListener);
		if (highlighting) highlightTimer.stop();
		super.doStageRemoved();
	}
	
	public void animateAlpha (float value) {
		// Compares with the last requested target, not with the display's actual alpha. The tween
		// is created on first use and reused afterwards.
		if (currentAlpha == value) return;
		currentAlpha = value;
		if (alphaTween == null) {
			Tween tween = Tween.create(display, "alpha");
			tween.setTarget(display);
			tween.setDuration(tweenDuration);
			alphaTween = tween;
		}
		alphaTween.setValues(new float[] {value});
		if (alphaTween.isRunning()) alphaTween.stop();
		alphaTween.start();
	}
	
	public void setPressedAlpha (float value) {
		this.pressedAlpha = value;
	}
	
	public void setNormalAlpha (float value) {
		this.normalAlpha = value;
	}
	
	public float getNormalAlpha () {
		return this.normalAlpha;
	}
	
	public void animateColor (int color) {
		// Without a deferrer on the current thread no colour tween is made, and currentColor is
		// left unchanged.
		if (ThreadManager.getCurrent().getDeferrer() == null || currentColor == color) return;
		currentColor = color;
		if (colorTween == null) {
			Tween tween = Tween.create(display, "color", new ColorEvaluator(), color);
			tween.setTarget(display);
			tween.setDuration(tweenDuration);
			colorTween = tween;
		}
		colorTween.setValues(new Object[] {color});
		if (colorTween.isRunning()) colorTween.stop();
		colorTween.start();
	}
	
	public void setPressedColor (int value) {
		this.pressedColor = value;
	}
	
	public void setNormalColor (int value) {
		this.normalColor = value;
	}
	
	public void setNormalAlphaStyle (String value) {
		if (!CoreUtil.equalsNullSafe(this.normalAlphaStyle, value)) {
			this.normalAlphaStyle = value;
			adjustStyleCount(value);
		}
	}
	
	public void setNormalColorStyle (String value) {
		if (!CoreUtil.equalsNullSafe(this.normalColorStyle, value)) {
			this.normalColorStyle = value;
			adjustStyleCount(value);
		}
	}
	
	public void setPressedAlphaStyle (String value) {
		if (!CoreUtil.equalsNullSafe(this.pressedAlphaStyle, value)) {
			this.pressedAlphaStyle = value;
			adjustStyleCount(value);
		}
	}
	
	public void setPressedColorStyle (String value) {
		if (!CoreUtil.equalsNullSafe(this.pressedColorStyle, value)) {
			this.pressedColorStyle = value;
			adjustStyleCount(value);
		}
	}
	
	private void adjustStyleCount (String value) {
		// A changed non-null name raises the count, and null lowers it. Registration changes only
		// happen while on stage, because doStageAdded and doStageRemoved handle the rest.
		styleRefCount += (value != null) ? 1 : -1;
		if (stage != null) {
			UiManager uiManager = stage.getUiManager();
			if (styleRefCount == 1) uiManager.updateEvent.add(updateListener);
			else if (styleRefCount == 0) uiManager.updateEvent.remove(updateListener);
		}
	}
	
	public void refresh () {
		if (stage == null) return;
		int color = computeColor();
		float alpha = computeAlpha();
		lastColor = color;
		lastAlpha = alpha;
		// While highlighting, the timer's applyHighlight draws the display, and the new base
		// values only feed its blend.
		if (highlighting) applyHighlight();
		else {
			if (colorTween != null && colorTween.isRunning()) colorTween.stop();
			if (alphaTween != null && alphaTween.isRunning()) alphaTween.stop();
			// The display snaps to the values first. The animate calls then mainly record the
			// targets in currentAlpha and currentColor, so later changes animate from there.
			display.setAlpha(alpha);
			display.setColor(color);
			animateAlpha(alpha);
			animateColor(color);
		}
	}
	
	private int computeColor () {
		
		// Fallback chain: explicit colour, then the colour style, then white. For example, pressed
		// with pressedColor at -1 and a style lookup giving -1 yields 0xffffff.
		UiManager uiManager = stage.getUiManager();
		int color;
		if (pressed) {
			color = pressedColor;
			if (color == -1) {
				color = uiManager.getInt(pressedColorStyle);
				if (color == -1) color = 0xffffff;
			}
		} else {
			color = normalColor;
			if (color == -1) {
				color = uiManager.getInt(normalColorStyle);
				if (color == -1) color = 0xffffff;
			}
		}
		return color;
	}
	
	private float computeAlpha () {
		UiManager uiManager = stage.getUiManager();
		float alpha;
		if (pressed) {
			alpha = pressedAlpha;
			if (Float.isNaN(alpha)) {
				// Dense mode swaps the style for denseBackgroundAlpha, but an explicit alpha still
				// wins, and NaN from either style falls back to 1.
				if (dense) alpha = uiManager.getFloat("denseBackgroundAlpha");
				else alpha = uiManager.getFloat(pressedAlphaStyle);
				if (Float.isNaN(alpha)) alpha = 1;
			}
		} else {
			alpha = normalAlpha;
			if (Float.isNaN(alpha)) {
				if (dense) alpha = uiManager.getFloat("denseBackgroundAlpha");
				else alpha = uiManager.getFloat(normalAlphaStyle);
				if (Float.isNaN(alpha)) alpha = 1;
			}
		}
		return alpha;
	}
	
	public void setDense (boolean value) {
		if (dense != value) {
			dense = value;
			refresh();
		}
	}
	
	public void startHighlight () {
		if (highlighting) {
			Log2.warn("already highlighting");
			return;
		}
		highlighting = true;
		// The timer is built once, ticking every 16 ms, and reused across highlight sessions.
		if (highlightTimer == null) {
			highlightTimer = new Timer(16);
			highlightTimer.tickDispatcher.add(highlightListener);
		}
		// Off stage the timer waits, and doStageAdded starts it and resets the start time.
		if (stage != null) highlightTimer.start();
		highlightStartTime = System.currentTimeMillis();
		refresh();
	}
	
	public void stopHighlight () {
		if (!highlighting) {
			Log2.warn("Not highlighting yet");
			return;
		}
		highlighting = false;
		highlightTimer.stop();
		refresh();
	}
	
	public boolean isHighlighting () {
		return highlighting;
	}
	
	private void applyHighlight () {
		UiManager uiManager = stage.getUiManager();
		int color = uiManager.getInt("highlightColor");
		float target = 0.8f;
		// Phase within the period, from 0 to 1, folded into a triangle wave. Elapsed 375 of 1500
		// gives 0.25, then |0.25 - 0.5| * 2 = 0.5. At phase 0 the value is 1 (full highlight), and
		// at half a period it is 0 (base values).
		float progress = (float)((System.currentTimeMillis() - this.highlightStartTime) % this.highlightPeriod) / this.highlightPeriod;
		progress = Math.abs(progress - 0.5f) * 2f;
		// Linear mix toward alpha 0.8. With lastAlpha 0.2 and progress 0.5 this gives 0.2 + 0.6 *
		// 0.5 = 0.5.
		float mixedAlpha = lastAlpha + (target - lastAlpha) * progress;
		int mixedColor = ColorUtil.blend(lastColor, color, progress);
		display.setAlpha(mixedAlpha);
		display.setColor(mixedColor);
	}

	/**
	 * Selection is shown exactly like a press.
	 */
	public void setSelected(boolean value) {
		setPressed(value);
	}
}
