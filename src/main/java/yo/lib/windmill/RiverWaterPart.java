/*
 * Sets up the classic water part for the river: scaled bounds, a 1000 to 2000 distance range and a
 * wave sheet built from the stage's shared wave texture. When moon waves are shown, a second sheet
 * is derived from the first. The update hooks then set each sheet's density and amplitude from the
 * stage's wind speed and water temperature.
 */
package yo.lib.windmill;

import rs.lib.CurvePoint;
import rs.lib.PiecewiseCurve;
import rs.lib.render.BaseTexture;
import rs.lib.render.IntRect;
import rs.lib.util.NumberUtil;

import yo.lib.effects.water.WaveSheet;
import yo.lib.effects.water.WindToWaterColorInterpolatorForRiver;
import yo.lib.stage.landscape.parts.ClassicWaterPart;

public class RiverWaterPart extends ClassicWaterPart {
	
	/**
	 * The bounds are in vector units, and doInitWater multiplies every field by the vector scale:
	 * at scale 2 they become x 0, y -4, width 830 and height 130.
	 */
	private static final IntRect bounds = new IntRect(0, -2, 415, 65);
	
	private PiecewiseCurve waveCurve = new PiecewiseCurve(
		new CurvePoint[] { 
			new CurvePoint(0, 0.002f),
			new CurvePoint(8, 0.008f),
			new CurvePoint(15, 0.001f),
		});

	
	public RiverWaterPart() {
		super("river/waterPart_mc", null);
		setWindToWaterColorInterpolator(new WindToWaterColorInterpolatorForRiver());
	}

	protected void doAttach() {
		super.doAttach();
	}

	protected void doDetach() {
		super.doDetach();
	}
		
	protected void doInitWater() {
		float scale = getVectorScale();
		IntRect bounds2 = new IntRect(bounds.x * scale, bounds.y * scale, bounds.width * scale, bounds.height * scale);
		myWater.setBounds2(bounds2);
		setDistanceRange(1000f, 2000f);
		
		// The texture comes from the stage's texture set, so the river's wave look follows
		// whatever that task has loaded.
		BaseTexture texture = myLandscape.getYoStage().getTextures().waveTextureTask.getTexture();
    	WaveSheet sheet = new WaveSheet(texture);
    	
    	myWater.setWaveSheet(sheet);
		// Screen values (wave scale, eye height, x, front width) are multiplied by the vector
		// scale; period, focal length and z depths are not.
		sheet.setWaveIdentityScale(1.5f*scale);
		sheet.periodMs = 800f;
		sheet.waveShiftXDiameter = 120f;
		sheet.setFocalLength(120f);	
		sheet.setEyeY(140f*scale);
		sheet.setX(230*scale);
		sheet.setFrontScreenWidth(150*scale);
		sheet.setFrontZ(100f);
		sheet.setBackZ(420f);
		
		// The moon sheet starts as a copy of the main sheet, then gets a narrower front and a
		// smaller wave shift.
		if(myShowMoonWaves) {
			WaveSheet s = createMoonWaveSheetFromSource(sheet);
			s.setFrontScreenWidth(20*scale);
			s.setBackZ(420f);
			s.waveShiftXDiameter = 20f;
			myWater.setMoonWaveSheet(s);
		}
    	
	}

	protected void doUpdateWaveSheet() {
		float windSpeed = stageModel.getWindSpeed2d();
		float power = windSpeed*windSpeed;
		waveCurve.get(Math.abs(windSpeed));
		float amplitude = 0.5f;
		// Density is zero when the temperature rules out waves and a fixed level otherwise, while
		// amplitude stays 0.5.
		float waveLevel = isNoWaveTemperature() ? 0 : 0.0025000002f;
		WaveSheet sheet = myWater.getWaveSheet();
		sheet.setDensity(waveLevel);
		sheet.setAmplitude(amplitude);
	}
	
	protected void doUpdateMoonWaveSheet(WaveSheet sheet) {
		float windSpeed = stageModel.getWindSpeed2d();
		float power = windSpeed*windSpeed;
		float maxPower = (float)Math.pow(20.0, 2);
		// Power is the squared wind speed against a maximum of 20 squared, 400, so amplitude is
		// 0.4 in calm air and reaches 0.7 at speed 20.
		float amplitude = NumberUtil.interpolate(power, 0, maxPower, 0.4f, 0.7f);
		float waveLevel = NumberUtil.interpolate(power, 0, maxPower, 0.01f, 0.02f);
		float noWaveLevel = isNoWaveTemperature() ? 0 : 0;
		waveLevel += noWaveLevel;
		waveLevel = 0.003f;
		sheet.setDensity(waveLevel);
		sheet.setAmplitude(amplitude);
	}
	

}
