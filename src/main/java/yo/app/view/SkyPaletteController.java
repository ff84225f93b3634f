/*
 * Derives the UI color palette from the sky and pushes it to the stage's UiManager whenever the
 * stage model changes. The palette is chosen from the sun altitude, cloud type, overcast light and
 * visibility. startListening subscribes to the stage model's change signal and applies a palette
 * at once, and stopListening unsubscribes. updatePalette fills currentPalette directly when no
 * cloud change is in progress. Otherwise it fills two scratch palettes, one for the current and
 * one for the next cloud type, and blends them into currentPalette. fillPalette starts from one of
 * three base palettes and overrides its entries, doing all HSL work in the single shared
 * colorBuffer, so each conversion overwrites the previous one's values.
 */
package yo.app.view;

import java.util.HashMap;

import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.color.ColorUtil;
import rs.lib.color.HslColor;
import rs.lib.color.HslConverter;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.Stage;
import rs.lib.ui2.UiManager;
import rs.lib.util.CoreUtil;
import rs.lib.util.NumberUtil;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherSky;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.sky.model.SkyModel;

public class SkyPaletteController  {

	private Stage stage;
	private YoStageModel stageModel;
	/**
	 * Sun altitude bounds: altitudes at or above twilightLimit take the day branch of fillPalette,
	 * lower ones the night branch, unless the sky is overcast.
	 */
	private static float horizonAltitude = 0f;
	private static float twilightLimit = -7f;
	/**
	 * The map handed to UiManager.setProperties on every update; it is refilled in place, not
	 * replaced.
	 */
	private HashMap<String, Object> currentPalette;
	private EventListener skyChangeListener = new EventListener() {

		public void onEvent(Event event) {
			updatePalette();
		}
	};
	/**
	 * Scratch palettes for the current and the next cloud type, used only while a cloud transition
	 * is running.
	 */
	private HashMap<String, Object> transitionPalette;
	private HashMap<String, Object> nextPalette;
	private HashMap<String, Object> overcastDayPalette;
	private HashMap<String, Object> dayPalette;
	private HashMap<String, Object> nightPalette;
	/**
	 * Keys copied by copyPalette; "focusColor" is not among them, so only fillPalette writes it.
	 */
	private String[] paletteKeys = {"alpha", "color", "backgroundAlpha", "backgroundColor", "denseBackgroundAlpha", "minorColor", "darkBackgroundColor","highlightColor"};

	public SkyPaletteController (Stage stage, YoStageModel stageModel) {
		
		this.stage = stage;
		this.stageModel = stageModel;

		currentPalette = new HashMap<String, Object>();
		transitionPalette = new HashMap<String, Object>();
		nextPalette = new HashMap<String, Object>();
		
		// Base palettes that fillPalette copies and then overrides; the day palettes get a higher
		// backgroundAlpha when opaque UI is on and not disabled by Log2.
		overcastDayPalette = new HashMap<String, Object>();
		overcastDayPalette.put("color", 0xffffff);
		overcastDayPalette.put("alpha", 1f);
		overcastDayPalette.put("minorColor", 0xffffff);
		overcastDayPalette.put("backgroundAlpha", Constants2.opaqueUi && !Log2.opaqueUiDisabled ? 0.8f : 0.6f);
		overcastDayPalette.put("backgroundColor", 0xACB0B5);
		overcastDayPalette.put("darkBackgroundColor", 0x8C9096);
		overcastDayPalette.put("denseBackgroundAlpha", 0.9f);
		overcastDayPalette.put("highlightColor", 0x67A130);
		
		dayPalette = new HashMap<String, Object>();
		dayPalette.put("color", 0xffffff);
		dayPalette.put("alpha", 1f);
		dayPalette.put("minorColor", 0xffffff);
		dayPalette.put("backgroundAlpha", Constants2.opaqueUi && !Log2.opaqueUiDisabled ? 0.9f : 0.65f);
		dayPalette.put("backgroundColor", 0x5E97C2);
		dayPalette.put("darkBackgroundColor", 0x6186A3);
		dayPalette.put("denseBackgroundAlpha", 0.9f);
		dayPalette.put("highlightColor", 0x67A130);
		
		nightPalette = new HashMap<String, Object>();
		nightPalette.put("color", 0xeeeeee);
		nightPalette.put("alpha", 0.6f);
		nightPalette.put("minorColor", 0xeeeeee);
		nightPalette.put("backgroundAlpha", 0.55f);
		nightPalette.put("backgroundColor", 0x202020);
		nightPalette.put("darkBackgroundColor", 0x000000);
		nightPalette.put("denseBackgroundAlpha", 0.9f);
		nightPalette.put("highlightColor", 0x67A130);

	}
	
	public void stopListening () {
		stageModel.onChange.remove(skyChangeListener);
	}
	
	/**
	 * Applies a palette immediately so the UI matches the sky before the first change event
	 * arrives.
	 */
	public void startListening () {
		stageModel.onChange.add(skyChangeListener);
		updatePalette();
	}
	
	private void updatePalette () {
		WeatherSky sky = stageModel.momentModel.weather.sky;
		
		String cloudsType = sky.clouds.getValue();
		String nextCloudsType = sky.cloudsNext.getValue();
		// A phase of 0 means no change of cloud type is in progress.
		float transition = sky.getCloudsTransitionPhase();
		if(transition == 0){
			fillPalette (currentPalette, cloudsType);
		}
		else {
			fillPalette (transitionPalette, cloudsType);
			fillPalette (nextPalette, nextCloudsType);
			// Copying first gives currentPalette the current cloud type's alpha,
			// denseBackgroundAlpha and highlightColor, which blendPalettes does not set.
			copyPalette(transitionPalette, currentPalette);
			blendPalettes(transitionPalette, nextPalette, currentPalette, transition);
		}

		UiManager uiManager = stage.getUiManager();
		uiManager.setProperties(currentPalette);
		uiManager.notifyChanged();

	}
	
	private void fillPalette(HashMap<String, Object> target, String cloudType) {
		MomentModel moment = stageModel.momentModel;
		Weather weather = stageModel.getWeather();
		double altitude = moment.astro.sunMoonState.sun.altitude;
		// focusColor switches to the darker value once the sun altitude drops below -1.
		target.put("focusColor", altitude < -1.0 ? 0x1B3853 : 0x2B6794);
		// Overcast skies ignore the day/night split; the lightness of the overcast sheet light
		// picks a day-like or night-like base instead.
		if (CoreUtil.equalsNullSafe(cloudType, "overcast")) {
				int overcastSheetColor = stageModel.light.getOvercastSheetLightColor();
				int darkBackgroundColor;
				int backgroundColor;
				HslConverter.rgbToHsl(overcastSheetColor, this.colorBuffer);
				float sheetLightness = colorBuffer.getLightness();
				float lightness;
				// Bright sheet: the sheet-tinted top overcast color is desaturated to 0.1 and
				// darkened by 0.05, capped at 0.65, and the dark background sits 0.1 lower,
				// floored at 0. Example: tinted lightness 0.8 gives 0.75, capped to 0.65, dark
				// 0.55.
				if (sheetLightness > 0.75f) {
					HslConverter.rgbToHsl (ColorUtil.multiply(SkyModel.TOP_OVERCAST_COLOR, overcastSheetColor), colorBuffer);
					colorBuffer.setSaturation(0.1f);
					lightness = colorBuffer.getLightness() - 0.05f;
					if (lightness > 0.65f) {
						lightness = 0.65f;
					}
					colorBuffer.setLightness(lightness);
					backgroundColor = HslConverter.hslToRgb(colorBuffer);
					lightness -= 0.1f;
					if (lightness < 0) {
						lightness = 0;
					}
					colorBuffer.setLightness(lightness);
					darkBackgroundColor = HslConverter.hslToRgb(colorBuffer);
					copyPalette(overcastDayPalette, target);
					target.put("backgroundColor", backgroundColor);
					target.put("darkBackgroundColor", darkBackgroundColor);
				}
				else {
					// Dim sheet: the sheet-tinted bottom overcast color is lightened by 0.05,
					// capped at 1, and the dark background is 0.15 lower but at least 0.1.
					HslConverter.rgbToHsl (ColorUtil.multiply(SkyModel.BOTTOM_OVERCAST_COLOR, overcastSheetColor), colorBuffer);
					lightness = colorBuffer.getLightness() + 0.05f;
					colorBuffer.setLightness(Math.min(lightness, 1));
					backgroundColor = HslConverter.hslToRgb(colorBuffer);
					lightness = Math.max(lightness - 0.15f, 0.1f);
					colorBuffer.setLightness(lightness);
					darkBackgroundColor = HslConverter.hslToRgb(colorBuffer);
					copyPalette(nightPalette, target);
					target.put("backgroundColor", backgroundColor);
					target.put("darkBackgroundColor", darkBackgroundColor);
					// Maps sheet lightness 0.75 to alpha 1 and 0.3 to the night alpha 0.6, so a
					// sheet lightness of 0.525 gives 0.8.
					float overcastAlpha = NumberUtil.interpolate(sheetLightness, 0.75f, 0.3f, 1, (Float) nightPalette.get("alpha"));
					target.put("alpha", overcastAlpha);
				}
		}
		else if (altitude >= twilightLimit) {
			// Day branch, used for any non-overcast sky with the sun at or above twilightLimit.
			copyPalette(dayPalette, target);
			
			// Seeds colorBuffer with the HSL of the sky gradient color at ratio 127.
			HslConverter.rgbToHsl (stageModel.getSkyModel().findGradientColorForRatio(127),  colorBuffer);
			
				// Background alpha by cloud type: 0.45 for clear, 0.8 for partlyCloudy, otherwise
				// the day palette value.
				float alpha = (Float) dayPalette.get("backgroundAlpha");
				if (CoreUtil.equalsNullSafe(cloudType, "clear")) {
					alpha = 0.45f ;
				}
				else if (CoreUtil.equalsNullSafe(cloudType, "partlyCloudy")) {
					alpha = 0.8f;
				}
				// Below 7, nightFactor rises linearly from 0 at 7 to 1 at twilightLimit. Text
				// alpha then fades toward the night alpha, and background alpha loses up to 80%.
				// Example: altitude 0 gives factor 0.5, alpha 1 - 0.5 * 0.4 = 0.8, and a clear
				// background alpha of 0.45 * 0.6 = 0.27.
				if (altitude < 7) {
					float nightFactor = (float) ((altitude - 7) / (twilightLimit - 7));
					float nightAlpha = (Float) nightPalette.get("alpha");
					target.put( "alpha", 1 - nightFactor * (1 - nightAlpha) );
					alpha *= 1 - nightFactor * 0.8f;
				}
				target.put("backgroundAlpha", alpha);
				
				int backgroundColor;
				int darkBackgroundColor;
				float lightness;
				
				// Lightness cap for the background: 0.7 with opaque UI, else 0.8, lowered to 0.55
				// when visibility resolves below 600.
				float lightnessLimit = Constants2.opaqueUi && !Log2.opaqueUiDisabled ? 0.7f : 0.8f;
				if (weather.visibility.resolveDistance() < 600) {
					lightnessLimit = 0.55f;
				}
				
				// Mostly cloudy: saturation is set to 0.25 and lightness lowered by 0.05 under the
				// cap. The dark background is 0.1 lower, floored at 0.
				if (CoreUtil.equalsNullSafe(cloudType, "mostlyCloudy")) {
						colorBuffer.setSaturation(0.25f);
						lightness = colorBuffer.getLightness() - 0.05f;
						if (lightness > lightnessLimit) {
							lightness = lightnessLimit;
						}
						colorBuffer.setLightness(lightness);
						backgroundColor = HslConverter.hslToRgb(colorBuffer);
						
						lightness -= 0.1f;
						if (lightness > lightnessLimit) {
							lightness = lightnessLimit;
						}
						if (lightness < 0) {
							lightness = 0;
						}
						colorBuffer.setLightness(lightness);
						darkBackgroundColor = HslConverter.hslToRgb(colorBuffer);
						target.put( "backgroundColor", backgroundColor);
						target.put( "darkBackgroundColor", darkBackgroundColor);
				}
				else {
					if (CoreUtil.equalsNullSafe(cloudType, "partlyCloudy")) {
						}
					// Other cloud types keep the gradient's hue, with saturation capped at 0.4 and
					// lightness at the cap; the dark background is 0.1 lower.
					if (colorBuffer.getSaturation() > 0.4f) {
						colorBuffer.setSaturation(0.4f);
					}
					lightness = colorBuffer.getLightness() + 0.0f;
					if (lightness > lightnessLimit) {
						lightness = lightnessLimit;
					}
					colorBuffer.setLightness(lightness);
					backgroundColor = HslConverter.hslToRgb(colorBuffer);
					
					colorBuffer.setLightness(lightness - 0.1f);
					darkBackgroundColor = HslConverter.hslToRgb(colorBuffer);
					target.put( "backgroundColor", backgroundColor);
					target.put( "darkBackgroundColor", darkBackgroundColor);
				}

		}
		else {

			// Night branch: seeds colorBuffer from the gradient color at ratio 0. The background
			// is 0.15 lighter than that color, and the dark background keeps its original
			// lightness.
			HslConverter.rgbToHsl (stageModel.getSkyModel().findGradientColorForRatio(0), colorBuffer);

				copyPalette(nightPalette, target);
				
				int backgroundColor;
				int darkBackgroundColor;
				
				float lightness = this.colorBuffer.getLightness() + 0.15f;
				colorBuffer.setLightness(lightness);
				backgroundColor = HslConverter.hslToRgb(colorBuffer);
				colorBuffer.setLightness( (float) (lightness - 0.15));
				darkBackgroundColor = HslConverter.hslToRgb(colorBuffer);
				if (altitude > twilightLimit) {
					float ratio = (float) ((altitude - horizonAltitude) / (twilightLimit - horizonAltitude));
					backgroundColor = ColorUtil.blend(0x4C525A, backgroundColor, ratio) ;
					darkBackgroundColor = ColorUtil.blend(0x3D4044, darkBackgroundColor, ratio) ;
				}
				target.put( "backgroundColor", backgroundColor);
				target.put( "darkBackgroundColor", darkBackgroundColor);
		}
	}
	
	/**
	 * Background colors and backgroundAlpha blend continuously by transition, while color and
	 * minorColor switch outright at 0.5. Example: transition 0.25 between backgroundAlpha 0.45 and
	 * 0.8 gives 0.5375.
	 */
	private void blendPalettes (HashMap<String, Object> palette1, HashMap<String, Object> palette2, HashMap<String, Object> target, float transition) {
		target.put("backgroundColor", ColorUtil.blend((int)palette1.get("backgroundColor"), (int)palette2.get("backgroundColor"), transition));
		target.put("darkBackgroundColor", ColorUtil.blend((int)palette1.get("darkBackgroundColor"), (int)palette2.get("darkBackgroundColor"), transition));
		target.put( "backgroundAlpha", NumberUtil.interpolate(transition, 0, 1, (float) palette1.get("backgroundAlpha"), (float) palette2.get("backgroundAlpha")));
		target.put( "color", transition < 0.5 ? palette1.get("color") : palette2.get("color"));
		target.put( "minorColor", transition < 0.5 ? palette1.get("minorColor") : palette2.get("minorColor"));
	}
	
	/**
	 * Copies only paletteKeys; a key missing from source is written as null.
	 */
	private void copyPalette(HashMap<String, Object> source, HashMap<String, Object> target) {
		String key;
		for(int i = 0, len = paletteKeys.length; i < len; i++) {
			key = paletteKeys[i];
			target.put(key, source.get(key));
		}
	}

	/**
	 * Shared scratch HSL color for every conversion in fillPalette.
	 */
	HslColor colorBuffer = new HslColor();
	

	

	
	
}
