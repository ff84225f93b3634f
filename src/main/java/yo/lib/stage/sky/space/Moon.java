/*
 * Builds the moon as two centred layers from the atlas: a dark-side image underneath and a phase
 * sprite sheet on top. setPhase picks one phase frame from a 0..1 value, and setDarkSideColor
 * tints the lower layer through the current stage's view matrix. The atlas must be assigned before
 * init, and both setters use the sprites that init creates.
 */
package yo.lib.stage.sky.space;

import rs.lib.color.ColorTransform;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.render.SpriteSheet;
import rs.lib.render.Stage;
import rs.lib.render.TextureRegion;
import rs.lib.atlas.TextureAtlas;
import rs.lib.util.StringUtil;

public class Moon extends DisplayObjectContainer {
	/**
	 * Number of phase frames loaded; setPhase spreads its input over indexes 0 to FRAME_COUNT - 1.
	 */
	private static final int FRAME_COUNT = 15;
	public TextureAtlas atlas;
	private SpriteSheet myBody;
	private ImageSprite myDarkSide;

	public Moon() {
		name = "Moon";
	}

	public void init() {
		// Without an atlas nothing is built, so myBody and myDarkSide stay null.
		if (atlas == null) {
			return;
		}
		TextureRegion[] frames = new TextureRegion[FRAME_COUNT];
		for (int i = 0; i < FRAME_COUNT; i++) {
			// Frame i of the sheet comes from the region named moon_phase_ followed by i written
			// with two digits.
			frames[i] = atlas.getRegion("moon_phase_" + StringUtil.twoDigits(i));
		}
		myDarkSide = new ImageSprite(atlas.getRegion("moon_back"));
		myDarkSide.name = "darkSide";
		// A centred pivot makes the rotation and scale that MoonBox applies turn the image about
		// its middle.
		myDarkSide.setPivotX(myDarkSide.getWidth() / 2.0F);
		myDarkSide.setPivotY(myDarkSide.getHeight() / 2.0F);

		// Added before the body, so the dark side is drawn beneath the phase frames.
		addChild(myDarkSide);
		myBody = new SpriteSheet(frames);
		myBody.gotoAndStop(15);
		myBody.setPivotX(myBody.getWidth() / 2.0F);
		myBody.setPivotY(myBody.getHeight() / 2.0F);
		myBody.blendMode = 1;
		addChild(myBody);
	}

	public void setDarkSideColor(int darkSideColor) {
		float[] m = Stage.getCurrent().viewMatrix;
		ColorTransform.setBlendAlpha(m, darkSideColor, 0, 1.0F);
		myDarkSide.setColorTransform(m);
	}

	public void setPhase(float p) {
		// Example: p = 0.5 gives round(0.5 * 14) = 7, and p = 1 gives the last frame, 14.
		int frame = Math.round(p * ((FRAME_COUNT - 1)));
		myBody.gotoAndStop(frame);
	}

	public SpriteSheet getBody() {
		return myBody;
	}
}
