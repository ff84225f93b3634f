/*
 * Shows a two-layer overcast sheet whose opacity follows the weather's overcast transition phase.
 * Sky changes and the content becoming visible call update, which hides the sheet at phase 0 and
 * otherwise invalidates. Validation resizes the sheet, sets its layer speeds from the wind, and
 * tints both layers with the overcast light colour scaled by the phase. It rebuilds the
 * air-coloured cover gradient only when that gradient changes. init gives the sheet the texture
 * from the stage's overcast texture task.
 */
package yo.lib.stage.sky.clouds;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.color.ColorUtil;
import rs.lib.event.ValueEvent;
import rs.lib.gradient.ColorPoint;
import rs.lib.util.CoreUtil;

import yo.lib.model.weather.model.WeatherSky;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.sky.Sky;
import yo.lib.stage.sky.SkyPartBox;
import yo.lib.stage.sky.model.SkyModel;
import yo.lib.stage.sky.model.SkyModelDelta;

public class OvercastBox extends SkyPartBox {
	private static final int OVERCAST_FOREGROUND = 0xe0e0e0;
	private static final int OVERCAST_BACKGROUND = SkyModel.BOTTOM_OVERCAST_COLOR;
	private int myLastCoverColor;
	private float myLastTopCoverAlpha;
	private float myTransitionPhase = 1;
	private int myForeground = OVERCAST_FOREGROUND;
	private int myBackground = OVERCAST_BACKGROUND;
	private DoubleBitmapCloudSheet mySheet = new DoubleBitmapCloudSheet();

	public OvercastBox (Sky sky) {
		super(sky);
		mySheet.setForeground(myForeground);
		mySheet.setBackground(myBackground);
		mySheet.setCoverGradient(mySheet.createDummyCoverGradient());
		mySheet.setVisible(false);
		mySheet.setPlay(false);
		addChild(mySheet);
	}

	public void init () {
		mySheet.setTexture(mySky.getYoStage().getTextures().overcastTextureTask.getTexture());
	}

	@Override
	protected void doSkyChange (ValueEvent e) {
		// Changes that arrive while hidden are skipped; becoming visible calls update instead.
		if (!isContentVisible()) {
			return;
		}
		SkyModelDelta d = (SkyModelDelta)e.value;
		YoStageModelDelta sd = d.stageDelta;
		if (sd != null && (sd.all || sd.weather || sd.light)) {
			update();
		}
	}

	@Override
	protected void doContentPlay (boolean value) {
		mySheet.setPlay(value);
	}
	
	@Override
	protected void doContentVisible (boolean value) {
		if (value) {
			update();
		}
	}

	private void update () {
		myTransitionPhase = getStageModel().momentModel.weather.sky.getOvercastTransitionPhase();
		boolean visible = myTransitionPhase != 0;
		// The sheet also needs the box itself visible, and validation returns early while the
		// sheet is hidden.
		mySheet.setVisible(isVisible() && visible);
		if (visible) {
			invalidate();
		}
	}


	@Override
	protected void doValidate () {
		if (!mySheet.isVisible()) {
			return;
		}
		WeatherSky sky = getStageModel().momentModel.weather.sky;

		myForeground = OVERCAST_FOREGROUND;
		myBackground = OVERCAST_BACKGROUND;
		if (Log2.debug) {
		}
		mySheet.setSize((int)getWidth(), (int)getHeight());

		float speed = getStageModel().getWindSpeed2d();
		if (Float.isNaN(speed)) {
			speed = 0;
		}
		// Vertical drift is random each validation, between 0 and half the horizontal speed.
		float verticalSpeed = (float)(speed * .5f * Math.random());

		setWindSpeedMs(speed, verticalSpeed);

		int light = getStageModel().light.getOvercastSheetLightColor();
		int c = ColorUtil.multiply(myForeground, light);
		int secondColor = ColorUtil.multiply(myBackground, light);

		// The phase is clamped to 0..1, e.g. phase 0.5 gives foreground alpha 0.45 and background
		// alpha 0.5.
		float alpha = Math.min(1, Math.max(0, myTransitionPhase));
		mySheet.setForeground(c, .9f * alpha);
		mySheet.setBackground(secondColor, 1f * alpha);

		ArrayList<ColorPoint> gradient = mySheet.getCoverGradient();
		int airColor = getStageModel().air.airColor;
		float airAlpha = getStageModel().air.distanceAirAlpha(500);
		// The gradient is rebuilt only when the air alpha moves by more than 0.01 or the air
		// colour changes, e.g. 0.500 to 0.505 keeps it.
		if (Math.abs(myLastTopCoverAlpha - airAlpha) > .01f || myLastCoverColor != airColor) {
			myLastTopCoverAlpha = airAlpha;
			myLastCoverColor = airColor;
			ColorPoint d = gradient.get(0);
			d.color = airColor;
			// Ratios are on a 0 to 255 scale, so the cover runs from 80% of the height (ratio 204)
			// to fully air-coloured at the end.
			d.ratio = 204;
			d.alpha = airAlpha;
			d = gradient.get(1);
			d.color = airColor;
			d.ratio = 255;
			d.alpha = 1;
			mySheet.invalidateCoverGradient();
		}
	}

	/**
	 * Layer 0 moves at 1.5 times the wind speed. Layer 1 moves the opposite way, faster: e.g.
	 * speed 2 gives layer 0 an x speed of 3 and layer 1 an x speed of -18 unless the sky is mostly
	 * cloudy, which gives -9.
	 */
	private void setWindSpeedMs (float speed, float verticalSpeed) {
		float x0 = speed * 1.5f;
		float y0 = verticalSpeed * 1.5f;

		mySheet.setLayerPixelPerSecond(0, x0, y0);

		float x1 = x0;
		float y1 = y0;
		if (CoreUtil.equalsNullSafe(getStageModel().momentModel.weather.sky.clouds.getValue(), "mostlyCloudy")) {
			x1 *= 3;
			y1 *= 3.5f;
		}
		else {
			x1 *= 6;
			y1 *= 2f;
		}
		mySheet.setLayerPixelPerSecond(1, -x1, -y1);
	}

}
