/*
 * Drives the sea's wave surface and its looping wave sound. Init prepares the sound only when a
 * sound manager exists; doInitWater sizes the water area and builds the wave sheet, plus a moon
 * wave sheet when moon waves are shown. The update hooks set wave amplitude from the squared wind
 * speed. The sound is enabled while attached and made active only while playing and the
 * temperature is above -2 or unknown.
 */
package yo.lib.sea;

import rs.lib.render.BaseTexture;
import rs.lib.render.IntRect;
import rs.lib.sound.SoundContext;
import rs.lib.sound.SoundEffect;
import rs.lib.util.NumberUtil;

import yo.lib.effects.water.WaveSheet;
import yo.lib.stage.landscape.parts.ClassicWaterPart;

public class WavePart extends ClassicWaterPart {

    /**
     * Unscaled rectangle, multiplied by the vector scale in doInitWater.
     */
    private static final IntRect waveSheetArea = new IntRect(72, 10, 890, 79);

    private SoundEffect waveSound;

    public WavePart() {
        super("waterPart_mc", "beacon_mc");
    }

    @Override
	protected void doInit()
	{
		super.doInit();

		SoundContext sounds = getSoundManager();
		if(sounds != null)
		{
			SoundEffect waveEffect = new SoundEffect(sounds, "yolib/waves_loop_1.ogg");
			waveEffect.priority = 5;
			this.waveSound = waveEffect;
			// Wave loop plays at 0.2 of full volume.
			this.waveSound.setVolume(0.2f);
		}
	}

	@Override
	protected void doDispose()
	{
		if(waveSound != null) waveSound.release();
	}

    @Override
    protected void doAttach()
	{
		super.doAttach();

		if(waveSound != null)
		{
			updateWavesSound();
			waveSound.setEnabled(true);
		}
    }

    @Override
	protected void doDetach()
	{
		// Sound is switched off before the base class detaches the water.
		if(waveSound != null) waveSound.setEnabled(false);
        super.doDetach();
    }

    @Override
    protected void doInitWater() {
        float scale = getVectorScale();
        IntRect a = waveSheetArea;
        // e.g. scale 2 gives a rectangle at (144, 20) of size 1780 by 158.
        IntRect area = new IntRect(a.x*scale, a.y*scale, a.width*scale, a.height*scale);
        myWater.setBounds2(area);
        setDistanceRange(400, 1500);

        BaseTexture texture = myLandscape.getYoStage().getTextures().waveTextureTask.getTexture();
        WaveSheet sheet = new WaveSheet(texture);
        sheet.name = "sea wave sheet";
        myWater.setWaveSheet(sheet);
        sheet.setWaveIdentityScale(6*scale);
        sheet.periodMs = 2000;
        sheet.waveShiftXDiameter = 20;

        sheet.setFocalLength(200);
        sheet.setEyeY(300*scale);
        sheet.setX(500*scale);
        sheet.setFrontScreenWidth(400*scale);
        // Wave perspective runs from depth 400 at the front to 1700 at the back, with focal length
        // 200.
        sheet.setFrontZ(400);
        sheet.setBackZ(1700);
        if (myShowMoonWaves) {
            // Moon wave sheet is derived from the main sheet, then narrowed to a front width of 20
            // scaled units.
            WaveSheet moonWaveSheet = createMoonWaveSheetFromSource(sheet);
            moonWaveSheet.name = "sea Moon wave sheet";
            moonWaveSheet.setFrontScreenWidth(scale*20);
            moonWaveSheet.setBackZ(1700);
            myWater.setMoonWaveSheet(moonWaveSheet);
        }
    }

    @Override
    protected void doUpdateWaveSheet() {
        WaveSheet waveSheet = myWater.getWaveSheet();
        if (waveSheet == null) return;
        float k = stageModel.getWindSpeed2d();
        float windSpeed, density, amplitude;
        // Squaring drops the wind's sign, so wind from either side gives the same waves; e.g. -10
        // and 10 both give 100, inside the 0 to 400 range used for amplitude.
        windSpeed = k*k;
        density = NumberUtil.interpolate(windSpeed, 0, (float)Math.pow(15,2), 0.0001f, 0.0002f);
        amplitude = NumberUtil.interpolate(windSpeed, 0, (float)Math.pow(20,2), 0.5f, 1);
        waveSheet.setDensity(0.00004f);
        waveSheet.setAmplitude(amplitude);
        if (waveSound != null) updateWavesSound();
    }

    @Override
    protected void doUpdateMoonWaveSheet(WaveSheet waveSheet) {
        float k = stageModel.getWindSpeed2d();
        float windSpeed, density0, density, amplitude;
        windSpeed = k*k;
        amplitude = NumberUtil.interpolate(windSpeed, 0, (float)Math.pow(20,2), 0.4f, 0.7f);
        density0 = NumberUtil.interpolate(windSpeed, 0, (float)Math.pow(20,2), 0.01f, 0.02f);
        // Wave density is zeroed at temperatures where no waves form.
        density = isNoWaveTemperature() ? 0f : density0;
        waveSheet.setDensity(0.0005f);
        waveSheet.setAmplitude(amplitude);
    }

    @Override
	protected void doPlay(boolean value)
	{
        super.doPlay(value);

        if (waveSound != null) updateWavesSound();
    }

    private void updateWavesSound() {
        if (waveSound == null) return;
        float temperature = stageModel.getWeather().temperature.getValue();
        // NaN means the temperature is unknown and the sound may play; -1.5 keeps it active, while
        // -2 or colder silences it.
        boolean active = isPlay() && (Float.isNaN(temperature) || (temperature > -2));
        waveSound.setActive(active);
    }

}
