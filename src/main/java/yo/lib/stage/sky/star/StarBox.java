/*
 * Layers the twinkling star sheet and the shooting-star box over the sky and fades them by sun
 * elevation and mist. While the content is visible, a sky change with the all or mist flag runs a
 * full update, and a light-only stage change just reapplies mist. A full update hides the sheet
 * under cloud cover. Otherwise it derives alpha from the sun, shows both layers only when that
 * alpha is above zero, and then multiplies in mist.
 */
package yo.lib.stage.sky.star;

import rs.lib.color.ColorAlpha;
import rs.lib.event.ValueEvent;

import yo.lib.stage.sky.Sky;
import yo.lib.stage.sky.SkyPartBox;
import yo.lib.stage.sky.model.SkyModelDelta;

public class StarBox extends SkyPartBox {
	private float myAlpha = 1;
	private ColorAlpha myTempAlphaColor = new ColorAlpha();
	private StarSheet mySheet = new StarSheet();
	private final static float INVISIBLE_SUN_ELEVATION = 1;
	private final static float STRONG_VISIBLE_SUN_ELEVATION = -15;
	public ShootingStarBox shootingBox;
	
	public StarBox(Sky sky) {
		super(sky);
		mySheet.setTexture(sky.getYoStage().getTextures().starTextureTask.getTexture());
		// The sheet starts hidden and is only shown by update().
		mySheet.setVisible(false);
		mySheet.setEnabled(isContentVisible());
		mySheet.play = isPlay();
		addChild(mySheet);
		
		shootingBox = new ShootingStarBox(sky);
		addChild(shootingBox);
	}

	@Override
	protected void doSkyChange(ValueEvent e) {
		if (isContentVisible()) {
			SkyModelDelta delta = (SkyModelDelta)e.value;
			// The all/mist flags take precedence; a light change alone only reapplies mist without
			// recomputing sun alpha.
			if (delta.all || delta.mist) {
				update();
			} else if (delta.stageDelta != null && delta.stageDelta.light) {
				updateLight();
			}
		}
	}

	private void update() {
		boolean isVisible = !getSkyModel().isCoveredWithClouds();
		if (!isVisible) {
			mySheet.setVisible(isVisible);
		} else {
			updateAlpha();
			isVisible = myAlpha > 0;
			mySheet.setVisible(isVisible);
			shootingBox.setVisible(isVisible);
			// updateAlpha must run first because updateLight multiplies the stored sun alpha.
			if (isVisible ) updateLight();
		}
	}
	
	@Override
	protected void doLayout() {
		layoutExpandChildren();
		// Sizes are truncated to int; StarSheet rebuilds its geometry only when they change.
		mySheet.setSize((int)getWidth(), (int)getHeight());
	}

	@Override
	protected void doContentVisible(boolean visible) {
		mySheet.setEnabled(visible);
		if (visible) update();
	}

	@Override
	protected void doContentPlay(boolean play) {
		mySheet.play = play;
	}
	
	private void updateLight() {
		// Mist is sampled at the box bottom. The final alpha is sun alpha × (1 − mist alpha), e.g.
		// 0.5 × (1 − 0.4) = 0.3.
		float y = getHeight();
		float maxViewDistance = 1;
		float airCover = getSkyModel().getMistCover().getAlphaColorForY(y, myTempAlphaColor).alpha;
		mySheet.setAlpha(myAlpha*(maxViewDistance - airCover));
	}
	
	private void updateAlpha() {
		myAlpha = findAlpha();
	}

	/**
	 * Sun elevation of 1 degree or more gives 0, and -15 or less gives 1. Between those, alpha
	 * falls linearly over the 16-degree span.
	 */
	private float findAlpha() {
		float alpha = 1f;
		float elevation = (float)getSkyModel().stageModel.getAstro().sunMoonState.sunPosition.elevation;
		if (elevation >= INVISIBLE_SUN_ELEVATION) {
			alpha = 0;
		}
		else if (elevation <= STRONG_VISIBLE_SUN_ELEVATION) {
			//alpha is already = 1;
		}
		else {
			float range = INVISIBLE_SUN_ELEVATION - STRONG_VISIBLE_SUN_ELEVATION;
			// The literal 1 equals INVISIBLE_SUN_ELEVATION. Example: elevation -7 gives (1 + 7) /
			// 16 = 0.5.
			alpha *= (1 - elevation)/range;
		}
		return alpha;
	}
}
