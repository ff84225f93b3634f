/*
 * Draws a horizontal bar from two rectangles: a background that fills the control, and a fill
 * inset on every side whose width follows a percentage clamped to 0..100. Setters that change
 * geometry call invalidate so that doLayout recomputes the sizes later. Colour and alpha setters
 * change the rectangles directly and skip the call when the value is unchanged.
 */
package rs.lib.ui2;

import rs.lib.Log2;
import rs.lib.render.ColorRect;

public class ProgressBar2 extends Container {

	private float inset;
	private float percent;
	private ColorRect background;
	private ColorRect fillBar;
	
	public ProgressBar2() {
		percent = 0;
		inset = 2;
		background = new ColorRect();
		background.setColor(0xffffff);
		background.setSize(4, 4);
		addChild(background);
		
		fillBar = new ColorRect();
		fillBar.setColor(0x39ee04);
		fillBar.setSize(4, 4);
		addChild(fillBar);
		
		setSize(200, 4);
	}
	
	public void setPercent(float value) {
		if (Float.isNaN(value)) {
			Log2.error("SimpleProgressIndicator.set-progress(), percent is Float.NaN");
			return;
		}
		// Values are clamped, so 130 becomes 100 and -5 becomes 0. NaN is logged and ignored,
		// keeping the old percent.
		value = value < 0 ? 0 : value;
		value = value > 100 ? 100 : value;
		this.percent = value;
		invalidate();
	}
	
	@Override
	protected void doLayout() {
		float pC = percent / 100;

		background.setWidth(getWidth());
		background.setHeight(getHeight());
		
		fillBar.setX(inset);
		fillBar.setY(inset);
		
		// Width is the percentage of the full width minus both insets. Example: 50% of 200 with
		// inset 2 gives 96. Small percentages would give a negative width, so it is floored at 0.
		fillBar.setWidth(Math.max(0, pC * getWidth() - 2 * inset));
		fillBar.setHeight(getHeight() - 2 * inset);
	}

	public void setInset(float value) {
		if (inset == value)
			return;
		inset = value;
		invalidate();
	}

	public void setBackgroundColor(int value) {
		if (background.getColor() != value) background.setColor(value);
	}
	
	public void setFillColor(int value) {
		if (fillBar.getColor() != value) fillBar.setColor(value);
	}

	public void setFillAlpha(float alpha) {
		if (fillBar.getAlpha() != alpha) fillBar.setAlpha(alpha);
	}

	public void setBackgroundAlpha(float alpha) {
		if (background.getAlpha() != alpha) background.setAlpha(alpha);
	}

	/**
	 * Same as setFillAlpha; the background alpha stays unchanged.
	 */
	public void setBarAlpha(float alpha) {
		setFillAlpha(alpha);
	}
}
