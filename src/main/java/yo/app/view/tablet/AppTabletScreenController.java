/*
 * Lays out the tablet main screen. createHud builds the panel objects once, adds the stage and the
 * HUD root, and subscribes to Options changes. Each doLayout pass stacks the visible top bars,
 * places the inspector, live button, wind panel, info flow, weather browser and debug panels from
 * their total height, and pins the toolbar and control panel to the bottom. The inspector folder,
 * live button, toolbar and control panel are created on the first layout that needs them.
 * doBeforeChildrenDispose releases the panels and the Options subscription that createHud set up.
 */
package yo.app.view.tablet;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.ui2.Container;

import yo.app.AppController;
import yo.app.model.ModelHolder;
import yo.app.view.InspectorPanelController;
import yo.app.view.controls.ControlPanel;
import yo.app.view.hud2.AlarmScene;
import yo.app.view.hud2.BottomPanel;
import yo.app.view.hud2.ForecastView;
import yo.app.view.hud2.HeaderView;
import yo.app.view.hud2.MainView;
import yo.app.view.hud2.SceneRenderer;
import yo.app.view.hud2.SidePanel;
import yo.app.view.hud2.SunPanel;
import yo.app.view.hud2.TimeBarView;
import yo.app.view.screen.WeatherBrowserPanel;
import yo.app.view.hud2.WindPanel;
import yo.app.view.toolbar.ToolbarPanel;
import yo.host.model.HostModel;
import yo.host.model.options.AppSettings;
import yo.host.model.options.DebugSettings;
import yo.host.model.options.HudSettings;
import yo.host.model.options.InspectorSettings;
import yo.host.model.options.Options;
import yo.lib.stage.YoStage;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.inspector.InspectorFolder;
import yo.lib.ui.inspector.classic.ClassicInspector;

/**
 * Tablet layout of the main screen: the stage fills the view, and a HUD stacks the header,
 * forecast and time bar, with the classic inspector, the live button, the info flow and the wind
 * panel below them, above the toolbar and control panel.
 */
public class AppTabletScreenController extends MainView {
	/**
	 * Created in createHud, disposed with the other panels, and laid out from the top of the
	 * content area in doLayout.
	 */
	private WeatherBrowserPanel weatherBrowserPanel;

	/**
	 * Runs on every Options change. invalidate() is posted through the view's thread controller,
	 * so the relayout runs later on that thread rather than inside the change event.
	 */
	private EventListener invalidateListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			getThreadController().post(new Runnable() {

				@Override
				public void run() {
					invalidate();
				}
			});
		}
	};


	public AppTabletScreenController(AppController controller) {
		super(controller);
	}
	
	@Override
	protected void createHud() {
		
		YoStage stage = yoStage;
		// Stage
		addChild(stage);
		stage.setVisible(true);
		
		// HUD
		hudRoot = new SceneRenderer(this);
        hudRoot.name = "hud";
		// The HUD root holds the panels placed in doLayout, which sets its top and its height from
		// the stacked bars.
		addChild(hudRoot);

        headerPanel = new HeaderView(this.app);
        forecastHud = new ForecastView(this.app);
        timeBar = new TimeBarView(this.app);
        dayNightPanel = new SunPanel(this);
        inspectorHud = new InspectorPanelController(this);
        weatherBrowserPanel = new WeatherBrowserPanel(this);
        notificationHud = new SidePanel(this);
        // not shown here (the time bar is), but the info flow lays out around its place
        bottomPanel = new BottomPanel(this);
        bottomPanel.ensureIndicator();
        compass = new WindPanel(this);
		alarmPrompt = new AlarmScene(this);

        // contentLayer marks an insertion point: doLayout later inserts the inspector folder just
        // ahead of it in hudRoot's child list.
        contentLayer = new DisplayObjectContainer();
		hudRoot.addChild(contentLayer);

		// Only the three top bars are attached here. The other panels join hudRoot when doLayout
		// first handles them.
		hudRoot.addChild(headerPanel.getOrCreateHeaderBar());
		hudRoot.addChild(forecastHud.getOrCreatePanel());
		hudRoot.addChild(timeBar.ensureTimeBar());

		// Page 0 when the HUD is visible and page 1 when it is hidden, passed to the HUD root's
		// drag controller.
		int hideUi = HudSettings.isHudVisible() ? 0 : 1;

		hudRoot.getDragController().setPage(hideUi);

		// Paired with the removal in doBeforeChildrenDispose, which stops Options from posting
		// invalidate() to a disposed screen.
		Options.getInstance().onChange.add(this.invalidateListener);
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// timeBar works as the "children were created" flag. Every panel is nulled together,
		// so a second dispose call skips this block.
		if (timeBar != null) {
			headerPanel.dispose();
			headerPanel = null;
			forecastHud.dispose();
			forecastHud = null;
			timeBar.dispose();
			timeBar = null;
			dayNightPanel.unbind();
			dayNightPanel = null;
			inspectorHud.dispose();
			inspectorHud = null;
			weatherBrowserPanel.dispose();
			weatherBrowserPanel = null;
			notificationHud.dispose();
			notificationHud = null;
			Options.getInstance().onChange.remove(this.invalidateListener);
		}
		super.doBeforeChildrenDispose();
	}

	@Override
	protected void doLayout() {
		
		// Layout needs the stage and a non-zero size. If either is missing, the pass logs and
		// returns, and earlier positions stay in place.
		boolean rightToLeft = RsLocale.rightToLeft;
		float scale = this.stage.getUiManager().dpiScale;
		ModelHolder model = app.getModel();
		boolean interactive = HudSettings.isHudVisible();

		if (yoStage == null) {
			Log2.error("View, yostage missing");
			return;
		}

		float globalTop = 0;

		float w = getWidth();
		float h = getHeight();
		if (w == 0 || h == 0) {
			Log2.error("AppTabletScreenController.afterPreload(), stage.width=" + w + ", stage.height=" + h);

			return;
		}
		// Padding and margin both scale with density, so at dpiScale 2 each is 8px. They are also
		// stored in gap and edgeMargin for use outside this method.
		float padding = 4 * scale;
		float margin = 4 * scale;
		this.gap = padding;
		this.edgeMargin = margin;

		// The dimmer is resized to the full view only while it is attached.
		if (dimmer.parent != null) {
			dimmer.setWidth(getWidth());
			dimmer.setHeight(getHeight());
		}

		// The header, forecast and time bar stack down from y 0. Each visible bar adds its height
		// to globalTop, and a hidden bar takes no space. At dpiScale 2, a 128px header, a 150px
		// forecast and a 60px time bar give globalTop 338.
		Container header = this.headerPanel.getOrCreateHeaderBar();
		boolean visible = HudSettings.isUiElementVisible("header");
		if (header != null) header.setVisible(visible);
		if (visible) {
			header.setX(0);
			header.setY((float) Math.floor(globalTop));
			header.setSize(w, (float) Math.floor(64 * scale));
			globalTop += header.getHeight();
		}

		Container forecastView = this.forecastHud.getOrCreatePanel();
		visible = HudSettings.isUiElementVisible("forecastPanel");
		if (forecastView != null) forecastView.setVisible(visible);
		if (visible) {
			// The forecast panel gets a rounded top only in portrait.
			this.forecastHud.getCurrentPanel().setRoundTop(this.stage.isPortrait());
			forecastView.setWidth(w);
			// validate() runs after setWidth, so getHeight() below reflects the new width.
			forecastView.validate();
			forecastView.setX(0);
			forecastView.setY((float) Math.floor(globalTop));
			globalTop += forecastView.getHeight();
		}

		Container timeBar = this.timeBar.ensureTimeBar();
		visible = HudSettings.isUiElementVisible("timeBar");
		if (timeBar != null) {
			timeBar.setVisible(visible);
		}
		if (visible) {
			timeBar.setWidth(w);
			timeBar.validate();
			timeBar.setX(0);
			timeBar.setY((float) Math.floor(globalTop));
			globalTop += timeBar.getHeight();
		}

		// With debugLayout on, the HUD root moves down by a further 70 units scaled by density,
		// which is 140px at scale 2.
		float hudTop = Log2.debugLayout ? 70 * scale + globalTop : globalTop;
		hudRoot.setPosition(hudTop);

		// inspector panel
        InspectorFolder panel = inspectorHud.getFolder();
		// The inspector folder is created on the first pass, with the inspector and temperature
		// indicator both bound to the moment model. Clipping is allowed only in production.
		if (panel == null) {
			ClassicInspector inspector = new ClassicInspector(model.getMomentModel());
			inspector.allowClip = HostModel.isProduction;
			inspector.setInteractive(true);
			TemperatureIndicator ti = new TemperatureIndicator(model.getMomentModel());
			panel = inspectorHud.createFolder(inspector, ti);
			int index = hudRoot.children.indexOf(contentLayer);
			hudRoot.addChildAt(panel, index);
		}
		// When myWasResized is set, the folder is told through wasRotated().
		if (myWasResized) {
			panel.wasRotated();
		}
		if (panel != null) panel.setVisible(true);

        // The temperature indicator can expand only while the HUD is interactive and the inspector
        // setting is off.
        boolean expandable = interactive && !InspectorSettings.isInspectorVisible();
        inspectorHud.getTemperatureIndicator().setExpandable(expandable);

		panel.setWidth(w);
		panel.setStageHorizontalMargin((int) margin);
		panel.validate();
		panel.setX(0);
		// The inspector starts one padding below the top bars.
		panel.setY(globalTop + padding);

		// left holds the inspector's top y and right holds its bottom y. When the HUD is not
		// interactive, the inspector's bottom counts as 0 in the HUD height below.
		float left = panel.getY();
		float right = panel.getHeight() + left;
		float inspectorBottom = interactive ? right : 0;

		// live button: it slides between its shown x at the edge and a hidden x just off it
		Container liveButton = dayNightPanel.getLiveButton();
		if (liveButton == null) {
			liveButton = dayNightPanel.createLiveButton();
			hudRoot.addChild(liveButton);
		}
		liveButton.validate();
        // The shown x sits at the leading edge and the hidden x sits just past it. LTR with margin
        // 8 and a 100-wide button: shown at 8, hidden at -100. RTL on an 800-wide view: shown at
        // 692, hidden at 800. updateState then applies whichever x matches the button's current
        // state.
        int x2 = rightToLeft ? (int) (getWidth() - liveButton.getWidth() - margin) : (int) Math.floor(margin);
        dayNightPanel.setFocusedX(x2);
        int y21 = rightToLeft ? (int) getWidth() : -(int) liveButton.getWidth();
        dayNightPanel.setUnfocusedX(y21);
		dayNightPanel.updateState();
		float liveY = (int) (globalTop + padding);
		liveButton.setY(liveY);
		float liveBottom = liveButton.getHeight() + liveY;
		// maxY is the lower of the two bottoms on screen, that is the larger y, and becomes the
		// HUD root's height.
		float maxY = liveBottom > inspectorBottom ? liveBottom : inspectorBottom;

		// wind panel, centred on the screen below the top bars
        Container panelContainer = compass.getView();
		if (panelContainer.parent == null) {
			hudRoot.addChild(panelContainer);
		}
		// The wind panel gets the view's horizontal centre and the bottom of the top bars as its
		// pull offsets.
		float inspectorCenter = w / 2;
		compass.setPullOffsets((int) inspectorCenter, (int) globalTop);

		// info flow below the live button
		float y2f = (float) Math.floor(liveBottom + padding);
        // The info flow starts one padding below the live button's bottom.
        Container container = notificationHud.infoFlow;
		if (container != null) {
			if (container.parent == null) hudRoot.addChild(container);
			notificationHud.layoutItems(y2f);
		}
		// The weather browser and the debug panels stack again from the top of the content area,
		// not below the info flow.
		y2f = globalTop + padding;

		// weather browser panel
        Container panelView = weatherBrowserPanel.view;
		if (panelView != null) {
			if (panelView.parent == null) {
				hudRoot.addChild(panelView);
			}
			weatherBrowserPanel.layout(y2f);
		}

		// The left debug panel sits at x 0. The right one sits at 140 units times scale, 12 units
		// times scale lower. Each visible panel pushes y2f down by its height plus padding, and
		// the final y2f is where the alarm placement starts.
		Container leftPanel = debugPanelController.getDebugPanel();
		if (leftPanel != null && leftPanel.isVisible()) {
			leftPanel.setX(0);
			leftPanel.setY(y2f);
			y2f += leftPanel.getHeight() + padding;
		}
		Container rightPanel = parallaxDebugController.getPanel();
		if (rightPanel != null && rightPanel.isVisible()) {
			rightPanel.setX(140 * scale);
			rightPanel.setY(12 * scale + y2f);
			y2f += rightPanel.getHeight() + padding;
		}

		hudRoot.setSize(w, maxY);

		// toolbar
		boolean showToolbar = !AppSettings.isImmersiveMode() && !DebugSettings.isCustomFlag() && !Log2.debug && !Log2.testMode;
		// The toolbar shows only outside immersive mode, the custom debug flag, debug and test
		// mode. It is created once, 32 units times scale high and compact, and later passes only
		// toggle its visibility.
		ToolbarPanel toolbar = this.toolbar;
		if (showToolbar && toolbar == null) {
			toolbar = new ToolbarPanel(this);
			this.toolbar = toolbar;
			toolbar.setHeight(32 * scale);
            toolbar.setCompact(true);
			addChild(toolbar);
		}
		if (toolbar != null) toolbar.setVisible(showToolbar);
		// bottom is the toolbar height when the toolbar is shown and 0 otherwise. The alarm and
		// control panel keep above it.
		float bottom = 0;
		if (showToolbar) {
			toolbar.setWidth(w);
			toolbar.validate();
			toolbar.setX(0);
			toolbar.setY(getHeight() - toolbar.getHeight());
			bottom = toolbar.getHeight();
		}

		Container alarmView = this.alarmPrompt.getView();
		if (alarmView != null) {
			if (alarmView.isVisible()) {
				if (alarmView.parent == null) {
					addChild(alarmView);
				}
				if (alarmView.isVisible()) {
					alarmView.validate();
					// The alarm is centred horizontally and moved down a quarter of the free space
					// between y2f and the toolbar top. With h 1000, bottom 64, y2f 200 and an
					// alarm 136 high: 200 + (1000 - 64 - 200 - 136) / 4 = 350. A result at or
					// above y2f + padding, for example when the alarm is taller than the free
					// space, is clamped to y2f + padding.
					float x4 = (int) (w / 2 - alarmView.getWidth() / 2);
					float y4 = y2f;
					float shift = 1;
					y4 = y4 + shift * (h - bottom - y4 - alarmView.getHeight()) / 4;
					if (y4 <= (y2f + padding)) y4 = y2f + padding;
					alarmView.setX(x4);
					alarmView.setY((int) y4);
					y4 = alarmView.getY() + alarmView.getHeight();
				}
			} else {
				// A hidden alarm view is detached from its parent rather than left in the tree.
				if (alarmView.parent != null) {
					alarmView.parent.removeChild(alarmView);
				}
			}

		}

		// The control panel is created and init() is called once. It then sits flush on the
		// toolbar, or on the bottom edge when there is no toolbar.
		ControlPanel controlPanel = this.controlPanel;
		if (controlPanel == null) {
			controlPanel = new ControlPanel(this.app);
			this.controlPanel = controlPanel;
			this.controlPanel.init();
			addChild(controlPanel);
		}
		if ( controlPanel != null) {
			controlPanel.setVisible(true);
		}

		controlPanel.validate();
		controlPanel.setX(0);
		controlPanel.setY(0 + getHeight() - bottom - controlPanel.getHeight());

		// The sky's screen top and the stage's HUD disclosure both get the same 219-unit value
		// scaled by density.
		yoStage.getStageModel().getSkyModel().setScreenTopY(219 * scale);

		yoStage.setHudDisclosureY((int)(219 * scale));
        int dy = (int) (getHeight() - 0);

		// The stage covers the whole view, under the HUD and bars drawn over it.
		yoStage.setBounds(0, 0, w, dy);
	}
	
	

}
