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
import yo.app.view.screen.AlarmScene;
import yo.app.view.screen.ForecastView;
import yo.app.view.screen.HeaderView;
import yo.app.view.screen.MainView;
import yo.app.view.screen.SceneRenderer;
import yo.app.view.screen.SidePanel;
import yo.app.view.screen.SunPanel;
import yo.app.view.screen.TimeBarView;
import yo.app.view.screen.WeatherBrowserPanel;
import yo.app.view.screen.WindPanel;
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
 * forecast, time bar, inspector, sun, side and wind panels top to bottom above the toolbar and
 * control panel.
 */
public class AppTabletScreenController extends MainView {

	/**
	 * Option changes may arrive on any thread, so the relayout is posted to this view's thread
	 * rather than run inside the event.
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
	protected void createChildren() {
		
		YoStage stage = yoStage;
		// Stage
		addChild(stage);
		stage.setVisible(true);
		
		// HUD
		hud = new SceneRenderer(this);
        ((SceneRenderer) hud).name = "hud";
		addChild(hud);

        header = new HeaderView(this.appController);
        forecastView = new ForecastView(this.appController);
        timeBarView = new TimeBarView(this.appController);
        sunPanel = new SunPanel(this);
        inspectorPanelController = new InspectorPanelController(this);
        weatherBrowserPanel = new WeatherBrowserPanel(this);
        sidePanel = new SidePanel(this);
        windPanel = new WindPanel(this);
		alarmScene = new AlarmScene(this);

        container = new DisplayObjectContainer();
		hud.addChild(container);

		hud.addChild(header.getView());
		hud.addChild(forecastView.getView());
		hud.addChild(timeBarView.getView());
		hud.addChild(sunPanel.getView());

		// The HUD controller's mode is 0 when the HUD is shown and 1 when it is hidden.
		int hideUi = HudSettings.isHudVisible() ? 0 : 1;

		hud.getController().setMode(hideUi);

		// Removed again in doBeforeChildrenDispose, which keeps the shared Options object from
		// holding this view after disposal.
		Options.getInstance().onChange.add(this.invalidateListener);
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// timeBarView works as the "children were created" flag. Every panel is nulled together,
		// so a second dispose call skips this block.
		if (timeBarView != null) {
			header.dispose();
			header = null;
			forecastView.dispose();
			forecastView = null;
			timeBarView.dispose();
			timeBarView = null;
			sunPanel.dispose();
			sunPanel = null;
			inspectorPanelController.dispose();
			inspectorPanelController = null;
			weatherBrowserPanel.dispose();
			weatherBrowserPanel = null;
			sidePanel.dispose();
			sidePanel = null;
			Options.getInstance().onChange.remove(this.invalidateListener);
		}
		super.doBeforeChildrenDispose();
	}

	@Override
	protected void doLayout() {
		
		boolean rightToLeft = RsLocale.rightToLeft;
		float scale = this.stage.getUiManager().dpiScale;
		ModelHolder model = appController.getModel();
		boolean interactive = HudSettings.isHudVisible();

		// Layout can run before the stage exists. In that case it returns without touching any
		// panel.
		if (yoStage == null) {
			Log2.error("View, yostage missing");
			return;
		}

		float globalTop = 0;

		float w = getWidth();
		float h = getHeight();
		// A zero size means the view is not measured yet. Laying out now would put every panel at
		// zero width.
		if (w == 0 || h == 0) {
			Log2.error("AppTabletScreenController.afterPreload(), stage.width=" + w + ", stage.height=" + h);

			return;
		}
		float padding = 4 * scale;
		float margin = 4 * scale;
		this.topMargin = padding;
		this.sideMargin = margin;

		if (background.parent != null) {
			background.setWidth(getWidth());
			background.setHeight(getHeight());
		}

		// globalTop grows as each visible top bar is stacked. With scale 2, the header alone adds
		// floor(64*2) = 128.
		Container header = this.header.getView();
		boolean visible = HudSettings.isUiElementVisible("header");
		if (header != null) header.setVisible(visible);
		if (visible) {
			header.setX(0);
			header.setY((float) Math.floor(globalTop));
			header.setSize(w, (float) Math.floor(64 * scale));
			globalTop += header.getHeight();
		}

		Container forecastView = this.forecastView.getView();
		visible = HudSettings.isUiElementVisible("forecastPanel");
		if (forecastView != null) forecastView.setVisible(visible);
		if (visible) {
			this.forecastView.getPanel().setRoundTop(this.stage.hasRoundCorners());
			forecastView.setWidth(w);
			forecastView.validate();
			forecastView.setX(0);
			forecastView.setY((float) Math.floor(globalTop));
			globalTop += forecastView.getHeight();
		}

		Container timeBar = timeBarView.getView();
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

		// Debug layout adds extra space of 70 dp above the HUD content.
		float hudTop = Log2.debugLayout ? 70 * scale + globalTop : globalTop;
		hud.setContentTop(hudTop);
		float viewWidth = w - margin;

		// inspector panel
        InspectorFolder panel = inspectorPanelController.getFolder();
		// The inspector folder is created lazily on the first layout. It is inserted just below
		// the shared container so that container stays on top of it.
		if (panel == null) {
			ClassicInspector inspector = new ClassicInspector(model.getMomentModel());
			inspector.allowClip = HostModel.isProduction;
			inspector.setInteractive(true);
			TemperatureIndicator ti = new TemperatureIndicator(model.getMomentModel());
			panel = inspectorPanelController.createFolder(inspector, ti);
			int index = hud.children.indexOf(container);
			hud.addChildAt(panel, index);
		}
		// After a resize the folder is told it was rotated, so it can rebuild for the new
		// orientation.
		if (myWasResized) {
			panel.wasRotated();
		}
		if (panel != null) panel.setVisible(true);

        // The inspector can only be expanded when the HUD is interactive and the inspector is not
        // already shown.
        boolean expandable = interactive && !InspectorSettings.isInspectorVisible();
        inspectorPanelController.getPanel().setExpandable(expandable);

		panel.setWidth(w);
		panel.setStageHorizontalMargin((int) margin);
		panel.validate();
		panel.setX(0);
		panel.setY(globalTop + padding);

		float left = panel.getY();
		float right = panel.getHeight() + left;
		float viewX = panel.getView().getX() - margin;
		// When the HUD is not interactive, the inspector does not count toward the HUD height.
		float inspectorBottom = interactive ? right : 0;
		int y2 = (int) right;

		// sun
        Container sunContainer = sunPanel.getView();
		if (sunContainer != null) {
			sunContainer.setVisible(true);
		}
		sunContainer.validate();
		int dx = (int) margin;
		sunContainer.setX(dx);
		float sunY = (int) (globalTop + padding);
		sunContainer.setY(sunY);
		float sunBottom = sunContainer.getHeight() + sunY;
		// In left-to-right locales the side panel starts below the sun panel. In right-to-left
		// locales it starts below the inspector.
		if (!rightToLeft) {
			y2 = (int) (sunBottom + padding);
		}
		float maxY = sunBottom > inspectorBottom ? sunBottom : inspectorBottom;

		// wind panel
        Container panelContainer = windPanel.getView();
		if (panelContainer.parent == null) {
			hud.addChild(panelContainer);
		}
		float inspectorCenter = w / 2;
		// If the inspector lies below the top bars, the wind panel is centred in the gap between
		// the sun panel and the inspector instead of on the screen.
		if (globalTop < panel.getView().getY() + panel.getView().getHeight() + padding) {
			inspectorCenter = (sunPanel.getBody().getX() + sunPanel.getBody().getWidth() + margin + panel.getView().getX() - margin) / 2;
		}
		windPanel.setAnchor((int) inspectorCenter, (int) globalTop);

		// side panel
		float x = (float) Math.floor(margin);
		float y2f = (float) Math.floor(sunBottom + padding);
        Container container = sidePanel.getView();
		if (container == null) {
			container = sidePanel.createView();
			hud.addChild(container);
		}
		container.validate();
        // In right-to-left locales the side panel sits at the right edge. Its hidden position is
        // just off that edge, or just off the left edge otherwise.
        int x2 = rightToLeft ? (int) (getWidth() - container.getWidth() - margin) : (int) x;
        sidePanel.setShownX(x2);
        int y21 = rightToLeft ? (int) getWidth() : -(int) container.getWidth();
        sidePanel.setHiddenX(y21);
		sidePanel.updatePosition();
		container.setY(y2);
		y2f = container.getHeight() + y2 + padding;
		// maxY is the lowest HUD element, and it sets the HUD height.
		maxY = y2f > maxY ? y2f : maxY;
		// The weather browser and the left and right panels stack again from the top of the
		// content area, not below the side panel.
		y2f = globalTop + padding;

		// weather browser panel
        Container panelView = weatherBrowserPanel.view;
		if (panelView != null) {
			if (panelView.parent == null) {
				hud.addChild(panelView);
			}
			weatherBrowserPanel.layout(y2f);
		}

		Container leftPanel = this.leftPanel.getView();
		if (leftPanel != null && leftPanel.isVisible()) {
			leftPanel.setX(0);
			leftPanel.setY(y2f);
			y2f += leftPanel.getHeight() + padding;
		}
		Container rightPanel = this.rightPanel.getView();
		if (rightPanel != null && rightPanel.isVisible()) {
			rightPanel.setX(140 * scale);
			rightPanel.setY(12 * scale + y2f);
			y2f += rightPanel.getHeight() + padding;
		}

		hud.setSize(w, maxY);

		// toolbar
		boolean showToolbar = !AppSettings.isImmersiveMode() && !DebugSettings.isCustomFlag() && !Log2.debug && !Log2.testMode;
		Container toolbar = this.toolbarPanel;
		if (showToolbar && toolbar == null) {
			this.toolbarPanel = new ToolbarPanel(this);
			toolbar = this.toolbarPanel;
			toolbar.setHeight(32 * scale);
            this.toolbarPanel.setCompact(true);
			addChild(toolbar);
		}
		if (toolbar != null) toolbar.setVisible(showToolbar);
		float bottom = 0;
		if (showToolbar) {
			toolbar.setWidth(w);
			toolbar.validate();
			toolbar.setX(0);
			toolbar.setY(getHeight() - toolbar.getHeight());
			bottom = toolbar.getHeight();
		}

		Container alarmView = this.alarmScene.getView();
		if (alarmView != null) {
			if (alarmView.isVisible()) {
				if (alarmView.parent == null) {
					addChild(alarmView);
				}
				if (alarmView.isVisible()) {
					alarmView.validate();
					float x4 = (int) (w / 2 - alarmView.getWidth() / 2);
					float y4 = y2f;
					float shift = 1;
					// The alarm is placed a quarter of the way down the free space between the
					// stacked panels and the toolbar. For example, with y2f 100, h 900, bottom 0
					// and an alarm height of 200, it lands at 100 + 600/4 = 250. It never goes
					// above y2f + padding.
					y4 = y4 + shift * (h - bottom - y4 - alarmView.getHeight()) / 4;
					if (y4 <= (y2f + padding)) y4 = y2f + padding;
					alarmView.setX(x4);
					alarmView.setY((int) y4);
					y4 = alarmView.getY() + alarmView.getHeight();
				}
			} else {
				// A hidden alarm view is removed from the tree, not just kept invisible.
				if (alarmView.parent != null) {
					alarmView.parent.removeChild(alarmView);
				}
			}

		}

		ControlPanel controlPanel = this.controlPanel;
		if (controlPanel == null) {
			controlPanel = new ControlPanel(this.appController);
			this.controlPanel = controlPanel;
			this.controlPanel.init();
			addChild(controlPanel);
		}
		if ( controlPanel != null) {
			controlPanel.setVisible(true);
		}

		controlPanel.validate();
		controlPanel.setX(0);
		// The control panel sits directly above the toolbar, or at the screen bottom when there is
		// no toolbar.
		controlPanel.setY(0 + getHeight() - bottom - controlPanel.getHeight());

		// The sky top and the HUD disclosure line share the same fixed offset of 219 dp.
		yoStage.getStageModel().getSkyModel().setScreenTopY(219 * scale);

		yoStage.setHudDisclosureY((int)(219 * scale));
        int dy = (int) (getHeight() - 0);

		yoStage.setBounds(0, 0, w, dy);
	}
	
	

}
