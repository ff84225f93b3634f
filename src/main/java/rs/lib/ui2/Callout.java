/*
 * Lays out a content sprite as a pointer along the top edge of a background rectangle that fills
 * the control. The pointer is centred when no pointer position has been set, and otherwise centred
 * on the pointer X but clamped inside the width. setPointerX stores the X and lays out at once.
 */
package rs.lib.ui2;

import rs.lib.render.ColorRect;
import rs.lib.render.ImageSprite;
import rs.lib.ui3.Stripe;

/**
 * Background with a pointer sprite positioned along its top edge
 */
public class Callout extends Stripe {
	
	private float pointerX;
	private ColorRect background;
	private ImageSprite content;
		
	public Callout(ImageSprite content) {
		this.pointerX = Float.NaN;
		this.background = new ColorRect();
		
		this.addChild(this.background);

		this.content = content;
		this.addChild(this.content);
	}
	
	@Override
	protected void layout() {
		float scale = stage.getUiManager().scale;
		
		// Content sits above the top edge and overlaps it by one scaled pixel.
		content.setY((int)(-content.getHeight() + 1 * scale));
		
		// A NaN pointerX makes x NaN, which selects centring. Example: width 100, content 20 and
		// pointerX 95 give x=85, which is clamped to 80.
		float x = this.pointerX - this.content.getWidth() / 2;

		if (Float.isNaN(x))
			x = this.width / 2 - this.content.getWidth() / 2;
		else
			x = Math.max(Math.min(x, this.width - this.content.getWidth()),
					0);

		content.setX((int) x);
		background.setSize(this.width, this.height);
	}
	
	public void setPointerX(float value) {
		this.pointerX = value;
		this.layout();
	}

	public ImageSprite getContent() {
		return content;
	}
}
