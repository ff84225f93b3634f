/*
 * Hosts the cumulus cloud field and drives it from the stage model: weather cloud modes become
 * density and height ratio, wind becomes speed, light and mist become a colour blend, and the
 * ticker advances it each frame. The constructor creates the AmelieController, but the field
 * itself exists only after init, which also subscribes to the ticker; doDispose disposes the
 * controller and unsubscribes. Sky changes and becoming visible re-apply the cloud modes, and
 * validation pushes geometry, speed, colour and play state.
 */
package yo.lib.stage.sky.clouds;

import java.util.HashMap;

import rs.lib.Log2;
import rs.lib.FloatRange;
import rs.lib.color.ColorAlpha;
import rs.lib.color.ColorTransform;
import rs.lib.color.ColorUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.util.CoreUtil;

import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherSky;
import yo.lib.stage.sky.Sky;
import yo.lib.stage.sky.SkyPartBox;
import yo.lib.stage.sky.clouds.classicCloudField.ClassicCloudField;
import yo.lib.stage.sky.model.SkyModelDelta;

public class CumulusCloudsBox extends SkyPartBox {
	private ClassicCloudField myField;
	public String textureNamePrefix;
	public int textureCount;
	private HashMap<String, CumulusCloudTemplate> myTemplateMap;
	private EventListener tick = new EventListener() {
		public void onEvent (Event tickEvent) {
			// The field advances by the ticker's delta for the current frame.
			float dt = mySky.getModel().stageModel.ticker.delta;
			myField.tick(dt);
		}
	};
	public float debugAcceleration = 1;
	private ColorAlpha myTempAlphaColor = new ColorAlpha();
	private AmelieController myAmelieController;
	
	public CumulusCloudsBox (Sky sky) {
		super(sky);
		myAmelieController = new AmelieController(this);
	}

	public void init () {

		textureNamePrefix = "cloud";
		textureCount = 5;
		// The field draws from five textures named with the "cloud" prefix in the sky atlas, which
		// must already be loaded.
		myField = new ClassicCloudField(mySky.getYoStage().getTextures().skyAtlasTask.getAtlas(), textureNamePrefix, textureCount);

		myField.coupleScaleAndZ(1, 5000);

		FloatRange zr = new FloatRange(2000, 3500);
		// Clouds are placed between z 2000 and 3500.
		myField.setZRange(zr);

		addChild(myField);

		mySky.getModel().stageModel.ticker.tickDispatcher.add(tick);
	}

	@Override
	protected void doDispose () {
		myAmelieController.dispose();
		myAmelieController = null;
		mySky.getModel().stageModel.ticker.tickDispatcher.remove(tick);
	}

	/**
	 * Overrides to reflect sky model changes
	 */
	@Override
	protected void setContentVisible (boolean value) {
		if (myIsContentVisible == value) return;
		super.setContentVisible(value);
		// Only becoming visible re-applies the model; hiding skips it.
		if (!value) return;
		reflectSkyModel();
	}

	/**
	 * Overrides to reflect sky model changes
	 */
	@Override
	protected void doSkyChange (ValueEvent event) {
		SkyModelDelta delta = (SkyModelDelta)event.value;
		// Sky changes that carry no stage delta are ignored.
		if (delta.stageDelta == null) return;
		reflectSkyModel();

		// Weather or full changes always revalidate; light-only changes revalidate only while the
		// field is visible, since they only affect colour.
		if (delta.stageDelta.all || delta.stageDelta.weather) {
			invalidate();
		} else if (delta.stageDelta.light && myField.isVisible()) {
			// change color
			invalidate();
		}
	}

	private void reflectSkyModel () {
		Weather s = getStageModel().momentModel.weather;
		WeatherSky ss = s.sky;
		String clouds = ss.clouds.getValue();
		String cloudsNext = ss.cloudsNext.getValue();

		float heightRatio = 0;
		float density = 0;
		// Null, "clear" and "overcast" leave height and density at 0; any mode other than fair,
		// partlyCloudy or mostlyCloudy makes getTemplate throw.
		boolean apply = clouds != null && !CoreUtil.equalsNullSafe(clouds, "clear") && !CoreUtil.equalsNullSafe(clouds, "overcast");
		if (apply) {
			// apply values
			CumulusCloudTemplate template = getTemplate(clouds);
			density = template.density;
			heightRatio = template.heightRatio;
		}
		myField.setHeightRatio(heightRatio);
		myField.setDensity(density);
		heightRatio = 0;
		density = 0;
		apply = cloudsNext != null && !CoreUtil.equalsNullSafe(cloudsNext, "clear") && !CoreUtil.equalsNullSafe(cloudsNext, "overcast");
		if (apply) {
			// apply values
			CumulusCloudTemplate template = getTemplate(cloudsNext);
			density = template.density;
			heightRatio = template.heightRatio;
		}
		myField.setNextHeightRatio(heightRatio);
		myField.setNextDensity(density);
		// For example "fair" moving to "partlyCloudy" sets current 0.4/0.2, next 0.9/0.3 and the
		// sky's transition phase; equal modes force phase 0.
		float transitionPhase = 0;
		if (!CoreUtil.equalsNullSafe(clouds, cloudsNext)) {
			transitionPhase = ss.getCloudsTransitionPhase();
		}
		myField.setTransitionPhase(transitionPhase);
		myField.apply();
	}

	@Override
	protected void doContentPlay (boolean value) {
		updatePlay();
	}

	@Override
	protected void doValidate () {
		Weather weather = this.getStageModel().momentModel.weather;

		myField.setX(getX());
		myField.setY(0);
		myField.setSize(myWidth, myHeight);

		float windSpeed = getStageModel().getWindSpeed2d();

		// For example wind 3, acceleration 1 and time scale 1 give speed 6.
		float speed = 2*windSpeed*debugAcceleration/Log2.timeScale;
		myField.setSpeed(speed);

		updateLight();
		updatePlay();
	}

	private void updateLight () {
		int color = getStageModel().light.getCloudsLightColor();
		float y = myHeight/2f;
		// Mist is sampled at half the box height; with no mist or zero alpha the fog colour stays
		// 0.
		ColorAlpha mistColor = getSkyModel().getMistCover().getAlphaColorForY(y, myTempAlphaColor);
		int fogColor = 0;
		if (mistColor != null && mistColor.alpha != 0) {
			fogColor = ColorUtil.withAlpha(mistColor.color, mistColor.alpha);
		}
		ColorTransform.setBlend(myField.getColorTransformVector(), color, fogColor);
		myField.invalidateColorTransform();
	}

	private void updatePlay () {
		boolean v = this.myIsContentPlay;
		myField.setPlay(v);
		// The controller is null after dispose, so play updates then reach only the field.
		if (myAmelieController != null) {
			myAmelieController.setPlay(v);
		}
	}

	//region Amelie

	/** Returns cloud field */
	public ClassicCloudField getField () {
		return myField;
	}

	public AmelieController getAmelieController  () {
		return myAmelieController;
	}

	//endregion

	private CumulusCloudTemplate getTemplate (String clouds) {
		// The template map is built on first lookup and reused afterwards.
		if (myTemplateMap == null) {
			myTemplateMap = new HashMap<String, CumulusCloudTemplate>();
			myTemplateMap.put("fair", new CumulusCloudTemplate(0.4f, 0.2f));
			myTemplateMap.put("partlyCloudy", new CumulusCloudTemplate(0.9f, 0.3f));
			myTemplateMap.put("mostlyCloudy", new CumulusCloudTemplate(0.95f, 0.7f));
		}
		CumulusCloudTemplate template = myTemplateMap.get(clouds);
		if (template == null) {
			throw new RuntimeException("clouds template not found, cloudsMode=\"" + clouds + "\"");
		}
		return template;
	}
}
