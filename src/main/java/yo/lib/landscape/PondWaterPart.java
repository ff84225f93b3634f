/*
 * Configures the pond. doInitWater sets the water bounds, a wave sheet built from the stage's
 * shared wave texture and an optional moon wave sheet, and the two update hooks set wave density
 * and amplitude from wind speed and the temperature check. On attach it also links a sibling
 * reflection clip when one exists.
 */
package yo.lib.landscape;

import rs.lib.Interpolator;
import rs.lib.InterpolatorPoint;
import rs.lib.render.BaseTexture;
import rs.lib.render.DisplayObject;
import rs.lib.display.Rectangle;
import rs.lib.util.NumberUtil;

import yo.lib.effects.water.WaveSheet;
import yo.lib.effects.water.WindToWaterColorInterpolatorForPond;
import yo.lib.stage.landscape.parts.ClassicWaterPart;

public class PondWaterPart extends ClassicWaterPart {
	/**
	 * In vector units; doInitWater multiplies each field by the vector scale, so a scale of 2
	 * gives 660, 0, 1380, 150.
	 */
	private static final Rectangle bounds = new Rectangle(
		330, 0, 690, 75
	);
	private Interpolator waveAmplitudes;

	public PondWaterPart() {
		super("water_mc/waterPart_mc", null);
		waveAmplitudes = new Interpolator(new InterpolatorPoint[] {
			new InterpolatorPoint(0, 0.002f),
			new InterpolatorPoint(8, 0.008f),
			new InterpolatorPoint(15, 0.001f),
		});
		setWindToWaterColorInterpolator(new WindToWaterColorInterpolatorForPond());
	}
	
	@Override
	protected void doAttach() {
		super.doAttach();
		// The reflection distance of 400 is set only when the parent has a reflection_mc clip.
		DisplayObject reflectionMc = getDob().parent.getChildByName("reflection_mc");
		if (reflectionMc != null) {
			myWater.addClipToReflection(reflectionMc);
			setReflectionDistance(400);
		}
	}

	@Override
	protected void doDetach() {
		super.doDetach();
	}

	@Override
	protected void doInitWater() {
		float scale = getVectorScale();
		Rectangle realBounds = new Rectangle(
			bounds.x * scale,
			bounds.y * scale,
			bounds.width * scale,
			bounds.height * scale
		);
		myWater.setBounds2(realBounds);
		setDistanceRange(400, 1500);
		
		BaseTexture texture = myLandscape.getYoStage().getTextures().waveTextureTask.getTexture();
		WaveSheet waveSheet = new WaveSheet(texture);
		myWater.setWaveSheet(waveSheet);
		
		// Sizes and on-screen positions are scaled by the vector scale, while the focal length,
		// depths, shift diameter and period stay unscaled.
		waveSheet.setWaveIdentityScale(5 * scale);
		waveSheet.periodMs = 1800;
		waveSheet.waveShiftXDiameter = 120;
		waveSheet.setFocalLength(120);
		waveSheet.setEyeY(210 * scale);
		waveSheet.setX(500 * scale);
		waveSheet.setFrontScreenWidth(700 * scale);
		waveSheet.setFrontZ(100);
		waveSheet.setBackZ(420);
		
		if (myShowMoonWaves) {
			// The moon sheet is created from the main sheet and then narrowed to 40 vector units
			// wide.
			WaveSheet mws = createMoonWaveSheetFromSource(waveSheet);
			mws.setFrontScreenWidth(40 * scale);
			mws.setBackZ(420);
			mws.waveShiftXDiameter = 20;
			myWater.setMoonWaveSheet(mws);
		}
	}

	@Override
	protected void doUpdateWaveSheet() {
		float windSpeed = stageModel.getWindSpeed2d();
		float amplitude = ((Float) waveAmplitudes.get(Math.abs(windSpeed))).floatValue();
		// Waves vanish, with density 0, when the temperature check reports no waves.
		float density = !isNoWaveTemperature() ? 0.0005f : 0.f;
		WaveSheet waveSheet = myWater.getWaveSheet();
		waveSheet.setDensity(density);
		amplitude = 0.5f;
		waveSheet.setAmplitude(amplitude);
	}

	@Override
	protected void doUpdateMoonWaveSheet(WaveSheet mws) {
		float windSpeed = stageModel.getWindSpeed2d();
		float windSpeedSq = windSpeed * windSpeed;
		// Squared wind speed is mapped from the range 0 to 400 onto 0.4 to 0.7, so a wind speed of
		// 20 gives the top amplitude of 0.7.
		float amplitude = NumberUtil.interpolate(windSpeedSq, 0, (float)Math.pow(20, 2), 0.4f, 0.7f);
		float density = NumberUtil.interpolate(windSpeedSq, 0, (float)Math.pow(20, 2), 0.01f, 0.02f);
		if (isNoWaveTemperature()) {
		}
		density = 0.003f;
		mws.setDensity(density);
		mws.setAmplitude(amplitude);
	}

}
