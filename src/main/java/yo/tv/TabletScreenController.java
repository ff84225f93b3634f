/*
 * Builds and lays out the TV main screen's HUD on top of the landscape stage. createHud creates
 * the forecast panel, time bar, info strip, indicator and a row of three icon buttons, picks the
 * drag page from HudSettings, and registers the options and focus-edge listeners that
 * doBeforeChildrenDispose removes. doLayout stacks these pieces downward from topInset, lazily
 * creates the inspector folder, live button and control panel, sizes hudRoot to the stacked height
 * and pins the control panel to the bottom. Button and focus-edge events post their work through
 * the thread controller into TvFragment or its root fragment. updateTransition slides the buttons
 * between hiddenX and shownX, which doLayout computes, so it relies on doLayout having run first.
 */
package yo.tv;

import rs.lib.AppContext;
import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.atlas.TextureAtlas;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.render.Point2;
import rs.lib.ui2.Button;
import rs.lib.ui2.Container;
import rs.lib.ui2.HorizontalLayout;
import rs.lib.ui2.layout.TextStyle;
import rs.lib.ui3.DisplayUtil;

import yo.app.AppController;
import yo.app.model.ModelHolder;
import yo.app.view.InspectorPanelController;
import yo.app.view.controls.ControlPanel;
import yo.app.view.hud2.BottomPanel;
import yo.app.view.hud2.ForecastView;
import yo.app.view.hud2.MainView;
import yo.app.view.hud2.SceneRenderer;
import yo.app.view.hud2.SidePanel;
import yo.app.view.hud2.SunPanel;
import yo.app.view.hud2.TimeBarView;
import yo.host.model.HostModel;
import yo.host.model.options.HudSettings;
import yo.host.model.options.InspectorSettings;
import yo.host.model.options.Options;
import yo.lib.YoApp;
import yo.lib.stage.YoStage;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.forecastPanel.ForecastPanel;
import yo.lib.ui.inspector.InspectorFolder;
import yo.lib.ui.inspector.classic.ClassicInspector;

public class TabletScreenController extends MainView {
    private InfoStrip infoStrip;
    private float horizontalGap;
    /**
     * Any options change posts invalidate, so the layout runs again with the current HUD and
     * visibility settings.
     */
    private rs.lib.event.EventListener hostModelListener = new rs.lib.event.EventListener() {
        public void onEvent(rs.lib.event.Event e) {
            getThreadController().post(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        }
    };
    private float verticalGap;
    /**
     * Both insets are set once in createHud as the larger of the gap and 2.5% of the device size.
     * For example, width 1920 at scale 2 gives max(16, 48) = 48.
     */
    private int sideInset;
    private int topInset;
    private rs.lib.event.EventListener reloadListener = new rs.lib.event.EventListener() {

        public void onEvent(rs.lib.event.Event event) {
            AppContext.getInstance().threadController.post(new Runnable() {
                public void run() {
                    app.reloadWeather();
                }
            });
        }
    };
    private rs.lib.event.EventListener settingsListener = new rs.lib.event.EventListener() {

        public void onEvent(rs.lib.event.Event event) {
            AppContext.getInstance().threadController.post(new Runnable() {
                public void run() {
                    ((TvFragment)app.getFragment()).getRootFragment().openSettings();
                }
            });
        }
    };
    private rs.lib.event.EventListener focusEdgeListener = new rs.lib.event.EventListener() {

        public void onEvent(rs.lib.event.Event event) {
            AppContext.getInstance().threadController.post(new Runnable() {
                public void run() {
                    ((TvFragment)app.getFragment()).getRootFragment().showNavigation();
                }
            });
        }
    };
    private rs.lib.event.EventListener landscapeListener = new rs.lib.event.EventListener() {

        public void onEvent(rs.lib.event.Event event) {
            // The landscape id is read when the click arrives, before posting, and that value is
            // what reaches startLandscapeOrganizer.
            String id = app.getModel().getLocation().getInfo().getLandscapeId();
            AppContext.getInstance().threadController.post(new Runnable() {
                @Override
                public void run() {
                    ((TvFragment)app.getFragment()).startLandscapeOrganizer(id);
                }
                });
        }
    };
    private Point2 padding = new Point2(0, 0);
    private DisplayObjectContainer buttonsContainer;
    /**
     * Horizontal end points of the button row: doLayout sets both, and updateTransition
     * interpolates between them.
     */
    private float shownX = 0;
    private float hiddenX = 0;

    public TabletScreenController(AppController controller) {
        super(controller);
    }

    @Override
    protected void createHud() {
        YoStage yostage = yoStage;
        addChild(yostage);
        yostage.setVisible(true);

        hudRoot = new SceneRenderer(this);
        hudRoot.name = "hud";
        addChild(hudRoot);

        float scale = stage.getUiManager().scale;

        // Padding is 2.5% of each device dimension. For example, 1080 height gives padding.y = 27;
        // with a gap of 16 at scale 2, topInset is 27.
        padding.x = Constants2.getDeviceWidth() * 0.025f;
        padding.y = Constants2.getDeviceHeight() * 0.025f;
        horizontalGap = 8 * scale;
        verticalGap = 8 * scale;
        sideInset = (int) Math.max(horizontalGap, padding.x);
        topInset = (int) Math.max(verticalGap, padding.y);

        timeBar = new TimeBarView(app);
        bottomPanel = new BottomPanel(this);
        inspectorHud = new InspectorPanelController(this);
        notificationHud = new SidePanel(this);
        dayNightPanel = new SunPanel(this);

        contentLayer = new DisplayObjectContainer();
        hudRoot.addChild(contentLayer);

        hudRoot.addChild(timeBar.ensureTimeBar());

        forecastHud = new ForecastView(app);

        hudRoot.addChild(forecastHud.getOrCreatePanel());

        // The forecast panel gets a fixed width, no side fields and no side margin, and is linked
        // to the time bar.
        ForecastPanel forecastPanel = forecastHud.getOrCreatePanel();
        forecastPanel.init();
        forecastPanel.setTimeBar(timeBar.getTimeBar());
        forecastPanel.isFixedWidth = true;
        forecastPanel.topMargin = (int) (10 * scale);
        forecastPanel.sideMargin = 0;
        forecastPanel.showSideFields = false;

        infoStrip = new InfoStrip(app);
        infoStrip.setHeight(53 * scale);
        infoStrip.setMinWidth(225 * scale);
        hudRoot.addChild(infoStrip);


        TextStyle style = new TextStyle();
        style.setFontSize(8 * scale);
        // The three buttons share the name "tv-button" and differ only in icon and listener:
        // landscape, reload and settings.
        buttonsContainer = new HorizontalLayout(style);
        hudRoot.addChild(buttonsContainer);

        TextureAtlas atlas = YoApp.getInstance().uiAtlas;

        Button button = new Button();
        button.name = "tv-button";
        button.init();
        button.setIcon(new ImageSprite(atlas.getRegion("landscape")));
        buttonsContainer.addChild(button);

        // Start mode 2 keeps each button in the layout but hidden, so the row's measured width
        // still counts it.
        if (app.getStartMode() == 2) button.setVisible(false);

        button.clickEvent.addListener(landscapeListener);

        button = new Button();
        button.name = "tv-button";
        button.init();
        button.setIcon(new ImageSprite(atlas.getRegion("reload")));
        buttonsContainer.addChild(button);

        if (app.getStartMode() == 2) button.setVisible(false);

        button.clickEvent.addListener(reloadListener);

        button = new Button();
        button.name = "tv-button";
        button.init();
        button.setIcon(new ImageSprite(atlas.getRegion("tv-settings")));
        buttonsContainer.addChild(button);

        if (app.getStartMode() == 2) button.setVisible(false);

        button.clickEvent.addListener(settingsListener);

        hudRoot.addChild(bottomPanel.ensureIndicator());

        // 1 hides the HUD
        int value = 0;
        if (!HudSettings.isHudVisible()) {
            value = 1;
        }
        // The drag controller's starting page comes from HudSettings at creation time; later hide
        // and show transitions go through doLayout and updateTransition.
        hudRoot.getDragController().setPage(value);

        // This registration is paired with its removal in doBeforeChildrenDispose; the focus-edge
        // listener is paired the same way.
        Options.getInstance().onChange.addListener(hostModelListener);
        // A left press with no control beyond it opens the navigation.
        stage.getUiManager().getFocusManager().edgeEvent.add(focusEdgeListener);
    }

    @Override
    protected void doBeforeChildrenDispose() {
        // timeBar doubles as the flag for an init that already ran; inside, notificationHud is set to
        // null without being disposed.
        if (timeBar != null) {
            forecastHud.dispose();
            forecastHud = null;

            timeBar.dispose();
            timeBar = null;

            // bottomPanel is only dropped, not disposed.
            bottomPanel = null;

            inspectorHud.dispose();
            notificationHud = null;

            dayNightPanel.unbind();
            dayNightPanel = null;

            Options.getInstance().onChange.removeListener(hostModelListener);
            // The stage may already be gone at this point, so the edge listener is removed only
            // when it still exists.
            if (stage != null) stage.getUiManager().getFocusManager().edgeEvent.remove(focusEdgeListener);
        }
        super.doBeforeChildrenDispose();
    }

    @Override
    protected void doLayout() {
        boolean isRtl = RsLocale.rightToLeft;
        float scale = stage.getUiManager().scale;
        ModelHolder model = app.getModel();

        boolean isHudV = HudSettings.isHudVisible();

        // Without yoStage nothing is laid out. A zero width or height is only logged, and every
        // element keeps its previous position.
        if (yoStage == null) {
            Log2.warning("View, yostage missing");
            return;
        }
        float w = getWidth();
        float h = getHeight();
        YoStage yoStage = this.yoStage;
        if (w == 0 || h == 0) {
            Log2.warning("AppTabletScreenController.afterPreload(), stage.width=" + w + ", stage.height=" + h);
        } else {

            // y moves down from topInset past each visible element. For example, topInset 27 plus
            // the forecast panel's 160 at scale 2 gives y = 187 before the time bar.
            float y = topInset;

            ForecastPanel forecastPanel = forecastHud.getOrCreatePanel();
            boolean isVisible = HudSettings.isUiElementVisible("forecastPanel");
            forecastPanel.setVisible(isVisible);
            if (isVisible) {
                forecastPanel.setRoundTop(false);
                forecastPanel.setHeight((int) Math.floor(80 * scale));

                forecastPanel.setWidth(w - sideInset * 2);
                forecastPanel.minCellWidth = (float) Math.floor(114 * scale + 10 * scale);
                forecastPanel.validate();
                forecastPanel.setX(sideInset);
                forecastPanel.setY((float) Math.floor(y));

                y += forecastPanel.getHeight();
            }

            Container timeBarView = timeBar.getTimeBar();
            isVisible = HudSettings.isUiElementVisible("timeBar");

            timeBarView.setVisible(isVisible);

            timeBar.getTimeBar().sideMargin = sideInset + 20 * scale;
            if (isVisible) {
                timeBarView.setWidth(w - sideInset * 2);
                timeBarView.validate();
                timeBarView.setX(sideInset);
                timeBarView.setY((float) Math.floor(y));
                y += timeBarView.getHeight();
            }

            hudRoot.setPosition(y);

            float targetVerticalOffset = 0;
            // A hidden HUD is moved up by its full height plus half a scale unit. For example, y =
            // 187 at scale 2 gives floor(-188) = -188; debug mode moves it another 400 * scale.
            if (!isHudV) {
                targetVerticalOffset = (float) Math.floor(-y - 0.5f * scale);
                if (Log2.debugMode) {
                    targetVerticalOffset -= 400 * scale;
                }
            }
            animateY(targetVerticalOffset);

            InspectorFolder folder = inspectorHud.getFolder();
            // The inspector folder and its temperature indicator are built on the first layout
            // with a nonzero size, then reused.
            if (folder == null) {
                ClassicInspector inspector = new ClassicInspector(model.getMomentModel());
                inspector.allowClip = HostModel.isProduction;
                inspector.setInteractive(true);
                TemperatureIndicator ti = new TemperatureIndicator(model.getMomentModel());
                folder = inspectorHud.createFolder(inspector, ti);
                // The folder goes in just below the content layer so that it draws behind everything
                // added after the content layer.
                int i = hudRoot.children.indexOf(contentLayer);
                hudRoot.addChildAt(folder, i);
            }
            if (folder != null)
                folder.setVisible(true);
            float contentWidth = w - sideInset;


            // The temperature indicator can expand only while the HUD is shown and the inspector
            // is hidden.
            boolean canExpand = isHudV && !InspectorSettings.isInspectorVisible();
            inspectorHud.getTemperatureIndicator().setExpandable(canExpand);

            folder.setWidth(w);
            folder.setStageHorizontalMargin(sideInset);
            folder.validate();
            folder.setX(0);
            folder.setY(verticalGap + y);

            float inspTop = folder.getY();
            float inspBottom = inspTop + folder.getHeight();

            float temperatureFocusLeftBoundary = folder.getView().getX() - horizontalGap;

            float inspOut = (inspBottom);
            if (!isHudV) inspOut = 0;
            int swirlTopBoundaryY = (int) inspBottom;
            float temperatureFocusLeftX = sideInset;
            // The info strip's top matches the folder's top, one vertical gap below the forecast
            // panel and time bar.
            float temperatureFocusTopY = (float) Math.floor(verticalGap + y);

            Container view = infoStrip;

            view.setVisible(true);

            view.validate();
            view.setX((float) Math.floor(temperatureFocusLeftX));

            infoStrip.setTopY(temperatureFocusTopY);

            float panelY = temperatureFocusTopY;
            // The indicator sits one gap below the info strip, and panelY then moves past its
            // bottom to become y4.
            panelY += view.getHeight() + verticalGap;

            float x = sideInset;
            view = bottomPanel.ensureIndicator();

            if (view != null) {
                view.setVisible(true);
            }

            view.validate();
            view.setX((float) Math.floor(x));
            view.setY(panelY);

            panelY += view.getHeight();

            float y4 = panelY;

            if (!isRtl) {
                swirlTopBoundaryY = (int) (y4 + verticalGap);
            }

            shownX = sideInset;
            ((HorizontalLayout) buttonsContainer).validate();
            // When hidden, the buttons sit exactly their own width left of the edge. For example,
            // a row 150 wide gives hiddenX -150 and shownX 48, and updateTransition(0.5) places it
            // at -51.
            hiddenX = -DisplayUtil.getWidth2(buttonsContainer);
            float bx = !isHudV ? hiddenX : shownX;
            float by = (float) Math.floor(y4 + verticalGap);
            buttonsContainer.setX((int) bx);
            buttonsContainer.setY((int) by);

            float buttonsBottom = by + DisplayUtil.getHeight2(buttonsContainer);

            float y2 = (int) (buttonsBottom + verticalGap);


            x = sideInset;
            float ySky = (float) Math.floor(y4 + verticalGap);

            // The live button is created on first layout. Its focused x is on the right in RTL and
            // at sideInset otherwise, and its unfocused x is just off the right or left edge.
            Container view2 = dayNightPanel.getLiveButton();
            if (view2 == null) {
                view2 = dayNightPanel.createLiveButton();
                hudRoot.addChild(view2);
            }
            view2.validate();
            dayNightPanel.setFocusedX(isRtl ? (int) (getWidth() - view2.getWidth() - horizontalGap) : (int) x);
            int sunPanelHiddenPos = isRtl ? (int) getWidth() : -(int) view2.getWidth();
            dayNightPanel.setUnfocusedX(sunPanelHiddenPos);
            dayNightPanel.updateState();
            // The live button sits one gap below the bottom of the button row.
            view2.setY(y2);


            y2 += view2.getHeight() + verticalGap;

            if (!(y2 > buttonsBottom)) {
                y2 = buttonsBottom;
            }

            // Notifications and a visible debug panel start 20 * scale below the forecast and time
            // bar block.
            float yPl = y + 20 * scale;

            Container view3 = notificationHud.infoFlow;
            if (view3 != null) {
                if (view3.parent == null) hudRoot.addChild(view3);
                notificationHud.layoutItems(yPl);
            }

            view3 = debugPanelController.getDebugPanel();

            if (view3 != null && view3.isVisible()) {
                view3.setX(0);
                view3.setY(yPl);
                yPl += view3.getHeight() + verticalGap;
            }

            float hudHeight = y2;
            // hudRoot spans the full width and reaches one gap below the live button.
            hudRoot.setSize(w, hudHeight);

            float touchFlickHeight = 0;


            ControlPanel panel = controlPanel;
            // The control panel is added to this view rather than to hudRoot. It is bottom-aligned
            // at h minus its height minus padding.y, since touchFlickHeight is 0.
            if (panel == null) {
                panel = new ControlPanel(app);
                controlPanel = panel;
                controlPanel.init();
                addChild(panel);
            }
            if (panel != null) panel.setVisible(true);
            panel.validate();
            panel.setX(sideInset);
            panel.setY(h + 0 - touchFlickHeight - panel.getHeight() - padding.y);


            // The sky's screen top is fixed at 100 * scale. The stage fills the width and the full
            // height less one pixel.
            yoStage.getStageModel().getSkyModel().setScreenTopY(100 * scale);
            int height = (int) (getHeight() - 1);
            yoStage.setBounds(0, 0, w, height);
        }
    }

    @Override
    public void updateTransition(float value) {
        super.updateTransition(value);
        buttonsContainer.setX(hiddenX + (shownX - hiddenX) * value);
    }

    public InfoStrip getInfoStrip() {
        return infoStrip;
    }
}
