/*
 * Phone layout of the main HUD. `createHud` adds the stage and the HUD root and builds the panels.
 * `doLayout` stacks the header, forecast panel and time bar from the top of `hudRoot`. Below those
 * it places the inspector folder, bottom indicator, live button, notifications and debug panels.
 * Outside `hudRoot` it places the toolbar at the bottom, the alarm prompt in the free space and
 * the control panel above the toolbar, then sets the stage bounds. The running `y` tracks where
 * the next element goes, and `maxY` becomes hudRoot's height. Any `Options` change posts an
 * invalidate so the layout reruns.
 */
package yo.app.view.phone;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Stage;
import rs.lib.ui2.Container;

import yo.app.AppController;
import yo.app.model.ModelHolder;
import yo.app.view.StageViewHolder;
import yo.app.view.InspectorPanelController;
import yo.app.view.toolbar.ToolbarPanel;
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
import yo.app.view.hud2.WindPanel;
import yo.host.model.options.AppSettings;
import yo.host.model.options.DebugSettings;
import yo.host.model.options.HudSettings;
import yo.host.model.options.Options;
import yo.lib.stage.YoStage;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.inspector.InspectorFolder;
import yo.lib.ui.inspector.phone.PhoneInspector;

public class PhoneScreenController extends MainView {

    private EventListener invalidateListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // The invalidate is posted to the thread controller rather than called inside the
            // change handler.
            getThreadController().post(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        }
    };

    public PhoneScreenController(AppController app) {
        super(app);
    }

    @Override
    protected void createHud() {
        // The stage is added first, so the HUD root draws above it. `contentLayer` is hudRoot's
        // first child, so the inspector later inserted at its index draws beneath it.
        addChild(yoStage);
        hudRoot = new SceneRenderer(this);
        hudRoot.name = "hud";
        addChild(hudRoot);
        headerPanel = new HeaderView(app);
        forecastHud = new ForecastView(app);
        timeBar = new TimeBarView(app);
        bottomPanel = new BottomPanel(this);
        inspectorHud = new InspectorPanelController(this);
        notificationHud = new SidePanel(this);
        dayNightPanel = new SunPanel(this);
        compass = new WindPanel(this);
        alarmPrompt = new AlarmScene(this);

        contentLayer = new DisplayObjectContainer();
        hudRoot.addChild(contentLayer);

        hudRoot.addChild(headerPanel.getOrCreateHeaderBar());
        hudRoot.addChild(forecastHud.getOrCreatePanel());
        hudRoot.addChild(timeBar.ensureTimeBar());
        hudRoot.addChild(bottomPanel.ensureIndicator());
        // A hidden HUD starts the drag controller on page 1; a visible one starts on page 0.
        int position = HudSettings.isHudVisible() ? 0 : 1;
        hudRoot.getDragController().setPage(position);

        Options.getInstance().onChange.add(invalidateListener);
    }

    @Override
    protected void doBeforeChildrenDispose() {
        // `timeBar` is set only after `createHud`, so this skips the teardown when the HUD was
        // never built. The superclass teardown runs afterwards.
        if(timeBar != null) {
            headerPanel.dispose();
            headerPanel = null;
            forecastHud.dispose();
            forecastHud = null;
            timeBar.dispose();
            timeBar = null;
            bottomPanel.refresh();
            bottomPanel = null;
            inspectorHud.dispose();
            inspectorHud = null;
            notificationHud.dispose();
            notificationHud = null;
            dayNightPanel.unbind();
            dayNightPanel = null;

            Options.getInstance().onChange.remove(invalidateListener);
        }
        super.doBeforeChildrenDispose();
    }

    public void setSize(float width, float height) {
        super.setSize(width, height);
    }

    @Override
    protected void doLayout() {
        boolean isRtl = RsLocale.rightToLeft;
        ModelHolder model = app.getModel();
        StageViewHolder stageView = app.getViewHolder();

        boolean hudVisible = HudSettings.isHudVisible();

        Stage rootStage = stageView.getRootContainer();
        float width = getWidth();
        float height = getHeight();
        float density = rootStage.getUiManager().density;
        // A zero width or height skips the whole layout after logging a warning.
        if (width == 0 || height == 0) {
            Log2.warn("AppPhoneScreenController.afterPreload(), stage.width=" + width + ", stage.height=" + height);
            return;
        }

        // 4 dp and 2 dp, for example 12 and 6 pixels at density 3. They are also stored on the
        // fields.
        float gap = this.gap = 4 * density;
        float edgeMargin = this.edgeMargin = 2 * density;

        // The dimmer is sized to the view only while it is attached.
        if(dimmer.parent != null) {
            dimmer.setWidth(getWidth());
            dimmer.setHeight(getHeight());
        }

        Container header = headerPanel.getOrCreateHeaderBar();
        // The header shows only in portrait and is 56 dp tall, for example 112 pixels at density
        // 2.
        boolean headerVisible = stage.isPortrait() && HudSettings.isUiElementVisible("header");
        if(header != null) header.setVisible(headerVisible);
        float y = 0;
        if(headerVisible) {
            header.setX(0);
            header.setY((float)Math.floor(y));
            header.setSize(width, (float) Math.floor(56 * density));
            y += header.getHeight();
        }

        boolean forecastVisible = HudSettings.isUiElementVisible("forecastPanel");
        Container forecastPanel = forecastHud.getOrCreatePanel();
        if(forecastPanel != null) forecastPanel.setVisible(forecastVisible);
        if(forecastVisible){
            forecastHud.getCurrentPanel().setRoundTop(stage.isPortrait());

            forecastPanel.setWidth(width);
            forecastPanel.validate();
            forecastPanel.setX(0);
            forecastPanel.setY((float)Math.floor(y));
            y += forecastPanel.getHeight();
        }

        boolean timeBarVisible = HudSettings.isUiElementVisible("timeBar") && stage.isPortrait();
        Container timeBar = this.timeBar.ensureTimeBar();
        if(timeBar != null) timeBar.setVisible(timeBarVisible);
        if(timeBarVisible){
            timeBar.setWidth(width);
            timeBar.validate();
            timeBar.setX(0);
            timeBar.setY((float)Math.floor(y));
            y += timeBar.getHeight();
        }

        // The total height of the top bars, later used to position `hudRoot` itself.
        int preHudY = (int)y;

        InspectorFolder inspector = inspectorHud.getFolder();
        // The first layout builds the inspector folder with a live temperature indicator.
        if(inspector == null) {
            PhoneInspector inspectorView = new PhoneInspector(model.getMomentModel());
            inspectorView.setInteractive(true);
            TemperatureIndicator liveIndicator = new TemperatureIndicator(model.getMomentModel());
            inspector = inspectorHud.createFolder(inspectorView, liveIndicator);
            int index = hudRoot.children.indexOf(contentLayer);
            hudRoot.addChildAt(inspector, index);
        }

        // `myWasResized` triggers `wasRotated` on the folder.
        if(myWasResized) {
            inspector.wasRotated();
        }
        if(inspector != null) inspector.setVisible(true);
        // The folder is interactive when the HUD is hidden or the screen is in portrait. The
        // indicator is expandable only in portrait with the HUD visible.
        boolean isFolderInteractive = !hudVisible || stage.isPortrait();
        inspectorHud.getFolder().setInteractive(isFolderInteractive);

        boolean isCollapsed = !stage.isPortrait() || !hudVisible;
        TemperatureIndicator liveIndicator = inspectorHud.getTemperatureIndicator();
        liveIndicator.setExpandable(!isCollapsed);
        liveIndicator.validate();
        inspector.setWidth(width);
        inspector.setStageHorizontalMargin((int)edgeMargin);
        inspector.validate();
        inspector.setX(0);
        inspector.setY(y + gap);

        float folderBottom = inspector.getY() + inspector.getHeight();
        // the compass follows the folder only while it is open
        float preCompassY = inspector.isOpen() ? folderBottom : y;

        float hudY = preHudY;
        // `extraTopSpace` shifts the HUD root down by a further 70 dp.
        if (Log2.extraTopSpace) hudY += 70 * density;
        hudRoot.setPosition((int) hudY);

        // The bottom edge and height start at the folder's bottom, and the buttons start one gap
        // below it.
        int bottomY = (int)folderBottom;
        float maxY = bottomY;
        int buttonsY = (int)(bottomY + gap);

        Container bottomIndicator = bottomPanel.ensureIndicator();
        if(bottomIndicator != null) bottomIndicator.setVisible(true);
        bottomIndicator.validate();

        float indicatorY = y + gap;
        // With the folder closed, the bottom becomes the indicator's bottom, and `maxY` keeps the
        // larger of the two.
        if(!inspector.isOpen()){
            bottomY = (int)(bottomIndicator.getHeight() + indicatorY);
            maxY = bottomY > maxY ? bottomY : maxY;
        }
        float indicatorX;
        // With the HUD visible and the folder open, the indicator moves off the left edge by its
        // width plus 30 dp. Example with a folder bottom of 300, a closed folder and an indicator
        // bottom of 250, gap 8: RTL keeps the buttons at max(308, 258) = 308, while LTR uses 258.
        if(hudVisible && inspector.isOpen()){
            indicatorX = -bottomIndicator.getWidth()-30*density;
        }else if(isRtl){
            buttonsY = Math.max(buttonsY, (int)(bottomY + gap));
            indicatorX = edgeMargin;
        }else{
            buttonsY = (int)(bottomY + gap);
            indicatorX = edgeMargin;
        }
        bottomIndicator.setX((int)indicatorX);
        bottomIndicator.setY((int)indicatorY);

        Container compass = this.compass.getView();
        if (compass.parent == null) hudRoot.addChild(compass);
        // The compass pulls from the horizontal centre, at the folder bottom when the folder is
        // open or at `y` when it is closed.
        float panXOrigin = width/2;
        this.compass.setPullOffsets((int)panXOrigin, (int)preCompassY);

        float buttonX = (float)Math.floor(edgeMargin);

        Container liveButton = dayNightPanel.getLiveButton();
        if (liveButton == null) {
            liveButton = dayNightPanel.createLiveButton();
            hudRoot.addChild(liveButton);
        }
        liveButton.validate();
        // Width 400, button 60, margin 4: RTL gives a focused x of 336 and an unfocused x of 400,
        // while LTR gives 4 and -60, just off screen.
        int focusedX = isRtl ? (int)(this.getWidth() - liveButton.getWidth() - edgeMargin) : (int)buttonX;
        dayNightPanel.setFocusedX(focusedX);
        int unfocusedX = isRtl ? (int)(this.getWidth()) : -(int)liveButton.getWidth();
        dayNightPanel.setUnfocusedX(unfocusedX);
        dayNightPanel.updateState();
        // Notifications and debug panels are laid out from one gap below the tallest element so
        // far.
        y = maxY + gap;

        float dayNightButtonY = buttonsY;
        liveButton.validate();
        liveButton.setY((int)dayNightButtonY);
        int dayNightButtomBottom = (int)(dayNightButtonY + liveButton.getHeight() + gap);
        // The live button's bottom plus a gap can extend the HUD root's height.
        maxY = dayNightButtomBottom > maxY ? dayNightButtomBottom : maxY;

        Container infoFlowView = notificationHud.infoFlow;
        if(infoFlowView != null) {
            if (infoFlowView.parent == null) hudRoot.addChild(infoFlowView);
            notificationHud.layoutItems(y);
        }

        Container debugPanel = debugPanelController.getDebugPanel();

        if(debugPanel != null && debugPanel.isVisible()) {
            debugPanel.setX(0);
            debugPanel.setY(y);
            y += gap + debugPanel.getHeight();
        }

        Container parallaxPanel = parallaxDebugController.getPanel();
        if(parallaxPanel != null && parallaxPanel.isVisible()) {
            parallaxPanel.setX(0);
            parallaxPanel.setY(y + 12 * density);
            y += gap + parallaxPanel.getHeight();
        }

        // The debug panels only advance `y`, so they do not count toward this height.
        hudRoot.setSize(this.getWidth(), maxY);

        // The toolbar is created the first time it becomes visible, inserted at index 0 behind the
        // other children, and pinned to the bottom edge.
        boolean toolbarVisible = stage.isPortrait() && !AppSettings.isImmersiveMode()
                && !DebugSettings.isCustomFlag() && !Log2.hideToolbar && !Log2.overlayVisible;
        ToolbarPanel toolbar = this.toolbar;
        if (toolbarVisible && toolbar == null) {
			toolbar = new ToolbarPanel(this);
            this.toolbar = toolbar;
			toolbar.setHeight(22 * density);
			addChildAt(toolbar, 0);
        }
        if (toolbar != null) toolbar.setVisible(toolbarVisible);
        float toolbarHeight = 0;
        if(toolbarVisible){
            toolbar.setWidth(width);
            toolbar.validate();
            toolbar.setX(0);
            float vfix = (float)Math.floor(height - toolbar.getHeight());
            toolbar.setY(vfix);
            toolbarHeight = toolbar.getHeight();
        }

        // The prompt sits a quarter of the way into the free space. With y = 300, height 1000,
        // toolbar 44 and alarm 100: (1000 - 44 - 300 - 100) / 4 + 300 = 439, with a minimum of one
        // gap below y. A hidden prompt is detached.
        Container alarmView = alarmPrompt.getView();
        if (alarmView != null) {
            if (alarmView.isVisible()) {
				if (alarmView.parent == null) addChild(alarmView);
                if (alarmView.isVisible()) {
                    alarmView.validate();
                    float x1 = (int) (width / 2 - alarmView.getWidth() / 2);
                    float y2 = y;
                    y = (height - toolbarHeight - y2 - alarmView.getHeight()) * 1 / 4 + y2;
                    if (y <= y2 + gap) y = y2 + gap;
                    alarmView.setX(x1);
                    alarmView.setY((int) y);
                    y = alarmView.getY() + alarmView.getHeight();
                }
            } else if (alarmView.parent != null) {
                alarmView.parent.removeChild(alarmView);
            }
        }

        // The control panel is created once and sits directly above the toolbar, at height -
        // toolbarHeight - panelHeight.
        ControlPanel controlPanel = this.controlPanel;
        if (controlPanel == null) {
            controlPanel = new ControlPanel(app);
            this.controlPanel = controlPanel;
            this.controlPanel.init();
            addChild(controlPanel);
        }
        if (controlPanel != null) controlPanel.setVisible(true);
        controlPanel.validate();
        controlPanel.setX(0);
        y = 0 + height - toolbarHeight - controlPanel.getHeight();
        controlPanel.setY(y);

        YoStage yostage = stageView.stageView.yoStage;
        // The sky's screen top is 200 dp in portrait and 0 otherwise. The stage spans the full
        // width and the root stage's height minus the toolbar.
        yostage.getStageModel().getSkyModel().setScreenTopY(stage.isPortrait() ? 200 * density : 0);
        this.yoStage.setHudDisclosureY((int)(273 * density));
        yostage.setBounds(0, 0 + 0, this.getWidth() - 0, (int)(rootStage.getHeight() - 0 - toolbarHeight) + 0);
    }

    @Override
    public HeaderView getHeaderPanel() {
        return headerPanel;
    }
}
