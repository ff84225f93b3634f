/*
 * Lays out the classic wallpaper screen on every validation. It positions the widgets offer panel,
 * the optional inspector and the centred location label. It then sizes the top, bottom and
 * dark-glass covers from the stage size and shifts the sky layer by the computed top offset before
 * requesting a render. Element creation is lazy, and attachment is toggled each pass through
 * DisplayUtil.setChildAttached, so turning a setting off detaches the element without destroying
 * it.
 */
package yo.wallpaper.view;

import rs.lib.Log2;
import rs.lib.device.DeviceFlags;
import rs.lib.device.DeviceProfile;
import rs.lib.render.ColorRect;
import rs.lib.ui2.Container;
import rs.lib.ui3.DisplayUtil;
import rs.lib.render.Stage;

import yo.host.Host;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.config.prefs.InspectorSettings;
import yo.wallpaper.config.prefs.WallpaperSettings;

public class ClassicLayoutController extends WallpaperViewBase {

    private ClassicInspectorHolder inspectorHolder;

    public ClassicLayoutController(Wallpaper.WallpaperEngine wallpaper) {
        super(wallpaper);
    }

    @Override
    protected void createContent() {
        inspectorHolder = new ClassicInspectorHolder(wallpaper.getModel());
    }

    @Override
    protected void doBeforeChildrenDispose() {
        if (inspectorHolder != null) {
            inspectorHolder = null;
        }
        super.doBeforeChildrenDispose();
    }

    @Override
    protected void doLayout() {
        // inspectorHolder is set in createContent and cleared on dispose, so layout does nothing
        // before initialization or after disposal.
        if (inspectorHolder == null) return;
        Stage stageInfo = wallpaper.getView().getStageInfo();
        // The UI manager scale works as a density factor for every dp-like constant below. For
        // example, at scale 2 the inspector top is 180 and the right padding is 20.
        float density = stageInfo.getUiManager().scale;

        float containerY = 90 * density;
        float rightPadding = 10 * density;
        float containerPadding = 2.5f * density;

        boolean hasWidgets = Host.getInstance().getHostModel().getWidgetConfig().hasWidgets();
        // The offer panel is needed only outside preview mode, while the setting allows it, and
        // only when the host has no widgets yet.
        boolean widgetIsNeeded = !wallpaper.isPreview() && WallpaperSettings.isShowWidgetsBox() && !hasWidgets;
        if (widgetIsNeeded && (infoPanel == null)) {
            infoPanel = new WidgetsOfferView(wallpaper);
        }
        // This runs every pass, so the panel is detached as soon as it stops being needed. The
        // panel object is kept for reuse.
        DisplayUtil.setChildAttached(contentLayer, infoPanel, widgetIsNeeded);
        if (widgetIsNeeded) {
            // The wrap width is capped at 300 scaled units. The panel is then centred and floored
            // to whole pixels.
            infoPanel.getOfferText().setWrapWidth(Math.min(myWidth, 300 * density));
            infoPanel.apply();
            float iw = infoPanel.getWidth();
            infoPanel.setX((float) Math.floor(myWidth / 2 - iw / 2));
            infoPanel.setY((float) Math.floor(myHeight / 2 - infoPanel.getHeight() / 2));
        }


        boolean inspectorIsVisible = InspectorSettings.isVisible();
        Container inspector = inspectorHolder.getInspector();
        // The inspector is created and added to the content layer the first time it becomes
        // visible. After that it is only shown or hidden.
        if (inspectorIsVisible && inspector == null) {
            inspector = inspectorHolder.createInspector();
            contentLayer.addChild(inspector);
        }
        if (inspector != null) {
            inspector.setVisible(inspectorIsVisible);
        }
        if (inspectorIsVisible) {
            inspector.validate();
            // The inspector is right-aligned with a margin. For example, with a width of 1080,
            // scale 2 and an inspector width of 400, x becomes floor(1080 - 20 - 400) = 660.
            inspector.setX((float) Math.floor(getWidth() - rightPadding - inspector.getWidth()));
            inspector.setY((float) Math.floor(containerY));
            boolean showLabel = containerY + inspector.getHeight() + containerPadding > 0;
            if (showLabel) {
            }
        }
        Container labelBox = locationLabel;
        // The label hides itself after a delay, so it is centred only while visible.
        if (labelBox.isVisible()) {
            labelBox.validate();
            labelBox.setX((float) Math.floor(getWidth() / 2 - labelBox.getWidth() / 2));
            labelBox.setY((float) Math.floor(getHeight() / 2 - labelBox.getHeight() / 2));
        }

        WallpaperViewParts viewParts = wallpaper.getView();
        int width = stageInfo.getWidth();
        int height = stageInfo.getHeight();
        // A zero-sized stage stops the rest of layout, including the render request, and logs the
        // sizes.
        if (width == 0 || height == 0) {
            Log2.warn("WallpaperViewController.doLayout(), stage.width=" + width + ", stage.height=" + height);
            return;
        }
        // The top cover is attached to the controller itself, above the sky layer and content. Its
        // height is 60 scaled units.
        boolean showTopCover = DeviceFlags.getInstance().needsTopCover;
        ColorRect topCover = getTopCover();
        DisplayUtil.setChildAttached(this, topCover, showTopCover);
        if(showTopCover) {
            topCover.setSize(width, (int) (60 * density));
        }
        // The bottom cover appears only in portrait with shift enabled. Its extra 1 moves it one
        // pixel lower, so it sits flush with the bottom edge.
        boolean showBottomCover = WallpaperSettings.isShiftEnabled() && stage.isPortrait();
        DisplayUtil.setChildAttached(skyLayer, bottomCover, showBottomCover);
        if(showBottomCover) {
            int bcHeight = (int) (60 * density);
            bottomCover.setSize(width, bcHeight);
            bottomCover.setX(0);
            bottomCover.setY(height - bcHeight + 1);
        }

        // The same offset goes to the sky model as the screen top and, negated, to the sky layer's
        // y. Hidden forces the layer offset to 0.
        int shiftPx = computeTopOffset();
        yoStage.getStageModel().getSkyModel().setScreenTopY(shiftPx);
        setOffsetY(hidden ? 0 : -shiftPx);

        viewParts.viewController.yoStage.setSize(width, height);

        boolean showDarkGlass = WallpaperSettings.isDarkGlass() && !hidden;
        if (showDarkGlass) {
            getDarkGlass().setSize(width, height);
        }
        DisplayUtil.setChildAttached(skyLayer, darkGlass, showDarkGlass);

        // Layout must run on the allowed thread. Otherwise an exception is thrown before the
        // render is requested.
        if (!getThreadController().isAllowedThread()) throw new RuntimeException("bad thread=" + Thread.currentThread());
        wallpaper.requestRender();
    }

    /**
     * When shift is enabled and no px is stored, the default shift is scaled by 0.75; a device
     * default of 200 gives 150. When shift is disabled the result stays -1. When hidden the result
     * is always 0.
     */
    private int computeTopOffset() {
        int shiftPx = -1;
        if (WallpaperSettings.isShiftEnabled()) {
            shiftPx = WallpaperSettings.getShiftPx();
            if (shiftPx == -1) {
                float f = 0.75f;
                shiftPx = (int) (DeviceProfile.getInstance().getDefaultShiftPx() * f);
            }
        }
        if (hidden) {
            shiftPx = 0;
        }
        return shiftPx;
    }
}
