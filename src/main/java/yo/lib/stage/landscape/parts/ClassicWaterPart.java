/*
 * Renders a body of water as a Water display object with a flat color sheet, a wave sheet, a sun
 * or moon glint wave sheet and a reflection, and recolors them from weather, light and sky.
 * doAttach creates the Water, lets subclasses configure it in doInitWater, adds it to the content
 * container, runs update and subscribes to sky model changes; doDetach undoes these steps. update
 * runs on weather, light or full stage deltas and on full or size sky changes: subclass wave hook,
 * glint placement, then lighting. Temperatures below MAX_ICE_WATER_TEMPERATURE count as ice: waves
 * hide, the sheet whitens and the reflection weakens.
 */
package yo.lib.stage.landscape.parts;

import rs.lib.color.ColorInterpolator;
import rs.lib.color.ColorTransform;
import rs.lib.color.ColorUtil;
import rs.lib.ui3.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.render.BaseTexture;
import rs.lib.render.ColorRect;
import rs.lib.render.Point2;
import rs.lib.render.Stage;
import rs.lib.util.CoreUtil;
import rs.lib.util.NumberUtil;

import yo.lib.effects.water.Water;
import yo.lib.effects.water.WaveSheet;
import yo.lib.effects.water.WindToWaterColorInterpolatorForSea;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.sky.model.SkyModel;
import yo.lib.stage.sky.model.SkyModelDelta;

public class ClassicWaterPart extends LandscapePart {
	
	public static final float MIN_ICE_WATER_TEMPERATURE = -10;

	private static final int ICE_COLOR = 0xffffff;

	public static final float MAX_ICE_WATER_TEMPERATURE = -2;

	protected Water myWater;
	
	protected boolean myShowMoonWaves = true;
	
	/**
	 * NaN means the reflection is tinted at the average of the front and back distances.
	 */
	private float myReflectionDistance = Float.NaN; 

	private float myFrontDistance = 0;
	
	private float myBackDistance = 0;
	
	private Point2 myTempPoint = new Point2();
	
	private ColorInterpolator myWindToWaterColorInterpolator = new WindToWaterColorInterpolatorForSea();
	
	public ClassicWaterPart () {
		this(null, null);
	}
	
	public ClassicWaterPart (String name, String buildParamsJson) {
		super(name, buildParamsJson);
	}
	
	protected void doDispose () {
	}

	protected void doStart () {
	}

	protected void doAttach () {
		myWater = new Water();
		myWater.name = "water_mc";
		// Subclass setup runs before the water is added and updated, so any sheets it creates are
		// already there when update reads them.
		doInitWater();
		
		getContentContainer().addChild(myWater);
		update();
		myWater.setPlay(isPlay());
		
		SkyModel m = getLandscapeHost().getStageModel().getSkyModel();
		// Removed again in doDetach through the same model lookup.
		if (m != null) m.onChange.add(onSkyChange);
	}

	protected void doDetach () {
		getContentContainer().removeChild(myWater);
		myWater.dispose();
		myWater = null;
		
		SkyModel m = getLandscapeHost().getStageModel().getSkyModel();
		if(m != null) m.onChange.remove(onSkyChange);
	}
	
	protected void doInitWater () {
	}

	
	protected void doPlay (boolean value) {
		myWater.setPlay(value);
	}
	
	protected void doStageModelChange (YoStageModelDelta delta) {
		if (!delta.all 
				&& !delta.weather 
				&& !delta.light)
			return;
		update();
	}
	
	private EventListener onSkyChange = new EventListener() {
		public void onEvent(Event event) {
			ValueEvent e = (ValueEvent) event;
			SkyModelDelta d = (SkyModelDelta) e.value;
			if (d.all
					|| d.size
					) {
				update();
			}
		}
	};
	
	private void update() {
		doUpdateWaveSheet();
		updateMoonWaveSheet();
		updateLight();
	}
	
	/**
	 * Implement to update waves if they are controlled with weather, for example waves in Sea. 
	 */
	protected void doUpdateWaveSheet() {
	}

	private void updateLight() {
		float temperature = stageModel.getWeather().temperature.getValue();
		float windSpeed = stageModel.getWindSpeed2d();
		float distance = getDistanceAverage();
		updateWavesLight(distance, temperature);
		updateSheetLight(temperature, windSpeed);
		updateReflectionLight(distance, temperature, windSpeed);
	}
	
	private void updateWavesLight(float distance, float temperature) {
		if (myWater.getWaveSheet() == null) return;
		// Overcast skies tint the waves with the ground transform, any other cover with the snow
		// transform.
		String type = CoreUtil.equalsNullSafe(stageModel.getWeather().sky.clouds.getValue(), "overcast") ? "ground" : "snow";
		stageModel.findColorTransform(myWater.getWaveSheet().ctVector, distance, type);
		boolean v = true;
		// A NaN temperature counts as open water, so waves stay visible.
		if (!Float.isNaN(temperature) && temperature < MAX_ICE_WATER_TEMPERATURE) {
			v = false;
		}
		myWater.getWaveSheet().setVisible(v);
		// A hidden sheet skips the upload and keeps its old transform until it becomes visible
		// again.
		if (v) myWater.getWaveSheet().ctVectorUpdated();
	}

	private void updateSheetLight(float temperature, float windSpeed) {
		// Ice cover
		float coldCover = 0;
		if (!Float.isNaN(temperature) && temperature < MAX_ICE_WATER_TEMPERATURE) {
			// Clamps the temperature to [-10, -2] and maps it to cover from 1 down toward 0; for
			// example -6 gives 1 - 4 / 8 = 0.5, and -10 or colder gives full ice.
			coldCover = 1 - (Math.max(MIN_ICE_WATER_TEMPERATURE, Math.min(MAX_ICE_WATER_TEMPERATURE, temperature)) - MIN_ICE_WATER_TEMPERATURE) / (MAX_ICE_WATER_TEMPERATURE - MIN_ICE_WATER_TEMPERATURE);
		}
		
		// Color
		
		int waterColor = myWindToWaterColorInterpolator.get(Math.abs(windSpeed));
		
		// The base color comes from the wind speed magnitude through the interpolator, sea colors
		// unless replaced with setWindToWaterColorInterpolator.
		if (coldCover != 0) {
			waterColor = ColorUtil.applyAlphaCover(waterColor, coldCover, ICE_COLOR);
		}
		// Multiplying by the ambient light darkens the water with the scene.
		waterColor = ColorUtil.multiply(waterColor, stageModel.light.getAmbientLightColor());

		int mistColor = stageModel.air.mistColor;
		
		// A lightning flash pushes both water and mist toward white by the flash alpha.
		if (stageModel.thunder.isFlash()) {
			float ta = stageModel.thunder.findFlashCoverAlpha();
			waterColor = ColorUtil.applyAlphaCover(waterColor,  ta, ICE_COLOR);
			mistColor = ColorUtil.applyAlphaCover(mistColor,  ta, ICE_COLOR);
		}
		
		// Each edge mixes water into mist by the air alpha for its own distance; the back color
		// goes to vertices 0 and 1 and the front color to 2 and 3.
		int cf = ColorUtil.applyAlphaCover(waterColor, stageModel.air.distanceAirAlpha(myFrontDistance), mistColor);
		int cb = ColorUtil.applyAlphaCover(waterColor, stageModel.air.distanceAirAlpha(myBackDistance), mistColor);
		
		ColorRect colorSheet = myWater.getColorSheet();
		colorSheet.setVertexColor(0, cb);
		colorSheet.setVertexColor(1, cb);
		colorSheet.setVertexColor(2, cf);
		colorSheet.setVertexColor(3, cf);
	}
	
	private void updateReflectionLight(float distance, float temperature, float windSpeed) {
		float d = myReflectionDistance;
		if (Float.isNaN(d)) d = distance;
		
		float alpha;
		if (!Float.isNaN(temperature) && temperature < MAX_ICE_WATER_TEMPERATURE) {
			// Under ice the reflection alpha is 0.2 across the whole temperature range.
			alpha = NumberUtil.interpolate(temperature, MIN_ICE_WATER_TEMPERATURE, MAX_ICE_WATER_TEMPERATURE, 0.2f, 0.2f);
		}
		else {
			// On open water the reflection fades from alpha 1 at wind speed 4 to 0 at wind speed
			// 10, so rough water shows no mirror image.
			alpha = NumberUtil.interpolate(Math.abs(windSpeed), 4, 10, 1, 0);
		}
		// The projection matrix array is again borrowed as scratch before being handed to the
		// reflection.
		float[] t = Stage.getCurrent().projectionMatrix;
		stageModel.findColorTransform(t, d);
		ColorTransform.scaleAlpha(t, alpha);
		myWater.getReflection().setColorTransform(t);
	}
	
	/**
	 * Keeps moon waves matched to Sun or Moon position.
	 */
	private void updateMoonWaveSheet() {
		
		WaveSheet ws = myWater.getMoonWaveSheet();
		if (ws == null) return;
		
		boolean v = true;
		SkyModel sm = getLandscapeHost().getStageModel().getSkyModel();
		if (sm == null) return;
		// The glint follows the sun while it is above the horizon, otherwise the moon.
		if (stageModel.getAstro().sunMoonState.sunPosition.elevation > 0) {
			sm.getSunPoint(myTempPoint);
		}
		else sm.getMoonPoint(myTempPoint);
		
		YoStage stage = myLandscape.getYoStage();
		
		// The sky point and sun radius are taken into stage coordinates so the landscape can
		// report how much light shines through there; zero hides the glint.
		DisplayUtil.localToGlobalInto(stage.getClassicSky(), myTempPoint, myTempPoint);
		float sunR = DisplayUtil.getExtentX(stage, sm.getSunDiameter()/2); 
		float alpha = myLandscape.getSunShineThroughLevel(myTempPoint.x, myTempPoint.y, sunR);
		if (alpha == 0) {
			ws.setVisible(false);
			return;
		}
		// Only x is used after conversion into water coordinates, so the glint is placed
		// horizontally under the light source.
		DisplayUtil.globalToLocalInto(myWater, myTempPoint, myTempPoint);
		float x = myTempPoint.x;
		
		// A NaN temperature compares false here, so it does not hide the glint.
		if (stageModel.getWeather().temperature.getValue() <= MAX_ICE_WATER_TEMPERATURE) {
			v = false;
		}
		
		String cover = stageModel.getWeather().sky.clouds.getValue();
		// Mostly cloudy or overcast skies hide the glint.
		if (CoreUtil.equalsNullSafe(cover, "mostlyCloudy") 
				|| CoreUtil.equalsNullSafe(cover, "overcast")) {
			v = false;
		}
		
		ws.setVisible(v);
		if (v) {
			ws.setX(x);
			doUpdateMoonWaveSheet(ws);
			ColorTransform.setBlend(ws.ctVector, ICE_COLOR, 0);
			ws.ctVectorUpdated();
		}
	}

	/**
	 * Implement to update Moon waves of different types.
	 */
	protected void doUpdateMoonWaveSheet(WaveSheet ws) {
		
	}
	
	public void setShowMoonWaves(boolean value) {
		if (myShowMoonWaves != value) {
			myShowMoonWaves = value;
		}
	}

	/**
	 * Creates moon waves sheet with the parameters of the source sheet.
	 */
	public WaveSheet createMoonWaveSheetFromSource(WaveSheet srcWaveSheet) {
		BaseTexture texture = myLandscape.getYoStage().getTextures().waveTextureTask.getTexture();
		WaveSheet ws = new WaveSheet(texture);

		ws.name = "moonWaves_mc";
	
		// Copies scale, timing, perspective and density so the glint waves line up with the source
		// sheet.
		ws.setWaveIdentityScale(srcWaveSheet.getWaveIdentityScale());
		ws.periodMs = srcWaveSheet.periodMs;
		ws.waveShiftXDiameter = srcWaveSheet.waveShiftXDiameter;
		
		ws.setEyeY(srcWaveSheet.getEyeY());
		ws.setFocalLength(srcWaveSheet.getFocalLength());
		ws.setFrontZ(srcWaveSheet.getFrontZ());
		ws.setBackZ(srcWaveSheet.getBackZ());
		ws.setDensity(srcWaveSheet.getDensity());
		return ws;
	}
	
	protected float getDistanceAverage() {
		// Midpoint of the range; front 100 and back 300 give 200.
		return myFrontDistance + (myBackDistance - myFrontDistance) / 2; 
	}

	protected boolean isNoWaveTemperature() {
		float temperature = stageModel.getWeather().temperature.getValue();
		// Same ice rule as the waves: NaN is treated as open water.
		boolean res = !Float.isNaN(temperature) && temperature < MAX_ICE_WATER_TEMPERATURE;
		return res;
	}
	
	public void setWindToWaterColorInterpolator(ColorInterpolator value) {
		myWindToWaterColorInterpolator = value;
	}
	
	public void setReflectionDistance(float value) {
		myReflectionDistance = value;
	}
	
	public void setDistanceRange(float frontDistance, float backDistance) {
		myFrontDistance = frontDistance;
		myBackDistance = backDistance;
	}
	
	 protected boolean doSpecialEvent (String type) {
		boolean res = true;
		// Returns true only for the recognized "waterSwitchVisible" type, which toggles the
		// water's visibility.
		if (CoreUtil.equalsNullSafe(type, "waterSwitchVisible")) {
			myWater.setVisible(!myWater.isVisible());
		}
		else {
			res = false;
		}
		return res;
	}

	 public Water getWater() {
		return myWater;
	}
}
