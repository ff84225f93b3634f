/*
 * Turns the stage's sun and moon positions, weather and location into sky geometry and colors for
 * rendering. Screen x comes from azimuth spread across the width, and screen y from elevation
 * squeezed into the height. Sky colors come from a gradient keyed by sun elevation, covered by the
 * alpha gradient of a SkyMistCover. Setters and stage-model changes set flags on one pending
 * SkyModelDelta through requestDelta, which also schedules the deferred validate runnable.
 * validate, or apply() flushing it, sends that delta through onChange. The cached gradient is
 * dropped when astro, weather or air data change, and the sun's vertical range is recomputed when
 * the day or location changes.
 */
package yo.lib.stage.sky.model;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.Log2;
import rs.lib.color.ColorAlpha;
import rs.lib.color.ColorUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.event.ValueEvent;
import rs.lib.gradient.ColorPoint;
import rs.lib.gradient.GradientUtil;
import rs.lib.render.Point2;
import rs.lib.riseset.HorizontalCoord;
import rs.lib.riseset.SunMoonCalculator;
import rs.lib.thread.DeferredAction;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

public final class SkyModel {

	public static final float HORIZON_DISTANCE = 7000;

	public static final float TOP_DISTANCE = 2000;

	public static int TOP_OVERCAST_COLOR = 0xacc3d6;

	public static int BOTTOM_OVERCAST_COLOR = 0x9daab2;

	public static float DEFAULT_WIDTH = 1024;

	public static float DEFAULT_SUN_DIAMETER = 60;

	public static float DEFAULT_MOON_DIAMETER = 60;

	/**
	 * isSunVisible treats a sun whose screen elevation is below this many degrees as not visible.
	 */
	private static float SUN_INVISIBLE_ELEVATION = -2;

	private static float DEFAULT_VERTICAL_ANGLE = 40;

	private static ArrayList<ColorPoint> OVERCAST_GRADIENT;

	public String name;

	public Point2 screenshotMoonPoint;

	public boolean useHackScreenGap = true;

	private SkyModelDelta myDelta;

	private ColorAlpha myTempAlphaColor = new ColorAlpha();

	private float myX = 0;

	private float myY = 0;

	private float myWidth = 400;

	private float myHeight = 400;

	/**
	 * NaN means the sun's azimuth spans the full model width; any other value is the width of a
	 * centered band that the sun's x is confined to.
	 */
	private float mySunAzimuthWidth = Float.NaN;

	private float myDistance = Float.NaN;

	private float myScale = 1;

	/**
	 * Sun elevation at local noon of the current day, written by updateMaxSunElevation.
	 */
	private double myMaxSunElevation = 0;
	
	/**
	 * Screen-space top offset; it is divided by the scale before it sets the highest y that the
	 * sun and moon reach.
	 */
	private float myScreenTopY = 0;

	private SunLevelToSkyGradientInterpolator mySunLevelToSkyGradientInterpolator = new SunLevelToSkyGradientInterpolator();

	public YoStageModel stageModel;

	public MomentModel momentModel;

	/**
	 * Cached result of getGradient, with mist already applied; it is null until first computed and
	 * is reset to null by onStageModelChange.
	 */
	private ArrayList<ColorPoint> myGradient;

	public Signal onChange;

	private DeferredAction myValidateAction;
	/**
	 * Screen elevation that lands at the top of the usable height; an actual elevation of 90
	 * adapts to exactly this value. It starts at 40 and is then set from the noon sun elevation.
	 */
	private float mySunVerticalAngleRange;
	/**
	 * Moon counterpart, fixed at 20 and applied in getMoonScreenElevation.
	 */
	private float myMoonVerticalAngleRange;
	private SkyMistCover myMistCover;

	public SkyModel(YoStageModel stageModel) {
		this.stageModel = stageModel;
		this.momentModel = stageModel.momentModel;

		this.onChange = new Signal();
		// validate runs deferred, so several setter calls in a row merge into one delta and one
		// change event.
		this.myValidateAction = new DeferredAction(this.validate, "SkyModel.validate()");

		this.mySunVerticalAngleRange = DEFAULT_VERTICAL_ANGLE;
		this.myMoonVerticalAngleRange = 20;
		
		this.myMistCover = new SkyMistCover(this);
		
		// Runs before subscribing, so the sun range reflects the current day even if no stage
		// change ever arrives.
		updateMaxSunElevation();
		stageModel.onChange.add(this.onStageModelChange);
	}

	public void dispose() {
		stageModel.onChange.remove(this.onStageModelChange);
		this.myMistCover.dispose();
	}

	public float getSunScreenElevation() {
		// Raw astronomical elevation; for the sun, the screen compression is applied later, in
		// sunElevationToY.
		return (float)this.momentModel.astro.sunMoonState.sun.elevation;
	}

	public float getMoonScreenElevation() {
		// The moon is compressed here with its range of 20, so moonElevationToY receives values
		// that are already adapted.
		return (float)adaptPlanetElevationForScreen(this.momentModel.astro.sunMoonState.moon.elevation, this.myMoonVerticalAngleRange);
	}
	
	private void updateMaxSunElevation() {
		Location location = this.stageModel.getLocation();
		SunMoonCalculator smc = location.requestSunMoonStateComputer();
		Moment moment = this.momentModel.moment;
		// Takes the moment's local date at 12:00 and converts it to the moment's time zone before
		// asking the calculator, so the result is the noon sun elevation.
		Date date = moment.getLocalSnapshotTruncated();
		date.setHours(12);
		smc.setDate(DateUtils.toTimeZone(date, moment.getTimeZone()));
		LocationInfo info = location.getInfo();
		// Without location info, both the previous range and the previous max elevation stay in
		// place.
		if (info != null) {
			HorizontalCoord sunLocalCoord = smc.getSunAltAz(info.getEarthPosition());
			this.myMaxSunElevation = sunLocalCoord.elevation;
			float verticalAngle = (float)this.myMaxSunElevation;
			// Example: a noon elevation of 55 gives a range of 55, while 5 or any negative value
			// gives 10, which stays above the lower bound of 1 that setSunVerticalAngleRange
			// enforces.
			if (this.myMaxSunElevation < 10) verticalAngle = 10;
			this.setSunVerticalAngleRange(verticalAngle);
		}
	}

	/**
	 * Example with height 40: the limit is 30, elevation 20 is returned unchanged, 60 becomes 30 +
	 * 10*30/60 = 35, and 90 becomes exactly 40.
	 */
	private double adaptPlanetElevationForScreen(double elevation, float height) {
		// Values over 90 are logged and clamped, so the result can never exceed height.
		if (elevation > 90) {
			Log2.error("elevation > 90, value=" + elevation);
			elevation = 90;
		}
		// elevations above three quarters of the range are squeezed into the last quarter
		float limit = 3 * height / 4;
		if (elevation > limit) {
			elevation = limit + ((1 * height / 4) * (elevation - limit) / (90 - limit));
		}
		return elevation;
	}

	/**
	 * Fills out and returns it, or returns null without touching out when the width is NaN or the
	 * sun coordinate is missing, so callers must check for null.
	 */
	public Point2 getSunPoint(Point2 out) {
		Point2 point = null;
		if (Float.isNaN(this.myWidth)) {
			Log2.error("getSunLocation(), this.width instanceof NaN");
		} else {
			HorizontalCoord hc = this.momentModel.astro.sunMoonState.sun;
			if (hc == null) {
				Log2.error("SkyModel.get-sunPoint(), sunp missing");
			} else {
				double azimuth = hc.azimuth;
				double sunElevation = this.getSunScreenElevation();
				point = out;
				point.x = this.getSunXForAsimuth((float)azimuth);
				point.y = this.sunElevationToY(sunElevation);
		
			}
		}
		return point;
	}

	public boolean isCoveredWithClouds() {
		// Only a fully finished overcast transition, with phase exactly 1, counts as covered.
		return momentModel.weather.sky.getOvercastTransitionPhase() == 1;
	}

	public boolean isSunVisible() {
		return !this.isCoveredWithClouds() && this.getSunScreenElevation() >= SUN_INVISIBLE_ELEVATION;
	}

	public int getSunColor() {
		float phase = getSunScreenElevation();
		return SunColorInterpolator.instance.get(phase);
	}

	public float getSunDiameter() {
		float phase = getSunScreenElevation();
		// Keyed by raw sun elevation; for example, elevation 9 gives diameter 22 from
		// SunDiameterInterpolator's table.
		return SunDiameterInterpolator.instance.get(phase);
	}

	public Point2 getMoonPoint(Point2 out) {
		Point2 point;
		// A set screenshotMoonPoint overrides the astronomical position.
		if (this.screenshotMoonPoint != null) {
			out.x = this.screenshotMoonPoint.x;
			out.y = this.screenshotMoonPoint.y;
			point = out;
		} else {
			HorizontalCoord horizontalCoord = this.momentModel.astro.sunMoonState.moon;
			if (horizontalCoord == null) {
				// A missing moon coordinate returns null without logging.
				point = null;
			} else {
				double azimuth = horizontalCoord.azimuth;
				float elevation = this.getMoonScreenElevation();
				point = out;
				point.x = this.getMoonXForAsimuth(azimuth);
				point.y = this.moonElevationToY(elevation);
			}
		}
		return point;
	}

	private float getSunXForAsimuth(float azimuth) {

		float x = Float.NaN;
		if (Float.isNaN(this.myWidth)) {
			Log2.error("getSunXForAsimuth(), getWidth() is undefined");
		} else {

			if (this.momentModel.location.getInfo() == null) {
				Log2.error("getSunXForAsimuth(), Location.info missing");
			} else {
				// south of the equator the azimuth is shifted by 180 degrees
				float ratio = (this.momentModel.location.getInfo().getEarthPosition().getLatitude() > 0) ? azimuth / 360 : ((180 + azimuth) % 360) / 360;

				float sunWidth;
				float w = this.myWidth;
				sunWidth = (!Float.isNaN(this.mySunAzimuthWidth)) ? this.mySunAzimuthWidth : w;

				// Example with width 1024 and a northern azimuth of 180: ratio 0.5 gives x 512
				// both with a NaN azimuth width and with an azimuth width of 512 (0.5*512 + 256),
				// but azimuth 0 gives x 0 in the first case and x 256 in the second.
				x = ratio * sunWidth + (w - sunWidth) / 2;
			}
		}
		return x;
	}

	private float getMoonXForAsimuth(double azimuth) {
		// Uses the same mapping as the sun, including the southern 180-degree shift, but always
		// across the full width; the location info must be present here.
		boolean isNorthern = this.momentModel.location.getInfo().getEarthPosition().getLatitude() > 0;
		return (float)((isNorthern) ? this.myWidth * azimuth / 360 : (this.myWidth * ((180 + azimuth) % 360)) / 360);
	}

	public ArrayList<ColorPoint> getGradient() {
		// The cache is cleared only in onStageModelChange.
		if (this.myGradient != null) return this.myGradient;
		
		HorizontalCoord hc = this.momentModel.astro.sunMoonState.sun;
		double sunElevation = hc.elevation;

		// The interpolated list becomes the cache, and the loop below overwrites its points'
		// colors in place, so the mist blend is done once per cached gradient.
		this.myGradient = (ArrayList<ColorPoint>)this.mySunLevelToSkyGradientInterpolator.getCopy((float)sunElevation);
		
		ArrayList<ColorPoint> mistGradient = this.myMistCover.getAlphaGradient();
		if (mistGradient != null) {
			ColorAlpha temp = this.myTempAlphaColor;
			for (ColorPoint p: this.myGradient) {
				
				// Samples the mist gradient at this point's ratio and covers the sky color with
				// that color, weighted by its alpha.
				GradientUtil.getLinearAlphaColor(mistGradient, p.ratio, temp);
				p.color = ColorUtil.applyAlphaCover(p.color, temp.alpha, temp.color);
			}
		}
		
		return this.myGradient;
	}

	/**
	 * Accepts 0 to 255 and throws outside that range. At or below the first point's ratio it
	 * returns that point's color; between two points it returns a blend of the pair; past the last
	 * point's ratio it returns -1.
	 */
	public int findGradientColorForRatio(int y) {
		if (y < 0 || y > 255) throw new RuntimeException("ratio is out of range, ratio=" + y);

		ArrayList<ColorPoint> gradient = this.getGradient();
		ColorPoint first = gradient.get(0);
		ColorPoint prev = null;
		int n = gradient.size();
		for (int i = 0; i < n; i++) {
			ColorPoint gp = gradient.get(i);
			if (y <= gp.ratio) {
				if (prev == null) {
					return gp.color;
				} else {
					float delta = (y - prev.ratio) / (gp.ratio - prev.ratio);
					return ColorUtil.blend(prev.color, gp.color, delta);
				}
			}
			prev = gp;
		}

		return -1;
	}

	public void setLocation(float x, float y) {
		if (this.myX != x || this.myY != y) {
			this.myX = x;
			this.myY = y;
			requestDelta().location = true;
		}
	}

	public void setSize(float width, float height) {
		// An invalid width is only logged and is still stored, which is how getSunPoint can later
		// find a NaN width; an invalid height is logged only in debug mode.
		if (Float.isNaN(width) || width <= 0) Log2.error("SkyModel.setSize(), unexpected width=" + width);
		if ((Float.isNaN(height) || height <= 0) && Log2.debug) Log2.info("SkyModel.setSize(), unexpected height=" + height);
		if (this.myWidth != width || this.myHeight != height) {
			this.myWidth = width;
			this.myHeight = height;
			requestDelta().size = true;
			// A size change also invalidates the mist cover.
			this.myMistCover.invalidate();
		}
	}
	
	private float sunElevationToY(double elevation) {
		// The span is the height from topY down to the bottom, but never less than two sun
		// diameters (120). Example with height 400, scale 1 and screenTopY 0: topY is 30 and the
		// span is 370. Elevation 20 with range 40 gives sunY 185 and y 215, elevation 0 gives y
		// 400, elevation 90 gives y 30, and negative elevations fall below height.
		float topY = myScreenTopY/this.getScale() + DEFAULT_SUN_DIAMETER / 2;
		double sunY = Math.max(DEFAULT_SUN_DIAMETER*2, myHeight - topY)*(adaptPlanetElevationForScreen(elevation, mySunVerticalAngleRange)/mySunVerticalAngleRange);

		return myHeight - (float)sunY;
	}
	
	public float moonElevationToY(double elevation) {
		// Uses the same span as the sun, including the sun diameter; with the moon range of 20, an
		// adapted elevation of 20 maps to topY.
		float topY = myScreenTopY/this.getScale() + DEFAULT_SUN_DIAMETER / 2;
		double sunY = Math.max(DEFAULT_SUN_DIAMETER*2, myHeight - topY)*(elevation/myMoonVerticalAngleRange);

		return myHeight - (float)sunY;
	}
	
	public float getMoonDiameter() {
		double elevation = this.getMoonScreenElevation();
		return (Float) MoonDiameterInterpolator.instance.get((float)elevation);
	}

	public int createMoonDarkColor() {
		// Samples the sky color at the moon's own y.
		double y = moonElevationToY(this.getMoonScreenElevation());
		return getSkyColorForY((float)y);
	}

	public int getSkyColorForY(float y) {
		// A zero height returns a fixed value instead of dividing by zero.
		if (this.myHeight == 0) return 0xffffff;

		// Example: y 100 with height 400 gives 0.25, which scales to 63.75; a y outside the sky
		// clamps to 0 or 255.
		float ratio = y / this.myHeight;
		if (ratio < 0) ratio = 0;
		if (ratio > 1) ratio = 1;
		
		ratio *= 255;

		ColorAlpha alphaColor = GradientUtil.getLinearAlphaColor(this.getGradient(), ratio, myTempAlphaColor);
		if (alphaColor == null) {
			Log2.error("alphaColor is null");
			return 0x00ffffff;
		}
		
		return alphaColor.color;
	}

	public void setSunVerticalAngleRange(float angle) {
		// An out-of-range angle is logged and ignored, so the previous range is kept.
		if (angle < 1 || angle > 90) {
			Log2.error("SkyPart, setSunVerticalAngleRange(), the angle is invalid, angle=" + angle);
		} else {
			this.mySunVerticalAngleRange = angle;
		}
	}

	public static float getSunCoverAlpha(float phase) {
		// Clamped to [0, 1]. Phase 0 gives about 0.037 (0.045529 * e^-0.2), and phase 1 gives
		// about 1.0, so any phase above 1 returns 1.
		return Math.min(1f, Math.max(0f, 0.045529f * (float)Math.exp(3.2894*phase - 0.2)));
	}

	public static ArrayList<ColorPoint> getOvercastGradient() {
		// Lazily builds the two-point overcast gradient, with the top color at ratio 0 and the
		// bottom color at 255; every caller gets the same static list.
		initStatic();
		return OVERCAST_GRADIENT;
	}
	
	public void setScale(float value) {
		if (this.myScale != value) {
			this.myScale = value;
			// A scale change is flagged as a size change because both y conversions divide
			// screenTopY by the scale.
			requestDelta().size = true;
		}
	}
	
	public float getScale() {
		return this.myScale;
	}
	
	private static ArrayList<ColorPoint> initStatic() {

		if (OVERCAST_GRADIENT  == null){
			ArrayList<ColorPoint> list = new ArrayList<ColorPoint>();
			list.add(new ColorPoint(TOP_OVERCAST_COLOR, 0));
			list.add(new ColorPoint(BOTTOM_OVERCAST_COLOR, 255));
			OVERCAST_GRADIENT = list;
		}
		return OVERCAST_GRADIENT;
	}

	public float getX() {
		return this.myX;
	}

	public float getY() {
		return this.myY;
	}

	public float getWidth() {
		return this.myWidth;
	}

	public float getHeight() {
		return this.myHeight;
	}

	public SkyMistCover getMistCover() {
		return this.myMistCover;
	}
	
	void invalidateMist() {
		// Sets the mist flag on the pending delta and schedules validation.
		requestDelta().mist = true;
	}

	public void apply() {
		// Dispatches any pending delta now instead of waiting for the deferred run.
		this.myValidateAction.flush();
	}

	public SkyModelDelta requestDelta() {
		if (this.myDelta == null)
			this.myDelta = new SkyModelDelta();
		// Every call schedules validation, even when it reuses the existing delta, so any flag set
		// on the returned delta goes out in the next dispatch.
		this.myValidateAction.schedule();
		return this.myDelta;
	}

	private EventListener onStageModelChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			YoStageModelDelta smd = (YoStageModelDelta)((ValueEvent)e).value;
			SkyModelDelta d = requestDelta();
			// Every stage change produces a sky delta carrying the stage delta, even when no sky
			// flag is set.
			d.stageDelta = smd;

			// An astro change moves the sun, so the elevation-keyed gradient must be rebuilt.
			if (smd.all || (smd.momentModelDelta != null && smd.momentModelDelta.astro)) {
				myGradient = null;
			}
			
			// A weather or air change alters the mist, so the mist flag is set and the gradient
			// cache is cleared.
			if (smd.weather || smd.air) {
				d.mist = true;
				myGradient = null;
			}

			if (smd.all
					|| (smd.momentModelDelta != null && smd.momentModelDelta.all)
					|| smd.day
					|| (
							smd.momentModelDelta != null &&
							smd.momentModelDelta.location != null &&
							(smd.momentModelDelta.location.all || smd.momentModelDelta.location.switched)
						)) {
				// A new day or a new location changes the noon sun height, which in turn resets
				// the sun's vertical range.
				updateMaxSunElevation();				
			}
		}

	};

	private Runnable validate = new Runnable() {
		@Override
		public void run() {
			if (myDelta != null) {
				ValueEvent e = new ValueEvent("change", myDelta);
				// Cleared before dispatch, so a listener that calls requestDelta starts a fresh
				// delta that is sent in a later run.
				myDelta = null;
				onChange.dispatch(e);
			}
		}
	};

	public void setScreenTopY(float y) {
		if (this.myScreenTopY != y) {
			this.myScreenTopY = y;
			requestDelta().size = true;
		}
		
	}
	
	public void setSunAzimuthWidth(float azimuthWidth) {
		// getSunXForAsimuth reads the new width on the next getSunPoint call.
		if (this.mySunAzimuthWidth != azimuthWidth) {
			this.mySunAzimuthWidth = azimuthWidth;
		}
	}
}
