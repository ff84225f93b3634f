/*
 * Fits a land part and a sky part to the viewport, keeps a clamped horizontal scroll range, and
 * turns scroll and device tilt into per-depth parallax offsets for a tree of landscape parts. The
 * constructor makes the root part and a content watcher task. init stores the stage and info,
 * builds the horse and cow atlas tasks, initialises the root part and then runs the doInit hook.
 * attach subscribes to stage model, info and options changes, and detach removes them. doLayout
 * computes scale, position and scroll limits, then reflectParallax pushes offsets down the part
 * tree, which reads them back through projectShiftAtDistance.
 */
package yo.lib.stage.landscape;

import java.util.ArrayList;

import rs.lib.Constants2;
import rs.lib.LevelRange;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.event.ValueEvent;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Point2;
import rs.lib.render.SpriteSheet;
import rs.lib.render.TextureRegion;
import rs.lib.render.Vec2;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.ui3.DisplayUtil;
import rs.lib.ui3.MovieClipVectorSource;
import rs.lib.ui3.ValidatedContainer;
import rs.lib.util.CoreUtil;
import rs.lib.util.StringUtil;
import rs.lib.atlas.TextureAtlas;
import rs.lib.atlas.TextureAtlasLoadTask;

import yo.lib.animals.horse.Horse;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.parts.HouseSmokePart;
import yo.lib.stage.landscape.photo.PhotoLand;
import yo.lib.stage.landscape.photo.PhotoLandscape;
import yo.lib.stage.model.ILandscapeModel;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.sky.SkyPart;
import yo.lib.stage.sky.model.SkyModel;

public class Landscape extends ValidatedContainer implements ILandscapeModel {
	/**
	 * Default for myVectorScale (4/3), also used to turn the manifest's portrait x-range into
	 * pixels.
	 */
	public static final float DEFAULT_FLASH_SCALE = 1.3333334F;
	/**
	 * When set, addHouseSmokePart adds no smoke part at all.
	 */
	public static boolean DISABLE_SMOKE;
	public String dir;
	public LandscapeInfo info;
	/**
	 * Indexed by source type: 0 is the horse atlas and 1 is the cow atlas; myHorseSources uses the
	 * same indexes.
	 */
	private TextureAtlasLoadTask[] myHorseAtlasTasks;
	private MovieClipVectorSource[] myHorseSources;
	protected ILandscapeHost myHost;
	/**
	 * Stays null until the first setParallaxRotation call; while null, projectShiftAtDistance
	 * applies no tilt offset.
	 */
	private Point2 myLandParallaxVector;
	protected LandPart myLandPart;
	protected SkyPart mySkyPart;
	protected YoStage myYoStage;
	public String textureDpiDir;
	/**
	 * Runs the subclass hook before the root part; any exception is logged and swallowed, so if
	 * the hook throws, the root part misses that delta.
	 */
	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta) ((ValueEvent) event).value;
			try {
				Landscape.this.doStageModelChange(delta);
				Landscape.this.myRootPart.stageModelChange(delta);
			} catch (Exception e) {
				Log2.severe("Landscape.onStageModelChange(), landscape=" + Landscape.this + ", errorId=" + e.getMessage()
						+ "\nstack trace...\n" + CoreUtil.stackTraceToString(e));
			}
		}
	};
	/**
	 * After the subclass reacts, invalidate queues a new layout, since info can change sizes.
	 */
	private EventListener onInfoChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			LandscapeInfoDelta delta = (LandscapeInfoDelta) ((ValueEvent) event).value;
			Landscape.this.doInfoChange(delta);
			Landscape.this.invalidate();
		}
	};

	private EventListener onOptionsChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Landscape.this.doOptionsChange();
		}
	};
	public Signal onInit = new Signal();
	public Signal onContentLoadTaskStart = new Signal();
	public Signal onHostEvent = new Signal();
	public Signal onSeasonLoadFinish = new Signal();
	public Signal onParallaxChange = new Signal();
	public SkyLine skyLine = null;
	public float pixelsPerMeter = 1.0F;

	/**
	 * Multiplies vector-unit values such as the parallax radius and the manifest horizon level
	 * into land-part units.
	 */
	private float myVectorScale = DEFAULT_FLASH_SCALE;

	private boolean myIsInitialised = false;
	private boolean myOwnParallaxAnimation = false;
	private float myParallaxFocalLength = 1.0F;
	private float myParallaxDistanceToLand = 500.0F;
	private Point2 myParallaxProjectResult = new Point2();
	/**
	 * Largest tilt offset in vector units; doLayout reserves this margin on each side so a tilted
	 * land still covers the view.
	 */
	private Point2 myLandParallaxRadiusVector = new Point2(40.0F, 10.0F);
	/**
	 * Half of the scroll span set aside for scroll-driven parallax; myLandParallaxScroll runs from
	 * plus to minus this value.
	 */
	private float myLandParallaxScrollRadius = 0.0F;
	private float myLandParallaxScroll = 0.0F;
	/**
	 * Share of the spare scroll width turned into parallax; 0.1 keeps 10% for parallax and leaves
	 * the rest for real scrolling.
	 */
	private float myParallaxPercentOfScroll = 0.1F;
	/**
	 * Scroll x is never positive: it is clamped between myXScrollStart and myXScrollStart -
	 * myXScrollDistance.
	 */
	private float myScrollX = 0.0F;
	private float myXScrollStart = 0.0F;
	private float myXScrollDistance = 0.0F;

	private boolean myWantSky = true;
	/**
	 * Number of season loads still running; notifyOnSeasonLoadStart raises it and
	 * notifyOnSeasonLoadFinish lowers it.
	 */
	private int mySeasonLoadRequestCounter = 0;
	private String myClimateId = null;

	protected Point2 myTempPoint = new Point2();

	protected int myViewportWidth;

	protected int myViewportHeight;

	protected LandscapeRootPart myRootPart;

	/**
	 * Watcher that collects content load tasks; once it holds an error, doLayout stops using the
	 * manifest's undisclosed size.
	 */
	private CompositeTask myContentTask;

	/**
	 * The 200x200 viewport is a placeholder until setViewport supplies real sizes.
	 */
	public Landscape() {
		this.myIsPlay = false;
		this.myViewportWidth = 200;
		this.myViewportHeight = 200;

		this.myRootPart = new LandscapeRootPart(this);
		this.myContentTask = new CompositeTask();
		this.myContentTask.setName("Landscape content watcher");
		this.myContentTask.setWatcher(true);
	}

	/**
	 * Must run before attach or layout, because getStageModel and doLayout dereference myYoStage.
	 * The horse tasks are built before the root part initialises, so the arrays exist before any
	 * part asks for a horse source.
	 */
	public final void init(YoStage stage, LandscapeInfo info) {
		this.myIsInitialised = true;
		this.myYoStage = stage;
		this.info = info;
		this.dir = info.getLocalPath();

		initHorseTasks(stage);
		this.myRootPart.init();
		doInit();
		this.onInit.dispatch(null);
	}

	/**
	 * Tasks are only created here; they are started on demand by requestHorseSource. Dpi ids 2, 3
	 * and 4 select prefix index 3, and all other ids leave it at -1.
	 */
	private void initHorseTasks(YoStage stage) {
		int variant = -1;
		if ((Constants2.dpiId == 4) || (Constants2.dpiId == 3) || (Constants2.dpiId == 2)) {
			variant = 3;
		}

		this.myHorseAtlasTasks = new TextureAtlasLoadTask[2];
		this.myHorseSources = new MovieClipVectorSource[2];

		TextureAtlasLoadTask task = new TextureAtlasLoadTask(stage.getRenderer(), "horse");
		task.pathPrefixIndex = variant;
		task.filterMode = 1;
		this.myHorseAtlasTasks[0] = task;

		task = new TextureAtlasLoadTask(stage.getRenderer(), "cow");
		task.pathPrefixIndex = variant;
		task.filterMode = 1;
		this.myHorseAtlasTasks[1] = task;
	}

	protected void doInit() {
	}

	@Override
	protected void doDispose() {
		// The arrays are nulled after disposal, so a late atlas callback finds myHorseSources null
		// and reports null instead of building a source.
		if (this.myHorseAtlasTasks != null) {
			TextureAtlas atlas = this.myHorseAtlasTasks[0].getAtlas();
			if (atlas != null) {
				atlas.dispose();
			}
			atlas = this.myHorseAtlasTasks[1].getAtlas();
			if (atlas != null) {
				atlas.dispose();
			}
			this.myHorseAtlasTasks = null;
		}

		if (this.myHorseSources != null) {
			MovieClipVectorSource src = this.myHorseSources[0];
			if (src != null) {
				src.dispose2();
			}
			src = this.myHorseSources[1];
			if (src != null) {
				src.dispose2();
			}
			this.myHorseSources = null;
		}

		this.myYoStage = null;
		super.doDispose();
	}

	/**
	 * The subclass contributes its subtasks first and the root part second, all in one composite
	 * task.
	 */
	public final Task2 createPreloadTask(YoStage stage) {
		CompositeTask task = new CompositeTask();
		task.setName("Landscape preload, landscape=" + this);
		doContributePreloadTask(task, stage);
		this.myRootPart.contributePreloadTask(task, stage);
		return task;
	}

	@Override
	protected void doContentPlay(boolean isPlay) {
		this.myRootPart.setPlay(isPlay);
	}

	public final void attach(ILandscapeHost host) {
		attach(host, null);
	}

	/**
	 * The host is stored and layout invalidated before doAttach. Info listeners are added only
	 * when info is passed; the stage model listener is always added.
	 */
	public final void attach(ILandscapeHost host, LandscapeInfo info) {
		this.myHost = host;
		invalidate();
		doAttach();
		if (info != null) {
			this.info = info;
			info.onChange.add(this.onInfoChange);
			info.getOptions().onChange.add(this.onOptionsChange);
		}

		getStageModel().onChange.add(this.onStageModelChange);
	}

	/**
	 * Listeners are removed first, so no change event reaches a root part that is detaching.
	 */
	public final void detach() {
		getStageModel().onChange.remove(this.onStageModelChange);

		if (this.info != null) {
			this.info.onChange.remove(this.onInfoChange);
			this.info.getOptions().onChange.remove(this.onOptionsChange);
		}

		this.myRootPart.detach();
		this.myHost = null;
		doDetach();
	}

	@Override
	protected void doBeforeChildrenDispose() {
		this.myRootPart.dispose();
	}

	protected void doContributePreloadTask(CompositeTask task, YoStage stage) {
	}

	protected void doAttach() {
	}

	protected void doDetach() {
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
	}

	/**
	 * Only a real change of size invalidates layout; repeated calls with the same size do nothing.
	 */
	public final void setViewport(int w, int h) {
		if ((this.myViewportWidth != w) || (this.myViewportHeight != h)) {
			if ((Float.isNaN(w)) || (Float.isNaN(h))) {
				Log2.warning("Landscape.setViewWidth(), unexpected input, viewportWidth=" + w + ", viewportHeight=" + h);
				return;
			}

			this.myViewportWidth = w;
			this.myViewportHeight = h;
			invalidate();
		}
	}

	public float getViewportWidth() {
		return this.myViewportWidth;
	}

	public float getViewportHeight() {
		return this.myViewportHeight;
	}

	@Override
	protected void doLayout() {
		if (!isContentVisible()) {
			return;
		}
		if (getHost() == null) {
			return;
		}

		float flashScale = this.myVectorScale;

		LandscapeInfo localInfo = this.info;
		int landWidth = this.myLandPart.getWidth();

		int landHeight = this.myLandPart.getHeight();
		int horizontLevel = this.myLandPart.getSkyHorizonLevel();
		LevelRange skyRange = this.myLandPart.getSkyLevelRange();

		// A square viewport counts as landscape.
		boolean isPortrait = this.myViewportWidth < this.myViewportHeight;

		SkyModel skyModel = getHost().getStageModel().getSkyModel();
		LandscapeManifest.OrientationInfo oi;
		if (isPortrait) {
			oi = localInfo.getManifest().getPortraitInfo();
		}
		else {
			oi = localInfo.getManifest().getLandscapeInfo();
		}

		float maxSide = Math.max(this.myViewportWidth, this.myViewportHeight);
		float minSide = Math.min(this.myViewportWidth, this.myViewportHeight);
		float scale;
		int targetW;
		int targetH;
		int targetY;
		// Sky mode fits the land's width to the viewport's longer side. Example: land 1000 wide,
		// radius x 40, vector scale 4/3 gives a margin of 106.7 per side, leaving 786.7; at
		// maxSide 1280 the scale is about 1.63.
		if (wantSky()) {
			if ((!isPortrait) && (this.myYoStage.isParallaxEnabled())) {
				scale = maxSide / (landWidth - this.myLandParallaxRadiusVector.x * getVectorScale() * 2.0F);
			}
			else {
				scale = maxSide / landWidth;
			}

			// A portrait x-range overrides width fitting. Example: range 0..300 and viewport width
			// 720 give 720 / (300 * 4/3) = 1.8.
			if (isPortrait) {
				LevelRange xRange = this.info.getManifest().getPortraitXRange();
				if (xRange != null) {

					scale = this.myViewportWidth / ((xRange.getMax() - xRange.getMin()) * DEFAULT_FLASH_SCALE);
				}
			}

			// Fits the undisclosed box into the viewport above the HUD, using the smaller factor.
			// Example: 1080x1920 with disclosure 400 gives h = 1520; box 600x900 gives kx = 1.35
			// and ky = 1.27, so the scale is 1.27, raised to minScale if the land would no longer
			// span the width.
			if ((oi != null) && (oi.getUndisclosedSize() != null) && (this.myContentTask.getError() == null)) {
				Vec2 undisclosedSize = oi.getUndisclosedSize();
				int h = this.myViewportHeight - this.myYoStage.getHudDisclosureY();
				float kx = this.myViewportWidth / (undisclosedSize.x * flashScale);
				float ky = h / (undisclosedSize.y * flashScale);

				scale = kx > ky ? ky : kx;

				float minScale = this.myViewportWidth / (landWidth - this.myLandParallaxRadiusVector.x
						* getVectorScale() * 2.0F);
				if (scale < minScale) {
					scale = minScale;
				}
			}

			// The land starts bottom-aligned to the viewport.
			targetW = (int) (landWidth * scale);
			targetH = (int) (landHeight * scale);
			targetY = this.myViewportHeight - targetH;
			int offsetY = 0;
			// For installed photo content, the land is pushed down by the scaled distance from the
			// manifest pivot to the land's bottom edge.
			if ((oi != null) && ((this.myLandPart instanceof PhotoLand))
					&& (((PhotoLand) this.myLandPart).isContentInstalled()) && (this.myContentTask.getError() == null)) {
				offsetY = (int) ((landHeight - oi.getPivot().y * flashScale) * scale);
				targetY += offsetY;
			}

			// Vertical tilt margin in screen pixels; non-photo landscapes move down by it so
			// upward tilt shows no gap.
			float vecParOffsetY = this.myLandParallaxRadiusVector.y * flashScale * scale;
			if ((!(this instanceof PhotoLandscape)) && (this.myYoStage.isParallaxEnabled())) {
				targetY = (int) (targetY + vecParOffsetY);
			}

			// With a horizon, its screen y is clamped into the manifest's sky level range, and the
			// full height grows or shrinks by the same difference.
			int targetHorizontY = this.myViewportHeight;
			if (horizontLevel != -1) {
				horizontLevel = (int) (horizontLevel * scale);
				targetHorizontY = offsetY + this.myViewportHeight - targetH + horizontLevel;
				if (skyRange != null) {
					int minY = (int) (horizontLevel + skyRange.getMin() * scale);
					int maxY = (int) (horizontLevel + skyRange.getMax() * scale);
					if (targetHorizontY < minY) {
						targetHorizontY = minY;
					}
					if (targetHorizontY > maxY) {
						targetHorizontY = maxY;
					}
				}
				targetH = targetH - horizontLevel + targetHorizontY;
			}

			// Sky height is bounded by the horizon line
			int skyHeight = horizontLevel + targetY;
			if (targetHorizontY <= skyHeight) {
				skyHeight = targetHorizontY;
			}

			float skyPartY = 0.0F;
			// With parallax, the sky is extended by the tilt margin; photo landscapes also move
			// the sky up by that margin.
			if (this.myYoStage.isParallaxEnabled()) {
				if (this instanceof PhotoLandscape) {
					skyPartY = 0.0F - vecParOffsetY;
				}
				skyHeight = (int) (skyHeight + vecParOffsetY);
			}

			if (this.mySkyPart != null) {
				this.mySkyPart.setY(skyPartY);
			}
			if (skyHeight < 0) {
				skyHeight = 0;
			}

			// Sky sizes are given in sky units (pixels divided by the sky scale). Picture
			// manifests take the scale from dpi instead: 320 dpi gives 2 * 0.6 = 1.2.
			if (skyModel != null) {
				float skyPartScale = targetW / SkyModel.DEFAULT_WIDTH;

				if (CoreUtil.equalsNullSafe(localInfo.getManifest().getType(), "picture")) {

					skyPartScale = Constants2.dpi / 160.0F * 0.6F;
				}

				float w = targetW / skyPartScale;
				float h = skyHeight / skyPartScale;
				skyModel.setScale(skyPartScale);
				skyModel.setSize(w, h);
				skyModel.setLocation(0.0F, skyPartY);
				skyModel.setSunAzimuthWidth(minSide / skyPartScale);
			}
		}
		else {

			scale = this.myViewportWidth;
			float h = this.myViewportHeight;
			if (this.myYoStage.isParallaxEnabled()) {
				h += 1.0F * (this.myLandParallaxRadiusVector.y * flashScale) * 2.0F;
				if (!isPortrait) {
					scale += this.myLandParallaxRadiusVector.x * flashScale * 2.0F;
				}
			}

			float kx = scale / landWidth;
			float ky = h / landHeight;

			scale = Math.max(kx, ky);
			targetW = (int) (landWidth * scale);
			targetH = (int) (landHeight * scale);
			targetY = 0;
			if (this.myYoStage.isParallaxEnabled()) {
				targetY = (int) (0 + this.myLandParallaxRadiusVector.y * flashScale * scale);
			}
		}

		// Only a real size change updates the size and later fires the resize event.
		boolean changed;
		if ((this.myWidth == targetW) && (this.myHeight == targetH)) {
			changed = false;
		}
		else {
			changed = true;
		}
		if (changed) {
			this.myWidth = targetW;
			this.myHeight = targetH;
		}

		// Example: scaled land 1200, viewport 800, no tilt margin gives a spare width of 400; 10%
		// of it gives a radius of 20, leaving distance 360 and start -20.
		float vectorOffsetX = 0.0F;
		if (this.myYoStage.isParallaxEnabled()) {
			vectorOffsetX = this.myLandParallaxRadiusVector.x * flashScale * scale;
		}
		this.myXScrollDistance = (landWidth * scale - this.myViewportWidth - 2.0F * vectorOffsetX);
		this.myLandParallaxScrollRadius = (this.myXScrollDistance * this.myParallaxPercentOfScroll / 2.0F);
		this.myXScrollDistance -= this.myLandParallaxScrollRadius * 2.0F;
		if (this.myXScrollDistance < 0.0F) {
			this.myXScrollDistance = 0.0F;
		}
		this.myXScrollStart = (-(vectorOffsetX + this.myLandParallaxScrollRadius));

		// A land wider than the view starts centred: -20 - 180 = -200 in the example above.
		this.myScrollX = 0.0F;
		if (targetW > this.myViewportWidth) {
			this.myScrollX = (this.myXScrollStart - this.myXScrollDistance / 2.0F);
		}
		// For installed photo content, the view is moved so the manifest pivot is centred, then
		// clamped to the scroll range.
		if ((oi != null) && ((this.myLandPart instanceof PhotoLand))
				&& (((PhotoLand) this.myLandPart).isContentInstalled())) {
			this.myScrollX += (landWidth / 2 - oi.getPivot().x * flashScale) * scale;
			float minScrollX = this.myXScrollStart - this.myXScrollDistance;
			if (this.myScrollX > this.myXScrollStart) {
				this.myScrollX = this.myXScrollStart;
			}
			else if (this.myScrollX < minScrollX) {
				this.myScrollX = minScrollX;
			}
		}

		this.myLandPart.setX(0);
		this.myLandPart.setY(targetY);
		this.myLandPart.setScale(scale);
		this.myLandPart.setFullHeight(targetH);

		// The root part is attached on the first layout, and laid out only once it has started.
		if (!this.myRootPart.isAttached()) {
			this.myRootPart.attach();
		}
		if (this.myRootPart.isStarted()) {
			this.myRootPart.layout();
		}

		if (changed) {
			Event e = new Event("resize");
			this.onResize.dispatch(e);
		}

		// Zero parallax matches the centred scroll position, where setScroll's ratio also gives
		// zero.
		this.myLandParallaxScroll = 0.0F;
		reflectParallax();
	}

	/**
	 * Vertical movement is ignored; setScroll clamps the result.
	 */
	public void onScroll(float dx, float dy) {
		setScroll(this.myScrollX + dx, 0.0F);
	}

	/**
	 * r = 0 gives the start of the range and r = 1 its far end; the value is cut to an int.
	 */
	public void setScrollXRatio(float r) {
		setScroll((int) (this.myXScrollStart - this.myXScrollDistance * r), 0.0F);
	}

	/**
	 * Clamps x, then maps the position linearly to parallax. Example: with radius 20, the start
	 * gives +20, the middle gives 0 and the far end gives -20. A zero scroll distance leaves the
	 * parallax at zero.
	 */
	private void setScroll(float x, float y) {
		float minScrollX = this.myXScrollStart - this.myXScrollDistance;
		if (x > this.myXScrollStart) {
			x = this.myXScrollStart;
		}
		else if (x < minScrollX) {
			x = minScrollX;
		}

		this.myScrollX = x;

		this.myLandParallaxScroll = 0.0F;
		if (this.myXScrollDistance != 0.0F) {
			float startRatio = (this.myScrollX - this.myXScrollStart) / this.myXScrollDistance + 0.5F;
			this.myLandParallaxScroll = (startRatio * 2.0F * this.myLandParallaxScrollRadius);
		}
		reflectParallax();
	}

	public float getScrollX() {
		return this.myScrollX;
	}

	protected void doInfoChange(LandscapeInfoDelta delta) {
	}

	protected void doOptionsChange() {
	}

	public void setWantSky(boolean wantSky) {
		if (this.myWantSky != wantSky) {
			this.myWantSky = wantSky;
			invalidate();
		}
	}

	@Override
	public boolean wantSky() {
		return this.myWantSky;
	}

	@Override
	public boolean wantSkyMist() {
		return true;
	}

	@Override
	public boolean wantMist() {
		return false;
	}

	@Override
	public float getSunShineThroughLevel(float x, float y, float radius) {
		return doGetSunShineThroughLevel(x, y, radius);
	}

	/**
	 * Without a horizon it returns 1. Otherwise it samples the centre and 8 points on the circle;
	 * each sample above the horizon adds 1 minus its land alpha, and samples below it add nothing.
	 * The sum is scaled by 4/9 and capped: one open sample gives 0.44, three or more give 1.
	 */
	protected float doGetSunShineThroughLevel(float x, float y, float radius) {
		float result = 0.0F;

		int horizontLevelUnscaled = this.info.getManifest().getHorizonLevel();
		if (horizontLevelUnscaled == -1) {
			result = 1.0F;
		}
		else {
			Point2 po = this.myTempPoint;
			po.x = 0.0F;
			po.y = ((int) (horizontLevelUnscaled * getVectorScale()));
			po = DisplayUtil.localToGlobal(this.myLandPart.getDob(), po);

			float horizontLand = po.y;

			// Samples the centre and 8 points on the circle around it
			float am = 0.0F;
			// The loop reuses myTempPoint, which doGetLandPointAlpha also overwrites, so each pass
			// sets po before using it.
			for (int i = 0; i < 9; i++) {
				if (i == 0) {
					po.x = x;
					po.y = y;
				}
				else {
					float a = (float) ((i - 1) * Math.PI * 2.0D / 8);
					po.x = ((float) (x + radius * Math.sin(a)));
					po.y = ((float) (y + radius * Math.cos(a)));
				}

				if (Math.ceil(po.y) <= horizontLand - 1.0F) {
					am += 1.0F - doGetLandPointAlpha(po.x, po.y);
				}
			}

			result = Math.min(1.0F, am * 4.0F / 9.0F);
		}

		return result;
	}

	/**
	 * Maps a global point into land coordinates and removes the land's scroll shift (NaN distance,
	 * so no tilt and a depth factor of 1). It then scales the point by 0.75 and asks skyLine; the
	 * result is 1 when covered, and 0 when uncovered or when no skyLine is set.
	 */
	protected float doGetLandPointAlpha(float x, float y) {
		Point2 p = this.myTempPoint;
		p.x = x;
		p.y = y;
		p = DisplayUtil.globalToLocalInto(this.myLandPart.getDob(), p, p);

		Point2 land2view = this.myLandPart.projectShiftAtDistance(Float.NaN);
		p.x -= land2view.x;
		p.y -= land2view.y;

		p.x *= 0.75F;
		p.y *= 0.75F;

		return (this.skyLine != null) && (this.skyLine.isCovered(p)) ? 1.0F : 0.0F;
	}

	public void setupScreenshot(String filePath) {
	}

	public void setupVideoCapture(String filePath) {
	}

	/**
	 * Neither invalidates nor reflects; the new value only affects later
	 * findParallaxFactorAtDistance calls.
	 */
	public void setParallaxFocalLength(float focal) {
		if (this.myParallaxFocalLength != focal) {
			this.myParallaxFocalLength = focal;
		}
	}

	public void setParallaxDistanceToLand(float distance) {
		if (this.myParallaxDistanceToLand != distance) {
			this.myParallaxDistanceToLand = distance;
		}
	}

	public void setOwnParallaxAnimation(boolean b) {
		if (this.myOwnParallaxAnimation != b) {
			this.myOwnParallaxAnimation = b;
		}
	}

	public boolean isOwnParallaxAnimation() {
		return this.myOwnParallaxAnimation;
	}

	/**
	 * Example: radX = π/6 gives sin 0.5, so x = 20 with radius 40. An unchanged vector returns
	 * early; the first call always reflects.
	 */
	public void setParallaxRotation(float radX, float radY) {
		float x = (float) (Math.sin(radX) * this.myLandParallaxRadiusVector.x);
		float y = (float) (Math.sin(radY) * this.myLandParallaxRadiusVector.y);
		if (this.myLandParallaxVector == null) {
			this.myLandParallaxVector = new Point2(0.0F, 0.0F);
		}
		else {
			if ((this.myLandParallaxVector.x == x) && (this.myLandParallaxVector.y == y)) {
				return;
			}
		}
		this.myLandParallaxVector.x = x;
		this.myLandParallaxVector.y = y;

		reflectParallax();
	}

	public Point2 getLandParallaxVector() {
		return this.myLandParallaxVector;
	}

	/**
	 * Layout margins depend on the radius, so a change invalidates.
	 */
	public void setLandParallaxRadiusVector(float x, float y) {
		if ((this.myLandParallaxRadiusVector.x != x) || (this.myLandParallaxRadiusVector.y != y)) {
			this.myLandParallaxRadiusVector.x = x;
			this.myLandParallaxRadiusVector.y = y;
			invalidate();
		}
	}

	public Point2 getLandParallaxRadiusVector() {
		return this.myLandParallaxRadiusVector;
	}

	/**
	 * Takes effect only at the next layout, which recomputes the parallax radius.
	 */
	public void setParallaxPercentOfScroll(float v) {
		this.myParallaxPercentOfScroll = v;
	}

	protected void reflectParallax() {
		deepReflectParallax(this.myRootPart);
		this.onParallaxChange.dispatch(null);
	}

	/**
	 * Parts flagged as having parallax set in a descendant, or with no display object, are only
	 * passed through; any other part reflects itself, and its subtree is not visited here.
	 */
	private void deepReflectParallax(LandscapePart part) {
		if (part == null) {
			return;
		}

		if ((part.isParallaxSetInDescendant()) || (part.getDob() == null)) {
			ArrayList<LandscapePart> children = part.myChildren;
			int n = children.size();
			for (int i = 0; i < n; i++) {
				deepReflectParallax(children.get(i));
			}
		}
		else {
			part.reflectParallax();
		}
	}

	/**
	 * Returns one shared point that the next call overwrites, so callers must copy it. The base is
	 * the scroll divided by land scale; tilt (only with parallax enabled and a real distance) and
	 * scroll parallax are weighted by the depth factor.
	 */
	public Point2 projectShiftAtDistance(float distance, float landPartScale) {
		Point2 po = this.myParallaxProjectResult;

		po.x = (this.myScrollX / this.myLandPart.getScale());
		po.y = 0.0F;

		float depthFactor = findParallaxFactorAtDistance(distance);

		if ((this.myYoStage.isParallaxEnabled()) && (this.myLandParallaxVector != null) && (!Float.isNaN(distance))) {
			po.x -= this.myLandParallaxVector.x * getVectorScale() * depthFactor;
			po.y -= this.myLandParallaxVector.y * getVectorScale() * depthFactor;
		}
		po.x += this.myLandParallaxScroll / landPartScale * depthFactor;

		return po;
	}

	/**
	 * Example: distance to land 500 and focal length 1 give 1 at 500 m and 501/1001 ≈ 0.5 at 1000
	 * m; NaN gives 1.
	 */
	public float findParallaxFactorAtDistance(float distance) {
		float depthFactor = 1.0F;
		if (!Float.isNaN(distance)) {
			depthFactor = (this.myParallaxDistanceToLand + this.myParallaxFocalLength)
					/ (this.myParallaxFocalLength + distance);
		}
		return depthFactor;
	}

	/**
	 * Returns null until requestHorseSource has built that source.
	 */
	public MovieClipVectorSource getHorseSource(int type) {
		return this.myHorseSources[type];
	}

	/**
	 * A cached source answers at once. Otherwise it waits for the atlas task, starting it if it is
	 * idle; the listener removes itself, so it fires once.
	 */
	public void requestHorseSource(final int sourceType, final MovieClipVectorSource.ReadyListener callback) {
		if (this.myHorseSources[sourceType] != null) {
			callback.onReady(this.myHorseSources[sourceType]);
		}
		else {
			final TextureAtlasLoadTask task = this.myHorseAtlasTasks[sourceType];
			if (task.isFinished()) {
				requestHorseSource(sourceType, task, callback);
			}
			else {
				task.onFinishSignal.add(new EventListener() {
					@Override
					public void onEvent(Event event) {
						task.onFinishSignal.remove(this);
						Landscape.this.requestHorseSource(sourceType, task, callback);
					}
				});
				if (!task.isRunning()) {
					task.start();
				}
			}
		}
	}

	/**
	 * Answers null when the atlas failed or the sources were already disposed; otherwise it caches
	 * a new source before the callback.
	 */
	private void requestHorseSource(final int sourceType, TextureAtlasLoadTask task,
			final MovieClipVectorSource.ReadyListener callback) {
		task.requestAtlas(new TextureAtlasLoadTask.OnReadyListener() {
			@Override
			public void onReady(TextureAtlas atlas) {
				if (atlas == null) {
					callback.onReady(null);
				}
				else if (Landscape.this.myHorseSources == null) {
					Log2.info("myHorseSources is null");
					callback.onReady(null);
				}
				else {
					Landscape.this.myHorseSources[sourceType] = Landscape.this.createHorseSource(sourceType, atlas);
					callback.onReady(Landscape.this.myHorseSources[sourceType]);
				}
			}
		});
	}

	/**
	 * sourceType must be 0 (horse tracks) or 1 (cow tracks). Frames are looked up as name_NN.
	 * Pivots scale by the texture's dpi ratio to id 1: at tscale 1 the horse pivot is (14.25, 28)
	 * and the cow pivot is (14.75, 20), with extra offsets for "turn".
	 */
	private MovieClipVectorSource createHorseSource(int sourceType, TextureAtlas atlas) {
		Horse.TrackInfo[] trackInfoList = null;
		MovieClipVectorSource src = null;
		if (atlas != null) {
			ArrayList<SpriteSheet> sprites = new ArrayList<>();
			if (sourceType == 0) {
				trackInfoList = Horse.HORSE_TRACKS_INFO;
			}
			else if (sourceType == 1) {
				trackInfoList = Horse.COW_TRACKS_INFO;
			}
			for (int i = 0; i < trackInfoList.length; i++) {
				Horse.TrackInfo info = trackInfoList[i];
				int nframes = info.nframes;
				TextureRegion[] frames = new TextureRegion[nframes];
				for (int j = 0; j < nframes; j++) {
					frames[j] = atlas.getRegion(info.name + "_" + StringUtil.twoDigits(j));
				}
				SpriteSheet sheet = new SpriteSheet(frames);
				sheet.name = info.name;
				float tscale = 1.0F;
				int d = frames[0].getTexture().pendingId;
				if (d != -1) {
					tscale = Constants2.dpiIdToScale(d) / Constants2.dpiIdToScale(1);
				}
				if (sourceType == 0) {
					float s = 0.5F * tscale;
					sheet.setPivotX(28.5F * s);
					sheet.setPivotY(56.0F * s);
					if (info.name == "turn") {
						float px = sheet.getPivotX();
						px += 11.0F * s;
						sheet.setPivotX(px);
					}
				}
				else if (sourceType == 1) {
					float s = 0.25F * tscale;
					sheet.setPivotX(59.0F * s);
					sheet.setPivotY(80.0F * s);
					if (info.name == "turn") {
						float px = sheet.getPivotX();
						px += 32.0F * s;
						sheet.setPivotX(px);
						float py = sheet.getPivotY();
						py -= 2.0F * s;
						sheet.setPivotY(py);
					}
				}
				sprites.add(sheet);
			}

			src = new MovieClipVectorSource(sprites.toArray(new SpriteSheet[sprites.size()]));
		}

		return src;
	}

	public void specialEvent(String event) {
		this.myRootPart.specialEvent(event);
	}

	public final ILandscapeHost getHost() {
		return this.myHost;
	}

	public final LandscapeRootPart getRootPart() {
		return this.myRootPart;
	}

	public final LandPart getLand() {
		return this.myLandPart;
	}

	public final YoStageModel getStageModel() {
		return this.myYoStage.getModel();
	}

	public void setVectorScale(float f) {
		this.myVectorScale = f;
	}

	public float getVectorScale() {
		return this.myVectorScale;
	}

	/**
	 * Children are kept from far to near. The new object goes before the first visible child that
	 * is nearer than dstMeters; pseudoZ divided by pixelsPerMeter overrides distance. Example:
	 * visible children at 100, 50 and 10 m with dstMeters 30 give index 2, and equal distances go
	 * after.
	 */
	public void nestAtDistance(DisplayObjectContainer container, DisplayObject dob, float dstMeters) {
		int n = container.children.size();
		int i = 0;
		while (i < n) {
			DisplayObject cdob = container.getChildAt(i);
			if (cdob.isVisible()) {
				float dm = cdob.distance;
				if (!Float.isNaN(cdob.pseudoZ)) {
					dm = cdob.pseudoZ / this.pixelsPerMeter;
				}
				if (dm < dstMeters) {
					break;
				}
			}
			i++;
		}

		container.addChildAt(dob, i);
	}

	public boolean isSeasonLoading() {
		return this.mySeasonLoadRequestCounter != 0;
	}

	public void notifyOnSeasonLoadStart() {
		this.mySeasonLoadRequestCounter += 1;
	}

	/**
	 * More finishes than starts throw; the signal fires only when the count returns to zero.
	 */
	public void notifyOnSeasonLoadFinish(Task2 task) {
		this.mySeasonLoadRequestCounter -= 1;
		if (this.mySeasonLoadRequestCounter < 0) {
			throw new RuntimeException("mySeasonLoadRequestCounter < 0");
		}
		if (this.mySeasonLoadRequestCounter == 0) {
			this.onSeasonLoadFinish.dispatch(null);
		}
	}

	/**
	 * The dpi subfolder, when set, is appended after a slash.
	 */
	public String getTextureDir() {
		String result = this.dir;
		if (this.textureDpiDir != null) {
			result = result + "/" + this.textureDpiDir;
		}
		return result;
	}

	/**
	 * Errors from added tasks turn off manifest undisclosed-size fitting in doLayout.
	 */
	public void contentLoadTaskStart(Task2 task) {
		this.myContentTask.add(task);
	}

	public void dispatchHostEvent(LandscapeHostEvent e) {
		this.onHostEvent.dispatch(e);
	}

	public CompositeTask getContentTask() {
		return this.myContentTask;
	}

	/**
	 * The subclass retries first, then the root part.
	 */
	public void retryContent() {
		doRetryContent();
		this.myRootPart.retryContent();
	}

	protected void doRetryContent() {
	}

	public boolean isInitialised() {
		return this.myIsInitialised;
	}

	public YoStage getYoStage() {
		return this.myYoStage;
	}

	/**
	 * The smoke part is placed at (x, y) within the given part.
	 */
	public static void addHouseSmokePart(LandscapePart part, float x, float y, float distance) {
		if (DISABLE_SMOKE) {
			return;
		}

		HouseSmokePart hsp = new HouseSmokePart(distance);
		hsp.setLocation(x, y);
		part.add(hsp);
	}

	public void setClimateId(String id) {
		this.myClimateId = id;
	}

	public String getClimateId() {
		return this.myClimateId;
	}

	public SkyPart getSkyPart() {
		return this.mySkyPart;
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
