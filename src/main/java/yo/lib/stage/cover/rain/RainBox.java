/*
 * Drives the rain layer from the stage model. The first time content becomes visible it creates a
 * RainSheet. On weather changes it shows or hides the sheet, passes wind speed and density, and
 * starts or stops a looping rain sound chosen by intensity. Light changes only recompute the sheet
 * alpha, which is ambient brightness mapped through the interpolator and multiplied by the style
 * alpha. doStageChange, doLayout and doContentPlay use mySheet directly, so they expect content
 * visibility to have been turned on first.
 */
package yo.lib.stage.cover.rain;

import rs.lib.Log2;
import rs.lib.color.ColorUtil;
import rs.lib.event.ValueEvent;
import rs.lib.sound.SoundContext;
import rs.lib.sound.SoundEffect;
import rs.lib.util.CoreUtil;

import yo.lib.model.YoStyles;
import yo.lib.model.weather.model.Precipitation;
import yo.lib.stage.StagePartBox;
import yo.lib.stage.YoStage;
import yo.lib.stage.model.YoStageModelDelta;

public class RainBox extends StagePartBox {

	public static final float VOLUME_FACTOR = 1;
	
	private RainSheet mySheet;
	private SoundEffect mySoundLoop;
	private String myIntensitySoundId;
	
	public RainBox(YoStage stage) {
		super(stage);
	}

	@Override
	protected void doDispose() {
		if (mySoundLoop != null) {
			mySoundLoop.release();
			mySoundLoop = null;
		}
		if (mySheet != null) {
			if (!mySheet.isDisposed()) mySheet.dispose();
			mySheet = null;
		}
	}

	@Override
	protected void doStageChange(ValueEvent e) {
		YoStageModelDelta d = (YoStageModelDelta)e.value;
		// Weather is handled before the light check, so mySheet's visibility already reflects the
		// new precipitation.
		if (d.all || d.weather) {
			update();
		}
		if (mySheet.isVisible() && d.light) {
			reflectLight();
		}
	}

	@Override
	protected void doLayout() {
		mySheet.setSize((int)getWidth(), (int)getHeight());
		mySheet.setX(getWidth() / 2);
		mySheet.setY(getHeight() / 2);
	}
	
	@Override
	protected void doContentVisible(boolean value) {
		if (!value) {
			if (mySheet != null) {
				mySheet.setEnabled(false);
			}
		} else {
			if (mySheet == null) {
				// Built only on the first visible call and kept hidden until update decides from
				// precipitation; play follows the stored flag.
				mySheet = new RainSheet(myYoStage.getTextures().rainTextureTask.getTexture());
				addChild(mySheet);
				mySheet.setVisible(false);
				mySheet.setEnabled(isContentVisible());
				mySheet.setWindSpeedMs(5);
				mySheet.setPlay(myIsContentPlay);
			}
			update();
			mySheet.setEnabled(true);
		}
	}

	@Override
	protected void doContentPlay(boolean value) {
		mySheet.setPlay(value);
		if (mySoundLoop != null) mySoundLoop.setActive(value);
	}
	
	public RainSheet getSheet() {
		return mySheet;
	}

	private void update() {
		Precipitation p = getModel().momentModel.weather.sky.precipitation;
		boolean isVisible = p.isRain();
		mySheet.setVisible(isVisible);
		if (!isVisible) {
			updateSound(null);
		}
		else {

			String intensity = p.intensity;
			float windSpeed = getModel().getWindSpeed2d();
			// Unknown wind falls back to 5 m/s, the same value the sheet is given at creation.
			if (Float.isNaN(windSpeed)){
				Log2.debug("RainBox.findRainAngle(), wind speed is unknown.");
				windSpeed = 5; // set default windSpeed
			}
			mySheet.setWindSpeedMs(windSpeed);
			// An intensity with no style leaves the previous density in place.
			YoStyles.RainStyle style = YoStyles.RAIN.get(intensity);
			if (style != null) {
				mySheet.setDensity(style.density);
			}
			updateSound(intensity);
			reflectLight();
		}
	}
	
	private void reflectLight() {
		float brightness = ColorUtil.luminance(getModel().light.getAmbientLightColor());
		// Example: brightness 1 maps to alpha 1 and brightness 0 to 0.3, and either value is then
		// scaled by the style alpha.
		float alpha = (Float) AmbientBrightnessToRainAlphaInterpolator.instance.get(brightness);
		Precipitation f = getModel().momentModel.weather.sky.precipitation;
		String intensity = f.intensity;
		if (intensity == null) {
			Log2.debug("RainBox, intensity = null, skipped");
			return;
		}
		YoStyles.RainStyle s = YoStyles.RAIN.get(intensity);
		if (s == null) {
			Log2.error("Unexpected rain intensity:\"" + intensity + "\"");
			// An unexpected intensity is logged, and the regular style's alpha is used instead.
			s = YoStyles.RAIN.get("regular");
		}
		alpha *= s.alpha;
		mySheet.setAlpha(alpha);
	}
	
	private void updateSound(String intensityId) {
		SoundContext manager = getSoundManager();
		if (manager == null) return;
		// A repeat of the same intensity, including null after null, returns early, so the loop is
		// not reconfigured on every weather event.
		if (CoreUtil.equalsNullSafe(myIntensitySoundId, intensityId)) return;
		myIntensitySoundId = intensityId;
		if (intensityId == null) {
			if (mySoundLoop != null) {
				mySoundLoop.setEnabled(false);
			}
			return;
		}
		if (mySoundLoop == null) {
			mySoundLoop = new SoundEffect(manager, "yolib/rain_universal1.ogg");
			mySoundLoop.priority = 10;
		}
		
		// light gives 0.3, regular gives 0.6 and any other id gives 1; VOLUME_FACTOR 1 leaves the
		// value unchanged, and the clamp keeps it within 0..1.
		float volume = 1;
		if ("light".equals(intensityId)) {
			volume = 0.3f;
		} else if ("regular".equals(intensityId)) {
			volume = 0.6f;
		}
		volume *= VOLUME_FACTOR;
		
		mySoundLoop.setBalance(0);
		mySoundLoop.setVolume(Math.min(1, Math.max(0, volume)));
		// Active tracks the play flag and doContentPlay later toggles only that flag, while
		// enabled records whether rain sound is wanted at all.
		mySoundLoop.setActive(myIsContentPlay);
		mySoundLoop.setEnabled(true);
	}
}
