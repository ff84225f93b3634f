/*
 * Computes the stage's ambient light color from sun and moon altitude, cloud cover, overcast
 * transition phase and mist, and supplies cloud and overcast sheet light colors to other models.
 * onMomentModelChange rebuilds the ambient color and sets the delta's light flag only when that
 * color changes. The overcast sheet color is computed lazily and cached until
 * invalidateOvercastSheetLight or onThunderChange clears its flag. That color depends on sun
 * altitude, precipitation, thunderstorm and any current lightning flash. Precipitation dims
 * brightness through adjustBrightnessWithPrecipitation for both the sheet color and the overcast
 * sun color.
 */
package yo.lib.stage.model;

import rs.lib.Log2;
import rs.lib.color.ColorUtil;
import rs.lib.color.HslColor;
import rs.lib.riseset.RiseSetInfo;
import rs.lib.util.CoreUtil;

import yo.lib.model.weather.model.Precipitation;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.model.light.CloudLightForCleanSkyInterpolator;
import yo.lib.stage.model.light.MoonLightInterpolator;
import yo.lib.stage.model.light.OvercastSheetBrightnessInterpolator;
import yo.lib.stage.model.light.SunlightColorInterpolator;

/**
 * The class responsible for computing light in the scene
 *
 */
public final class LightModel {
	public static final String MATERIAL_AIR_SNOW = "air_snow";
    public static final String MATERIAL_GROUND = "ground";
    public static final String MATERIAL_LIGHT = "light";
    public static final String MATERIAL_SNOW = "snow";

    public static float DEFAULT_SNOW_REFLECTION_RATIO = 2.5f;
    public static float DEFAULT_AIR_SNOW_REFLECTION_RATIO = 3.5f;
    public static float OVERCAST_AIR_SNOW_REFLECTION_RATIO = 2.5f;

    public static float DESKTOP_DEFAULT_AIR_SNOW_REFLECTION_RATIO = 4.5f;

    /**
     * normal color of sun's light during overcast sky
     */
    public static int NORMAL_OVERCAST_LIGHT_COLOR = 0xc8c8dc;

    /**
     * normal color of overcast sheet light
     */
    public static int NORMAL_OVERCAST_SHEET_LIGHT_COLOR = 0xffffff;

    /**
     * color of sun's light during thunderstorm
     */
    public static int THUNDERSTORM_LIGHT_COLOR = 0x888888;

    /**
     * Sunlight color
     */
    private int mySunLightColor = 0xffffff;

    /**
     * Moonlight color
     */
    private int myMoonLightColor = 0xffffff;

    /**
     * Ambient light
     */
    private int myAmbientLightColor = 0xffffff;
    

    /**
     * Overcast sheet light color
     */
    private int myOvercastSheetLightColor = 0xffffff;

    /**
     * Sunlight color by sun altitude
     */
    private SunlightColorInterpolator mySunlightColorInterpolator = new SunlightColorInterpolator();

    /**
     * Moonlight color by moon altitude
     */
    private MoonLightInterpolator myMoonLightInterpolator = new MoonLightInterpolator();

    private CloudLightForCleanSkyInterpolator myCloudLightForCleanSkyInterpolator = new CloudLightForCleanSkyInterpolator();

    /**
     * Brightness of overcast sheet light by sun altitude
     */
    private OvercastSheetBrightnessInterpolator myOvercastSheetBrightnessInterpolator = new OvercastSheetBrightnessInterpolator();

    private HslColor myTempHsl = new HslColor();
    private HslColor myTempHsl2 = new HslColor();

    /**
     * Whether myOvercastSheetLightColor is up to date
     */
    private boolean myValidOvercastSheetLight;
	private YoStageModel myModel;
	/**
	 * The weather is read once from the moment model in the constructor and kept for later reads.
	 */
	private Weather myWeather;
	
	public LightModel(YoStageModel model) {
		myModel = model;
		myWeather = myModel.momentModel.weather; 
	}
	
	public void dispose() {
		
	}
	
	void onMomentModelChange() {
		RiseSetInfo sunMoonState = myModel.getAstro().sunMoonState;
		// If the sun or moon position is missing, the method logs and returns, keeping the
		// previous ambient color.
		if(sunMoonState.sun == null) {
            Log2.error("LightModel, myModel.astro.sunPosition missing");
            return;
		}
		else if(sunMoonState.moon == null) {
            Log2.error("LightModel, moonPosition missing");
            return;
		}
		
		double y = sunMoonState.sun.altitude;
		mySunLightColor = mySunlightColorInterpolator.get((float)y);
		
		// From here y holds the altitude from moon, not from sun, and the test below
		// uses it.
		y = sunMoonState.moon.altitude;
		myMoonLightColor = myMoonLightInterpolator.get((float)y);
		
		int light = mySunLightColor;
		
		String clouds = myWeather.sky.clouds.getValue();
		// A clear or fair sky with the moon up takes the moonlight when it is brighter.
		if(y > 0 && (CoreUtil.equalsNullSafe(clouds, "clear") || CoreUtil.equalsNullSafe(clouds, "fair"))) {
			float sunLightBrightness = ColorUtil.luminance(mySunLightColor);
			
			float moonLightBrightness = ColorUtil.luminance(myMoonLightColor);
			if(moonLightBrightness > sunLightBrightness) {
				light = myMoonLightColor;
			}
			
		}
		
		float phase = myWeather.sky.getOvercastTransitionPhase();
		if(phase != 0) {
			// The chosen light is blended toward the overcast light color by the transition phase;
			// a phase of 0 skips the blend.
			light = ColorUtil.blend(light, computeOvercastLightColor(), phase);
		}
		
		// Mist is applied last, so it tints sun, moon and overcast light alike.
		light = applyMistToAmbientLightColor(light);
		
		if(myAmbientLightColor != light) {
			myAmbientLightColor = light;
			myModel.requestDelta().light = true;
		}
		
	}
	
    /**
     * Marks the cached overcast sheet light color as outdated.
     */
    public void invalidateOvercastSheetLight() {
    	myValidOvercastSheetLight = false;
    }

    void onThunderChange() {
    	// Flash state changes the sheet color, so the cache is dropped and the light flag is set
    	// for a redraw.
    	myValidOvercastSheetLight = false;
    	myModel.requestDelta().light = true;
    }
    
    /**
     * Computes color of sun's light during overcast sky
     */
    private int computeOvercastLightColor() {
    	int color = NORMAL_OVERCAST_LIGHT_COLOR;

        // Sunlight luminance drives the brightness, so the overcast light darkens as the sun's
        // light fades.
        float f = ColorUtil.luminance(mySunLightColor);

        if(myModel.getWeather().sky.thunderstorm.have()) {
        	color = THUNDERSTORM_LIGHT_COLOR;
        }
        
        // adjustBrightnessWithPrecipitation only alters values in 0.8..1, so under rain a
        // luminance of 0.9 becomes 0.8 while 0.5 stays 0.5.
        color = ColorUtil.scale(color, adjustBrightnessWithPrecipitation(f));
    	
    	return color;
    }
    
    private int applyMistToAmbientLightColor(int color) {

		float d = myModel.air.getAirVisibilityM();
		if(!Float.isNaN(d)) {
			// Mist fully covers the light at a visibility of 6400 m or less and has no effect from
			// 11200 m up.
			float mistFullDistance = 6400;
			float mistNoDistance = 11200;
			if(d < mistNoDistance) {
				// Maps visibility onto 0..1 across that span; for example, 8800 m gives 0.5, so
				// the mist color is alpha-blended with alpha 0.5.
				d = (d - mistFullDistance)/(mistNoDistance - mistFullDistance);
				d = Math.max(0, Math.min(1, d));
				color = ColorUtil.alphaBlend(color, ColorUtil.withAlpha(myModel.air.mistColor, 1 - d));
			}
		}
		
		return color;
	}

	/**
     * Returns color of light on clouds
     */
    public int getCloudsLightColor() {
    	int color;
    	if(myWeather.sky.isOvercast()) {
    		// Overcast clouds use a fixed tint, with a different one under a thunderstorm,
    		// multiplied by the overcast sheet light so that flashes and dimming reach them.
    		color = 0xbcd5eb;

            if(myModel.getWeather().sky.thunderstorm.have()) {
                color = 0xa3b9cc;
            }

    		color = ColorUtil.multiply(color, getOvercastSheetLightColor());
    	}
    	else {
			double y = myModel.getAstro().sunMoonState.sun.altitude;
			color = myCloudLightForCleanSkyInterpolator.get((float)y);
    	}
    	
        return color;
    }
	
    /**
     * Returns color of overcast sheet light, computed on demand and cached
     */
    public int getOvercastSheetLightColor() {
        if(myValidOvercastSheetLight) {
            return myOvercastSheetLightColor;
        }

        // The flag is set before computing, so the result is reused until
        // invalidateOvercastSheetLight or onThunderChange clears it, even if sun altitude or
        // precipitation change in the meantime.
        myValidOvercastSheetLight = true;

        double sunAltitude = myModel.getAstro().sunMoonState.sun.altitude;
        float brightness = myOvercastSheetBrightnessInterpolator.get((float)sunAltitude);
        brightness = adjustBrightnessWithPrecipitation(brightness);

        // normal lightsheet color
        int color = NORMAL_OVERCAST_SHEET_LIGHT_COLOR;

        if(myModel.getWeather().sky.thunderstorm.have()) {
        	if(sunAltitude > 3)
        		brightness = Math.min(0.6f, brightness);

        	color = ColorUtil.scale(color, brightness);
            if(myModel.thunder.isFlash()) {
                // During a flash, the sheet is covered with white at alpha 0.5 plus the flash
                // cover alpha, capped at 1; a bolt of power 0.6 gives 0.5 + 0.3 = 0.8, and power 1
                // reaches the cap.
                color = ColorUtil.applyAlphaCover(color, Math.min(1, 0.5f + myModel.thunder.findFlashCoverAlpha()), 0xffffff);
            }

        }
        else {
        	color = ColorUtil.scale(color, brightness);
        }

        myOvercastSheetLightColor = color;

        return myOvercastSheetLightColor;
    }

    private float adjustBrightnessWithPrecipitation(float brightness) {
        Precipitation precipitation = myWeather.sky.precipitation;
        if(precipitation.have()) {
            float max;
            // Rain and any other mode that is neither snow nor hail get max 0.8, which flattens
            // the 0.8..1 band to 0.8; snow and hail keep max 1, which leaves the band unchanged.
            if(!"snow".equals(precipitation.mode) && !"hail".equals(precipitation.mode)) {
                max = 0.8f;
            }
            else {
                max = 1f;
            }

            final float MIN = 0.8f;
            // Values below 0.8 or above 1 pass through untouched.
            if(!(brightness < MIN || brightness > 1)) {
                brightness = MIN + (max - MIN)*(brightness - MIN)/(1 - MIN);
            }
        }
        return brightness;
    }
    
    
    /**
     * Returns ambient light color
     */
    public int getAmbientLightColor() {
        return myAmbientLightColor;
    }

    public boolean isDarkForHuman() {
        // Dark means an ambient luminance below 0.5 on ColorUtil's luminance scale.
        boolean isDark = ColorUtil.luminance(myAmbientLightColor) < 0.5f;
        return isDark;
    }

    /**
     * Returns brightness of ambient light
     *
     * @return brightness measured in range [0..1], where 0 - dark, 1 - bright
     */
    public float findAmbientLightLuminance() {
        float l = ColorUtil.luminance(getAmbientLightColor());
        return l;
    }
}
