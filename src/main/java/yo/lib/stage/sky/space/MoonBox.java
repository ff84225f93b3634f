/*
 * Positions, scales, rotates and tints the moon each time the box is validated. It hides the moon
 * when clouds cover the sky or when the sky behind it is too bright. Sky changes that cover
 * everything or carry a stage delta mark the box invalid, and doValidate then runs update, which
 * reads both the sky and stage models. computeMoonAlpha turns sky luminance at the moon's height
 * into an opacity, and update puts that opacity and any mist colour at the moon's y into the
 * body's colour transform. setAtlas must be called before init.
 */
package yo.lib.stage.sky.space;

import rs.lib.color.ColorAlpha;
import rs.lib.color.ColorTransform;
import rs.lib.color.ColorUtil;
import rs.lib.render.Point2;
import rs.lib.render.Stage;
import rs.lib.atlas.TextureAtlas;
import rs.lib.event.ValueEvent;

import yo.lib.stage.sky.Sky;
import yo.lib.stage.sky.SkyPartBox;
import yo.lib.stage.sky.model.SkyModel;
import yo.lib.stage.sky.model.SkyModelDelta;

public class MoonBox extends SkyPartBox {
	/**
	 * Luminance bounds for computeMoonAlpha: the moon is hidden from 0.6 up, fully opaque below
	 * 0.05, and fades linearly in between.
	 */
	private static float INVISIBLE_SKY_LUMINANCE = 0.6F;
	private static float FULL_VISIBLE_SKY_LUMINANCE = 0.05F;
	/**
	 * Opacity found in update and used for the body tint in the same pass.
	 */
	private float myAlpha;
	/**
	 * Scratch objects reused on every update instead of allocating new ones.
	 */
	private ColorAlpha myTempAlphaColor = new ColorAlpha();
	private Point2 myTempPoint = new Point2();
	private Moon myMoon;

	public MoonBox(Sky sky) {
		super(sky);
		name = "moonBox";
		myMoon = new Moon();
		addChild(myMoon);
	}

	public void init() {
		myMoon.init();
	}

	@Override
	protected void doSkyChange(ValueEvent event) {
		SkyModelDelta delta = (SkyModelDelta) event.value;
		// Unlike SunBox, a size-only change does not trigger a redraw here.
		if ((delta.all) || (delta.stageDelta != null)) {
			invalidate();
		}
	}

	@Override
	protected void doValidate() {
		update();
	}

	private void update() {
		boolean visible = true;
		if (getSkyModel().isCoveredWithClouds()) {
			visible = false;
		}
		if (!visible) {
			myMoon.setVisible(visible);
		} else {
			this.myAlpha = computeMoonAlpha();
			// An opacity of zero counts as hidden, so positioning and tinting are skipped.
			visible = this.myAlpha > 0.0F;
			myMoon.setVisible(visible);
			if (visible) {
				getSkyModel().getMoonPoint(myTempPoint);
				myMoon.setX(myTempPoint.x);
				myMoon.setY(myTempPoint.y);
				float scale = getSkyModel().getMoonDiameter() / SkyModel.DEFAULT_MOON_DIAMETER;
				// Scale is reapplied only on a change above 0.005; a ratio of 1.003 against a
				// current 1.0 is left as is.
				if (Math.abs(myMoon.getScaleX() - scale) > 0.005D) {
					myMoon.setScaleX(scale);
					myMoon.setScaleY(scale);
				}
				myMoon.setDarkSideColor(getSkyModel().createMoonDarkColor());
				myMoon.setPhase((float) getStageModel().getAstro().sunMoonState.moonPhase);

				// Converts the moon angle from degrees to radians after the -270 offset; an angle
				// of 0 gives -270 degrees, about -4.712 radians.
				float a = (float) (-270.0D - getStageModel().getAstro().sunMoonState.moonAngle);
				float rotation = (float) (a * Math.PI / 180.0D);
				myMoon.setRotation(rotation);
				// Stays 0 when no mist covers the moon's y.
				int color = 0;
				ColorAlpha mistCover = getSkyModel().getMistCover().getAlphaColorForY(myMoon.getY(), myTempAlphaColor);
				if ((mistCover != null) && (mistCover.alpha > 0.0D)) {
					color = ColorUtil.withAlpha(mistCover.color, mistCover.alpha);
				}
				float[] m = Stage.getCurrent().viewMatrix;
				ColorTransform.setBlendAlpha(m, 16777215, color, this.myAlpha);
				myMoon.getBody().setColorTransform(m);
			}
		}
	}

	private float computeMoonAlpha() {
		float elevationGrad = getSkyModel().getMoonScreenElevation();
		float y = getSkyModel().moonElevationToY(elevationGrad);
		int skyColor = getSkyModel().getSkyColorForY(y);
		float l = ColorUtil.luminance(skyColor);
		if (l < FULL_VISIBLE_SKY_LUMINANCE) {
			return 1.0F;
		}
		if (l >= INVISIBLE_SKY_LUMINANCE) {
			return 0.0F;
		}
		// Example: l = 0.325 gives 1 - 0.275 / 0.55 = 0.5.
		float alpha = 1.0F - (l - FULL_VISIBLE_SKY_LUMINANCE) / (INVISIBLE_SKY_LUMINANCE - FULL_VISIBLE_SKY_LUMINANCE);
		return alpha;
	}

	public Moon getMoon() {
		return myMoon;
	}

	public void setAtlas(TextureAtlas atlas) {
		myMoon.atlas = atlas;
	}
}
