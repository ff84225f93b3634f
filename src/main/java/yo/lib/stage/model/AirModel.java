/*
 * Tracks how air and mist fade distant scenery: a mist extinction coefficient derived from weather
 * visibility, and air and mist colors derived from sun altitude and overcast state. Opacity at
 * distance d is 1 - exp(-k*d). For air, k is the larger of the clean-air constant and the mist
 * coefficient; for mist, k is the mist coefficient alone. Each recomputed value that changes sets
 * the light and air flags on the stage model's delta.
 */
package yo.lib.stage.model;

import rs.lib.color.ColorAlpha;
import rs.lib.color.ColorUtil;

import yo.lib.stage.sky.model.SkyModel;
import yo.lib.stage.sky.model.SunLevelToAirColorInterpolator;
import yo.lib.stage.sky.model.SunLevelToMistColor;

/**
 * Air model.
 *
 */
public final class AirModel {
    /**
     * Chosen so that clean air is half opaque at 7000 m: exp(-ln2/7000*7000) = 0.5.
     */
    public static float CLEAN_AIR_K = (float)-Math.log(0.5)/7000; // 1/m (greater value means lower visibility)
	public int airColor = 0xffffff;
	public int mistColor = 0xffffff;
	private YoStageModel myModel;
	private float myMistK = 0;
	private SunLevelToAirColorInterpolator mySunLevelToAirColorInterpolator = new SunLevelToAirColorInterpolator();

	public AirModel(YoStageModel model) {
		myModel = model;
	}
	
	public void dispose() {
		
	}
	
	void onMomentModelChange() {
		// The mist coefficient is updated first because computeAirColor mixes in mist cover from
		// findDistanceMistCover, which reads it.
		updateMistK();
		updateAirColor();
	}
	
	void onThunderChange() {
		myModel.requestDelta().air = true;
		// Mist color is refreshed before air color, because air color alpha-blends the mist cover
		// color into itself.
		updateMistColor();
		updateAirColor();		
	}

	/**
	 * Computes air color with its alpha at the given distance
	 * @param distance
	 */
	public ColorAlpha distanceAlphaColor(float distance) {
		return new ColorAlpha(airColor, distanceAirAlpha(distance));
	}
	
	public float distanceAirAlpha(float distance) {
		// Example: with no mist, at 3500 m alpha = 1 - exp(-ln2/2) ≈ 0.29, and at 7000 m it is
		// 0.5.
		float alpha = (float)(1 - Math.exp(-Math.max(CLEAN_AIR_K, myMistK)*distance));
		return alpha;
	}
	
	public int findDistanceMistCover(float y) {
		// Alpha is scaled to 0..255 and then clamped, since a negative y would otherwise give a
		// negative alpha byte.
		int alpha = (int)((1 - Math.exp(-myMistK*y))*255);
		
		if(alpha < 0)
			alpha = 0;
		if(alpha > 255)
			alpha = 255;
		
		return (alpha << 24) + mistColor;
	}
	
	public int findDistanceAirCover(float y) {
		int alpha = (int)((1 - Math.exp(-Math.max(CLEAN_AIR_K, myMistK)*y))*255);
		
		if(alpha < 0)
			alpha = 0;
		if(alpha > 255)
			alpha = 255;
		
		return (alpha << 24) + airColor;
	}

	public void updateMistColor() {
		
		int mistColor = computeMistColor();
		
		if(this.mistColor != mistColor) {
			this.mistColor = mistColor;
			myModel.requestDelta().light = true;
            myModel.requestDelta().air = true;
		}

	}
	
	private int computeMistColor() {
		int lightColor = myModel.light.getOvercastSheetLightColor();
		int overcastColor = ColorUtil.multiply(SkyModel.BOTTOM_OVERCAST_COLOR, lightColor);
		double y = myModel.momentModel.astro.sunMoonState.sun.altitude;
		// The mist tint chosen by sun altitude is blended by the overcast transition phase toward
		// the overcast bottom color, which is tinted by the overcast sheet light.
		int mistColor = SunLevelToMistColor.instance.get((float)y);
		int sunColor = ColorUtil.blend(mistColor, overcastColor, myModel.momentModel.weather.sky.getOvercastTransitionPhase());
		return sunColor;
	}

	public float getMistK() {
		return myMistK;
	}

	private void updateMistK() {
		float mistK = computeMistK(getAirVisibilityM());
		if(myMistK != mistK) {
			myMistK = mistK;
			
			YoStageModelDelta delta = myModel.requestDelta();
            delta.light = true;
            delta.air = true;
		}
	}
	
	public static float computeMistK(float airVisibilityM) {
		float MistK = 0;
		if(!Float.isNaN(airVisibilityM)) {
			// A zero visibility becomes 1 m to avoid dividing by zero, which gives k = ln2 ≈ 0.69
			// per meter; a NaN visibility leaves k at 0.
			if(airVisibilityM == 0f)
				airVisibilityM = 1f;
			
			// k is set so that mist is half opaque at the visibility distance: for 1000 m, k ≈
			// 0.000693.
			MistK = (float)-Math.log(0.5)/airVisibilityM;
		}
		return MistK;
	}

	private void updateAirColor() {
		int airColor = computeAirColor();
		if(this.airColor != airColor) {
			this.airColor = airColor;
			
			YoStageModelDelta delta = myModel.requestDelta();
            delta.light = true;
            delta.air = true;
		}		
	}
	
	private int computeAirColor() {
		int lightColor = myModel.light.getOvercastSheetLightColor();
		int overcastColor = ColorUtil.multiply(SkyModel.BOTTOM_OVERCAST_COLOR, lightColor);
		double y = myModel.momentModel.astro.sunMoonState.sun.altitude;
		int airColor = mySunLevelToAirColorInterpolator.get((float)y);
		// The air color is first covered by the mist as seen at 7000 m, the distance at which
		// clean air is half opaque.
		airColor = ColorUtil.alphaBlend(airColor, findDistanceMistCover(7000));
		int sunColor = ColorUtil.blend(airColor, overcastColor, myModel.momentModel.weather.sky.getOvercastTransitionPhase());
		return sunColor;
	}
	
	public float getAirVisibilityM() {
		float airVisibilityM = myModel.momentModel.weather.visibility.resolveDistance();
		
		return airVisibilityM;
	}

	public ColorAlpha distanceMistAlphaColor(float distance) {
		return distanceMistAlphaColor(distance, null);
	}
	
	public ColorAlpha distanceMistAlphaColor(float distance, ColorAlpha result) {
		if(result == null)
			result = new ColorAlpha();
		float alpha = (float)(1 - Math.exp(-myMistK*distance));
		result.color = mistColor;
		result.alpha = alpha; 
		return result;
	}

	public int distanceMistCover(float distance) {
		return ((int)((1 - Math.exp(-myMistK*distance))*255) << 24) + mistColor;
	}
	
}
