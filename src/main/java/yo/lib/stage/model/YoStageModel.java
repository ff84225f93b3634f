/*
 * Holds the shared state of one rendered stage: it wraps a MomentModel, creates the thunder, air,
 * light and sky sub-models, and turns changes into one batched change event. Moment model changes,
 * setters and sub-models mark flags on a single YoStageModelDelta obtained through requestDelta(),
 * which also schedules a DeferredAction. When that action runs, or apply() flushes it, validate()
 * hands the delta to onChange listeners and clears it. findColorTransform() reads weather,
 * thunder, air and light to build an eight-float color transform for a layer, and dispose()
 * detaches from the moment model and disposes the parts it created.
 */
package yo.lib.stage.model;

import rs.lib.Log2;
import rs.lib.color.ColorUtil;
import rs.lib.color.HslColor;
import rs.lib.color.HslConverter;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.event.ValueEvent;
import rs.lib.time.Moment;
import rs.lib.time.Ticker;
import rs.lib.sound.SoundContext;
import rs.lib.thread.DeferredAction;

import yo.lib.effects.eggHunt.EggHuntModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentAstro;
import yo.lib.model.location.moment.MomentDay;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.landscape.monitors.NewYearMonitor;
import yo.lib.stage.sky.model.SkyModel;

public class YoStageModel {
	public static float DEFAULT_VIEW_ANGLE = 180;
	public static int MOON_LIGHT_COLOR = 0xdbd8a2;
	/**
	 * Counter shared by all instances; each constructor increments it and copies it into uin, so
	 * the first model gets 1.
	 */
	private static long ourUin = 0;
	public String name;
	public long uin;
	/**
	 * Scenery clip dir, default value is 'clip'.
	 */
	public String clipDir ="clip";

	// model design
	public SoundContext soundManager;
	public Moment moment;

	/**
	 * Dispatches a ValueEvent carrying the batched YoStageModelDelta built since the previous
	 * dispatch.
	 */
	public Signal onChange;
	/**
	 * Dispatched with null whenever setPlay() actually flips the play state.
	 */
	public Signal onPlayChange;

	private boolean myIsAnimatePhotoLanscapes;

	// location based model

	/**
	 * Root model
	 */
	public MomentModel momentModel;

	public ThunderModel thunder;

	public AirModel air;

	public LightModel light;

	private ILandscapeModel myLandscapeModel;

	public NewYearMonitor newYearMonitor;

	public EggHuntModel eggHuntModel;

	/**
	 * Runs validate() later; requestDelta() schedules it and apply() flushes it.
	 */
	private DeferredAction myValidateAction;

	// visual design
	private SkyModel mySkyModel;

	public int appRole = 0;

	/**
	 * Aggregated delta, see {@link #requestDelta()}
	 */
	private YoStageModelDelta myDelta;

	private boolean myIsPlay = false;
	private float myViewDirection = DEFAULT_VIEW_ANGLE;
	/**
	 * Scratch HSL object reused by the snow branches of findColorTransform() instead of allocating
	 * one per call.
	 */
	private HslColor myTempHsl;

	private boolean myIsFun;

	public Ticker ticker;

	/**
	 * Registered on the moment model in the constructor and removed in dispose(); it unwraps the
	 * ValueEvent and forwards it.
	 */
	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent (Event e)
		{
			ValueEvent event = (ValueEvent)e;
			YoStageModel.this.onMomentModelChange(event);
		}
	};

	private Runnable validate = new Runnable() {
		@Override
		public void run ()
		{
			validate();
		}
	};

	public YoStageModel(MomentModel momentModel, SoundContext soundManager)
	{
		ourUin++;
		uin = ourUin;
		myTempHsl = new HslColor();
		myIsFun = true;
		myIsAnimatePhotoLanscapes = true;
		ticker = new Ticker();

		this.momentModel = momentModel;
		this.soundManager = soundManager;
		moment = momentModel.moment;

		onChange = new Signal();
		onPlayChange = new Signal();

		momentModel.onChange.add(onMomentModelChange);

		// Sub-models and the deferred action must exist before the seeding call below, since
		// onMomentModelChange() calls into them and requestDelta() schedules the action.
		thunder = new ThunderModel(this);
		air = new AirModel(this);
		light = new LightModel(this);
		myLandscapeModel = null;
		newYearMonitor = new NewYearMonitor(this);
		eggHuntModel = new EggHuntModel();
		myValidateAction = new DeferredAction(validate, "YoStageModel.validate()");
		// Seeds the sub-models as if the moment model had reported a full change; if the location
		// has no info yet, this does nothing.
		MomentModelDelta momentModelDelta = new MomentModelDelta();
		momentModelDelta.all = true;
		onMomentModelChange(new ValueEvent("change", momentModelDelta));


		// visual design
		mySkyModel = new SkyModel(this);
		mySkyModel.useHackScreenGap = false;
	}

	public void dispose()
	{
		newYearMonitor.dispose();
		newYearMonitor = null;

		momentModel.onChange.remove(onMomentModelChange);
		thunder.dispose();
		air.dispose();
		light.dispose();
		// A validation still pending is cancelled, so it never runs on the disposed model.
		myValidateAction.enqueue();
		myValidateAction.release();
		myValidateAction = null;

		mySkyModel.dispose();
		mySkyModel = null;

		myLandscapeModel = null;

		ticker.dispose();
		ticker = null;
	}

	/**
	 * Returns early while the location has no info, so sub-models are not touched and no delta is
	 * requested. Otherwise it refreshes the sub-models and merges the moment delta into the
	 * pending stage delta: all only ever becomes true here, while momentModelDelta, weather and
	 * day are replaced by this event's values.
	 */
	private void onMomentModelChange(ValueEvent event)
	{
		if (momentModel.location.getInfo() == null)
		{
			// nothing to do
			return;
		}
		thunder.onMomentModelChange(null);
		light.invalidateOvercastSheetLight();
		air.updateMistColor();
		light.onMomentModelChange();
		air.onMomentModelChange();

		MomentModelDelta delta = (MomentModelDelta)event.value;
		YoStageModelDelta deltaAccumulator = requestDelta();
		if (delta.all)
		{
			deltaAccumulator.all = true;
		}

		deltaAccumulator.momentModelDelta = delta;
		deltaAccumulator.weather = delta.weather;
		deltaAccumulator.day = delta.day;
	}

	void onThunderChange()
	{
		air.updateMistColor();
		light.onThunderChange();
		air.onThunderChange();
	}

	public void setLandscapeModel(ILandscapeModel value)
	{
		// Setting the same value does nothing; a new value marks the whole stage changed, which
		// also schedules validation.
		if (myLandscapeModel != value)
		{
			myLandscapeModel = value;
			requestDelta().all = true;
		}
	}

	public ILandscapeModel getLandscapeModel()
	{
		return myLandscapeModel;
	}

	/**
	 * Wind speed along the screen: a NaN speed counts as 0, and the magnitude takes its sign from
	 * computeWindSpeedSign().
	 */
	public float getWindSpeed2d()
	{
		float value = getWeather().wind.speed.getValue();
		if (Float.isNaN(value))
		{
			value = 0;
		}
		float sign = computeWindSpeedSign();
		if (Float.isNaN(sign))
		{
			Log2.error("wind sign instanceof missing");
		}
		else
		{
			value *= sign;
		}
		return value;
	}

	/**
	 * Adding 360 before the modulo keeps the angle non-negative for directions within 0..360, and
	 * subtracting 180 splits it into two halves. Example: wind 270, view 180 gives
	 * (270-180+360)%360 = 90, minus 180 is -90, so -1; wind 90, view 180 gives 270, minus 180 is
	 * 90, so +1.
	 */
	private float computeWindSpeedSign()
	{
		float windDirection = getWeather().wind.direction.getValue();
		float direction = windDirection - myViewDirection + 360;
		direction %= 360;
		direction -= 180;
		return direction >= 0 ? 1 : -1;
	}

	public void setViewDirection(float value)
	{
		if (myViewDirection != value)
		{
			myViewDirection = value;
			requestDelta().all = true;
		}
	}

	public void setFun(boolean value)
	{
		if (myIsFun != value)
		{
			myIsFun = value;
			requestDelta().all = true;
		}
	}

	public boolean haveFun()
	{
		return myIsFun;
	}

	public float getViewDirection()
	{
		return myViewDirection;
	}

	public void setAnimatePhotoLanscapes(boolean value)
	{
		if (myIsAnimatePhotoLanscapes != value)
		{
			myIsAnimatePhotoLanscapes = value;
			// Only this flag is set, not all, so listeners can react to this change alone.
			requestDelta().animatePhotoLandscapes = true;
		}
	}

	public boolean toAnimatePhotoLanscapes()
	{
		return false;
	}

	public void findColorTransform(float[] v, float viewAngle)
	{
		findColorTransform(v, viewAngle, "ground");
	}

	/**
	 * @param layerType - handled values "light", "air_snow", "snow"; anything else is treated as ground
	 */
	public void findColorTransform(float[] v, float viewAngle, String layerType)
	{
		findColorTransform(v, viewAngle, layerType, 0xffffff);
	}

	/**
	 * Builds the transform from three inputs: an ambient light color, the air cover color with its
	 * alpha for the given view angle, and the thunder flash state.
	 */
	public void findColorTransform(float[] v, float viewAngle, String layerType, int multiplyColor)
	{
		int groundLightColor = 0xffffff;
		float overcastSkyPhase = getWeather().sky.getOvercastTransitionPhase();
		boolean isFlash = thunder.isFlash();
		int airCover = air.findDistanceAirCover(viewAngle);

		int ambientLightColor;

		// During a flash, layerType and multiplyColor are ignored: ambient light stays white, and
		// the cover alpha becomes the greater of the mist alpha and the flash phase, so a flash
		// never thins the cover.
		if (isFlash)
		{
			float flashPhase = thunder.findFlashCoverAlpha();
			// Alpha byte of airCover mapped to 0..1; for example, 0x80 gives about 0.502.
			float mistAlpha = (float)((airCover >> 24) & 0xff) / 0xff;
			int skyRgb = ColorUtil.applyAlphaCover(groundLightColor, mistAlpha, airCover & 0x00ffffff);
			float mistMaxPhase = Math.max(mistAlpha, flashPhase);
			airCover = ColorUtil.withAlpha(skyRgb, mistMaxPhase);
			ambientLightColor = groundLightColor;
		}
		else
		{
			if ("light".equals(layerType))
			{
				ambientLightColor = groundLightColor;
			}
			else
			{
				// A white multiplier is the identity, so the multiply step is skipped.
				if (multiplyColor == 0xffffff)
				{
					ambientLightColor = light.getAmbientLightColor();
				}
				else
				{
					ambientLightColor = ColorUtil.multiply(multiplyColor, light.getAmbientLightColor());
				}

				// Scales the HSL lightness of the ambient light by a reflection ratio, using the
				// overcast ratio when the sky is overcast, and caps it at 1; hue and saturation
				// are kept.
				if ("air_snow".equals(layerType))
				{
					float brightness = LightModel.DEFAULT_AIR_SNOW_REFLECTION_RATIO;
					if (getWeather().sky.isOvercast())
					{
						brightness = LightModel.OVERCAST_AIR_SNOW_REFLECTION_RATIO;
					}
					myTempHsl = HslConverter.rgbToHsl(ambientLightColor, myTempHsl);
					brightness = Math.min(1, brightness * myTempHsl.getLightness());
					myTempHsl.setLightness(brightness);
					ambientLightColor = HslConverter.hslToRgb(myTempHsl);
				}
				else if ("snow".equals(layerType))
				{
					// Snow uses the same lightness scaling, then blends the scaled color with the
					// unscaled ambient light by the overcast transition phase.
					float brightness = LightModel.DEFAULT_SNOW_REFLECTION_RATIO;

					myTempHsl = HslConverter.rgbToHsl(ambientLightColor, myTempHsl);
					brightness = Math.min(1, brightness * myTempHsl.getLightness());
					myTempHsl.setLightness(brightness);
					int rgb1 = HslConverter.hslToRgb(myTempHsl);
					int rgb2 = ambientLightColor;
					rgb2 = ColorUtil.blend(rgb1, rgb2, overcastSkyPhase);
					ambientLightColor = rgb2;
				}
			}
		}
		fillVectorWithLightAndCover(v, ambientLightColor, airCover);
	}

	private static void fillVectorWithLightAndCover(float[] v, int ambientLightColor, int airCover)
	{
		fillVectorWithLightAndCover(v, ambientLightColor, airCover, 1);
	}

	/**
	 * Packs the result into v, which needs at least 8 slots: v[0..2] are ambient channels scaled
	 * by the uncovered part, v[3] is the alpha, v[4..6] are cover channels scaled by the cover
	 * alpha, and v[7] is 0. Example with alpha 1: ambient 0xffffff and a cover alpha byte of 0x80
	 * give coverAlpha 0.5, so v[0] = 255*0.5/256 ≈ 0.498; a cover red of 0xff gives v[4] =
	 * 255*0.5/255 = 0.5.
	 */
	private static void fillVectorWithLightAndCover(float[] v, int ambientLightColor, int airCover, float colorTransformAlpha)
	{
		float coverAlpha = (float)((airCover >> 24) & 0xff) / 0x100;
		float light_part = 1 - coverAlpha * colorTransformAlpha;
		light_part *= colorTransformAlpha;
		light_part /= 0x100;
		int red = (ambientLightColor >> 16) & 0xff;
		int green = (ambientLightColor >> 8) & 0xff;
		int blue = (ambientLightColor >> 0) & 0xff;

		v[0] = red * light_part;
		v[1] = green * light_part;
		v[2] = blue * light_part;
		v[3] = colorTransformAlpha;

		float cover_part = coverAlpha * colorTransformAlpha;
		cover_part /= 0xff;
		red = (airCover >> 16) & 0xff;
		green = (airCover >> 8) & 0xff;
		blue = (airCover >> 0) & 0xff;

		v[4] = red * cover_part;
		v[5] = green * cover_part;
		v[6] = blue * cover_part;
		v[7] = 0;
	}

	/**
	 * Applies the moment model first, so any delta requested while it applies goes into this
	 * flush; flush() then runs a pending validate().
	 */
	public void apply()
	{
		momentModel.apply();
		myValidateAction.flush();
	}

	/**
	 * Request access to aggregated delta.
	 * @return aggregated delta
	 */
	public YoStageModelDelta requestDelta()
	{
		// Created lazily, so every change until the next validate() accumulates into one delta;
		// each call schedules validation again.
		if (myDelta == null)
		{
			myDelta = new YoStageModelDelta();
		}
		myValidateAction.schedule();
		return myDelta;
	}

	public void setPlay(boolean value)
	{
		// Listeners hear the play change before the ticker and thunder are switched.
		if (myIsPlay != value)
		{
			myIsPlay = value;
			onPlayChange.dispatch(null);
			ticker.setRunning(value);
			thunder.setPlay(value);
		}
	}

	public boolean isPlay()
	{
		return myIsPlay;
	}

	/**
	 * Finally validate. Called by {@link DeferredAction}.
	 */
	private void validate()
	{
		if (myDelta == null)
		{
			Log2.error("YoStageModel.validate(), myDelta instanceof null");
			return;
		}
		// The delta is detached before dispatching, so a change requested by a listener starts a
		// new delta and a new scheduled validation.
		YoStageModelDelta delta = myDelta;
		delta.model = this;
		myDelta = null;
		ValueEvent event = new ValueEvent("change", delta);
		onChange.dispatch(event);
	}

	public Location getLocation()
	{
		return momentModel.location;
	}

	public Weather getWeather()
	{
		return momentModel.weather;
	}

	public MomentDay getDay()
	{
		return momentModel.day;
	}

	public MomentAstro getAstro()
	{
		return momentModel.astro;
	}

	public SkyModel getSkyModel()
	{
		return mySkyModel;
	}

	@Override
	public String toString()
	{
		return super.toString() + ", name=" + name;
	}
}
