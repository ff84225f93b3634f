/*
 * Places, scales and tints the sun from the sky model on each validation. Changes to the whole
 * model, the stage or the size mark the box invalid, and doValidate then calls update. update
 * hides the sun when the model reports it as not visible. Otherwise it sets position and scale,
 * updateCrownScale sizes the crown from the sun's elevation, and updateLight blends the sun colour
 * with mist cover into one transform shared by body and crown. setAtlas must come before init, and
 * init also invalidates so the first pass runs.
 */
package yo.lib.stage.sky.space;

import rs.lib.Log2;
import rs.lib.color.ColorAlpha;
import rs.lib.color.ColorTransform;
import rs.lib.color.ColorUtil;
import rs.lib.event.ValueEvent;
import rs.lib.render.ImageSprite;
import rs.lib.render.Point2;
import rs.lib.render.Stage;
import rs.lib.atlas.TextureAtlas;

import yo.lib.stage.sky.Sky;
import yo.lib.stage.sky.SkyPartBox;
import yo.lib.stage.sky.model.SkyModel;
import yo.lib.stage.sky.model.SkyModelDelta;
import yo.lib.stage.sky.model.SunCrownAlphaInterpolator;

public class SunBox extends SkyPartBox {
	/**
	 * Scratch objects reused on every update instead of allocating new ones.
	 */
	private ColorAlpha myTempAlphaColor = new ColorAlpha();
	private Point2 myTempPoint = new Point2();
	private Sun mySun;

	public SunBox(Sky sky) {
		super(sky);
		name = "SunBox";
		mySun = new Sun();
		addChild(mySun);
	}

	public void init() {
		mySun.init();
		// Invalidating straight after building forces a first update without waiting for a sky
		// change.
		invalidate();
	}

	@Override
	protected void doSkyChange(ValueEvent event) {
		SkyModelDelta delta = (SkyModelDelta) event.value;
		if ((delta.all) || (delta.stageDelta != null) || (delta.size)) {
			invalidate();
		}
	}

	@Override
	protected void doValidate() {
		update();
	}

	private void update() {
		boolean visible = getSkyModel().isSunVisible();
		mySun.setVisible(visible);
		if (visible) {
			Point2 p = getSkyModel().getSunPoint(myTempPoint);
			// When the model gives no point, the error is logged and the sun is placed at 100, 10
			// so it still has a position.
			if (p == null) {
				Log2.error("SunBox, skyModel.sunPoint missing, set to 100, 10");
				myTempPoint.x = 100.0F;
				myTempPoint.y = 10.0F;
				p = myTempPoint;
			}
			mySun.setX(p.x);
			mySun.setY(p.y);
			float scale = getSkyModel().getSunDiameter() / SkyModel.DEFAULT_SUN_DIAMETER;
			// Scale is reapplied only on a change above 0.01, a coarser step than the moon's
			// 0.005.
			if (Math.abs(mySun.getScaleX() - scale) > 0.01D) {
				mySun.setScaleX(scale);
				mySun.setScaleY(scale);
			}
			updateCrownScale();
			updateLight();
		}
	}
	

	private void updateCrownScale() {
		double ea = this.getStageModel().momentModel.astro.sunMoonState.sunPosition.elevation;
		ImageSprite crownSprite = this.mySun.getCrown();
		// The crown interpolator's value at the current elevation is multiplied by 1.2; a value of
		// 0.5 gives a crown scale of 0.6.
		float scale = SunCrownAlphaInterpolator.instance.get((float)ea) * 1.2F;
		crownSprite.setScaleX(scale);
		crownSprite.setScaleY(scale);
	}

	private void updateLight() {
		int color = getSkyModel().getSunColor();

		// The point is fetched again here. If it is missing, the method returns early and the
		// previous tint stays.
		Point2 p = getSkyModel().getSunPoint(myTempPoint);
		if (p == null) {
			Log2.error("getModel().getSunPoint() is null");
			return;
		}
		if (getSkyModel() == null) {
			Log2.error("SunBox, getModel() is null");
			return;
		}
		if (getSkyModel().getMistCover() == null) {
			Log2.error("SunBox, getModel().getMistCover() is null");
			return;
		}
		ColorAlpha mistCover = getSkyModel().getMistCover().getAlphaColorForY(p.y, myTempAlphaColor);
		int mistColor = 0;
		if ((mistCover != null) && (mistCover.alpha != 0.0D)) {
			// Mist alpha is passed through getSunCoverAlpha before use, so the sun is covered
			// differently from the raw mist alpha.
			float alpha = SkyModel.getSunCoverAlpha(mistCover.alpha);
			mistColor = ColorUtil.withAlpha(mistCover.color, alpha);
		}
		float[] m = Stage.getCurrent().viewMatrix;
		// One matrix goes to both body and crown, so the two layers get the same tint.
		ColorTransform.setBlend(m, color, mistColor);
		mySun.getBody().setColorTransform(m);
		mySun.getCrown().setColorTransform(m);
	}

	public void setAtlas(TextureAtlas atlas) {
		mySun.atlas = atlas;
	}

	public Sun getSun() {
		return mySun;
	}
	
}
