/*
 * Abstract root container for the main HUD. Subclasses create the widgets in `createHud` and lay
 * them out. `start` attaches the touch scroll controller, creates the conflict layer and hooks
 * landscape events, then calls `createHud` and starts the debug controllers. The conflict layer
 * holds a y position derived from the current landscape's manifest, and it is recomputed on every
 * landscape change or resize. The begin, update and end transition methods drive the inspector
 * morph during a drag and keep the forecast panel and time bar non-interactive until the drag
 * ends. Disposal runs in two phases: listeners and panels first, then the scroll controller and
 * references.
 */
package yo.app.view.hud2;

import rs.lib.Constants2;
import rs.lib.animation2.PropertyTween;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.ColorRect;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.ui2.IndexModel;
import rs.lib.ui3.DisplayUtil;
import rs.lib.ui3.ValidatedContainer;

import yo.app.AppController;
import yo.app.view.DebugPanelController;
import yo.app.view.InspectorPanelController;
import yo.app.view.ParallaxDebugController;
import yo.app.view.TouchScrollController;
import yo.app.view.toolbar.ToolbarPanel;
import yo.app.view.controls.ControlPanel;
import yo.host.model.options.InspectorSettings;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandPart;
import yo.lib.stage.landscape.Landscape;

public abstract class MainView extends ValidatedContainer {
	private boolean transitioning;
	protected AppController app;
	private IndexModel conflictLayer;
	private Landscape landscape;
	/**
	 * When the landscape is swapped, the resize listener moves from the old landscape to the new
	 * one, so only the current landscape's resizes trigger a recompute. The level is recomputed in
	 * every case.
	 */
	private EventListener landscapeListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Landscape landscape = yoStage.getLandscape();
			if (MainView.this.landscape != landscape) {
				if (MainView.this.landscape != null) MainView.this.landscape.onResize.remove(resizeListener);
				MainView.this.landscape = landscape;
				landscape.onResize.add(resizeListener);
			}

			updateConflictLevel();
		}
	};

	private EventListener resizeListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			updateConflictLevel();
		}
	};

	public YoStage yoStage;
	protected SceneRenderer hudRoot;
	protected DisplayObjectContainer contentLayer;
	protected ToolbarPanel toolbar;
	protected HeaderView headerPanel;
	protected ForecastView forecastHud;
	protected TimeBarView timeBar;
	protected SidePanel notificationHud;
	protected InspectorPanelController inspectorHud;
	protected BottomPanel bottomPanel;
	protected SunPanel dayNightPanel;
	protected ControlPanel controlPanel;
	protected DebugPanelController debugPanelController;
	protected ParallaxDebugController parallaxDebugController;
	protected WindPanel compass;
	protected AlarmScene alarmPrompt;
	private TouchScrollController stageController;
	public float gap = 0;
	public float edgeMargin = 0;
	private PropertyTween yTween;
	/**
	 * NaN is never equal to any float, so the first `animateY` call always proceeds.
	 */
	private float lastY = Float.NaN;
	/**
	 * The drag distance at the start of the transition, subtracted so that the morph phase starts
	 * from `startProgress`.
	 */
	private float transitionOffset = 0;
	private float startProgress = 0;
	protected ColorRect dimmer;

	public void start() {
		stageController = new TouchScrollController(app, stage);
		stageController.attach();

		conflictLayer = new IndexModel();

		yoStage.onLandscapeChange.add(landscapeListener);
		Landscape landscape = yoStage.getLandscape();
		landscape.onResize.add(resizeListener);
		this.landscape = landscape;

		// Runs after the conflict layer and landscape listeners exist, so `createHud` can use
		// them.
		createHud();

		debugPanelController = new DebugPanelController(app);
		debugPanelController.start();

		parallaxDebugController = new ParallaxDebugController(app);
		parallaxDebugController.attach();

		getThreadController().getScheduler().wake();
	}
	
	protected abstract void createHud();

	public MainView(AppController app){
		this.app = app;

		dimmer = new ColorRect();
		// A black overlay at 50% alpha, made interactive. It is attached only through
		// `setDimmerVisible`.
		dimmer.setColor(0);
		dimmer.setAlpha(0.5f);
		dimmer.setInteractive(true);
	}

	protected void doBeforeChildrenDispose() {
		if(dimmer != null){
			dimmer.dispose();
			dimmer = null;
		}

		// Landscape listeners and the control panel are released only if `start` ran, which is
		// when `stageController` is set.
		if (stageController != null) {
			yoStage.onLandscapeChange.remove(landscapeListener);
			if (landscape != null) {
				landscape.onResize.remove(resizeListener);
				landscape = null;
			}

			if (controlPanel != null) {
				controlPanel.dispose();
				controlPanel = null;
			}
		}

		if (debugPanelController != null) {
			debugPanelController.stop();
			debugPanelController = null;
		}

		if (parallaxDebugController != null) {
			parallaxDebugController.detach();
			parallaxDebugController = null;
		}

		if (compass != null) {
			compass.removeListeners();
			compass = null;
		}
	}

	protected void doDispose() {
		if (stageController != null) {
			stageController.dispose();
			stageController = null;
		}
		conflictLayer = null;
		yoStage = null;
	}

	public void beginTransition (float distance, boolean instant) {
		final InspectorPanelController inspector = inspectorHud;

		transitionOffset = distance;

		Boolean isPortrait = stage.isPortrait();

		// Morphing is allowed only in portrait when `portraitMorphOnly` is set, and only if the
		// inspector is already morphing or is visible.
		transitioning = (!Constants2.portraitMorphOnly || isPortrait) && (inspector.isMorphing() || InspectorSettings.isInspectorVisible());
		if (transitioning) {
			if (!instant) {
				inspector.getTemperatureIndicator().setExpandable(false);
			}
			// The morph resumes from 1 if the folder is open and 0 if it is closed, or from the
			// current phase if a morph is already under way.
			startProgress = inspectorHud.getFolder().isOpen() ? 1 : 0;

			if(inspector.isMorphing()){
				startProgress = inspector.getMorphPhase();
			}
			inspector.requestMorph(instant);
		}
		forecastHud.getOrCreatePanel().setInteractive(false);
		timeBar.ensureTimeBar().setInteractive(false);
	}

	public void updateTransition (float distance) {
		timeBar.getTimeBar().getCursor().setAlphaPhase(distance);

		if (transitioning) {
			// Phase = clamp(startProgress + distance - offset, 0, 1). With start 0, offset 0.2 and
			// distance 0.7 the phase is 0.5; with distance 1.5 it is clamped to 1.
			float phase = Math.min(1, Math.max(0, startProgress + distance - transitionOffset));
			inspectorHud.setMorphPhase(phase);
		}
	}
	
	public void endTransition(){
		if (transitioning) {
			transitioning = false;
			InspectorPanelController inspector = inspectorHud;
			float morphFactor = inspector.getMorphPhase();
			// A partial phase is animated to the nearer end: 0.3 closes and 0.6 opens. An exact 0
			// or 1 just completes. Interactivity is restored in either case.
			if(morphFactor != 0 && morphFactor != 1){
				boolean open = morphFactor > 0.5;
				inspector.animateOpen(open);
			}
			else
			{
				inspector.completeMorph();
			}
		}
		forecastHud.getOrCreatePanel().setInteractive(true);
		timeBar.ensureTimeBar().setInteractive(true);
	}
	
	public AppController getApp() {
		return app;
	}

	public SunPanel getDayNightPanel() {
		return dayNightPanel;
	}

	public InspectorPanelController getInspectorHud() {
		return inspectorHud;
	}
	
	public HeaderView getHeaderPanel() {
		return headerPanel;
	}

	public ForecastView getForecastHud() {
		return forecastHud;
	}

    public TimeBarView getTimeBar() {
        return timeBar;
    }

    public TouchScrollController getStageController() {
		return stageController;
	}

	public AlarmScene getAlarmPrompt() {
		return alarmPrompt;
	}

	public BottomPanel getBottomPanel() {
		return bottomPanel;
	}

	public SceneRenderer getHudRoot() {
		return this.hudRoot;
	}

	public DisplayObjectContainer getContentLayer() {
		return this.contentLayer;
	}
	
	public IndexModel getConflictLayer() {
		return this.conflictLayer;
	}

	protected void animateY(float y) {
		if (lastY == y) return;
		lastY = y;
		PropertyTween yTween = this.yTween;
		// The first call creates a 250-duration tween on hudRoot's y and snaps hudRoot to the
		// target. Later calls cancel any running tween and restart it toward the new value.
		// Repeated identical targets return early.
		if (yTween == null) {
			yTween = this.yTween = PropertyTween.create(hudRoot, "y", new float[0]);
			yTween.setDuration(250);
			hudRoot.setY(y);
		}
		yTween.setValues(new float[]{y});
		if(yTween.isRunning() ){
			yTween.cancel();
		}
		yTween.start();
	}

	public void setDimmerVisible(boolean value){
		// The dimmer is placed directly above `hudRoot` in the child order.
		int index = children.indexOf(hudRoot) + 1;
		DisplayUtil.setChildAttachedAt(this, dimmer, value, index);

		invalidate();
	}

	private void updateConflictLevel () {
		int yoffset = -1;
		Landscape landscape = yoStage.getLandscape();
		LandPart land = landscape.getLand();
		int levelYOffset = landscape.info.getManifest().getHudConflictLevel();
		// With a screen height of 1000, land height 400, vector scale 2, level 100 and land scale
		// 1.5: 1000 + (-400 + 200) * 1.5 = 700. A manifest level of -1 leaves the result at -1.
		if (levelYOffset != -1)
			yoffset = (int)(getHeight() + (-land.getHeight() + landscape.getVectorScale() * levelYOffset) * land.getScale());

		conflictLayer.setIndex(yoffset );
	}
}
