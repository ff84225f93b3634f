/*
 * Base container for the wallpaper views. It holds the sky layer with the YoStage and the shared
 * covers, a content layer for the location label and subclass content, and an animated vertical
 * offset of the sky layer. Subclasses supply createContent and doLayout. The constructor builds
 * the sky layer and bottom cover. initialize must run afterwards, once yoStage is assigned, to add
 * the stage and content. The top cover and dark glass are created lazily on first use.
 */
package yo.wallpaper.view;

import rs.lib.AppContext;
import rs.lib.animation.Tween;
import rs.lib.render.ColorRect;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.ui.UiUtil;
import rs.lib.ui2.Container;
import rs.lib.ui3.DisplayUtil;
import rs.lib.ui3.ValidatedContainer;

import yo.lib.stage.YoStage;
import yo.wallpaper.Wallpaper;

abstract public class WallpaperViewBase extends ValidatedContainer {

    public YoStage yoStage;
    protected Wallpaper.WallpaperEngine wallpaper;
    protected WidgetsOfferView infoPanel;
    protected Container contentLayer;
    protected LocationLabel locationLabel;
    /**
     * setHidden changes this flag and invalidates. Subclass layouts then zero the sky offset and
     * drop the dark glass.
     */
    protected boolean hidden;
    protected ColorRect topCover;
    protected ColorRect darkGlass;
    protected ColorRect bottomCover;
    /**
     * This is read once in initialize and used by subclasses to place content below the status
     * bar.
     */
    protected int statusBarHeight;
    private Tween offsetTween;
    /**
     * This is the last requested offset, so repeated equal requests are ignored and do not restart
     * the tween.
     */
    private float offsetY = 0;
    protected DisplayObjectContainer skyLayer;

    public WallpaperViewBase(Wallpaper.WallpaperEngine wallpaper) {
        this.wallpaper = wallpaper;
        bottomCover = new ColorRect();
        bottomCover.name = "bottom_cover";

        skyLayer = new DisplayObjectContainer();
        addChild(skyLayer);
        // Vertices 0 and 1 get one colour and vertices 2 and 3 another, so the colour changes
        // across the rectangle.
        bottomCover.setVertexColor24(0, 0);
        bottomCover.setVertexColor24(1, 0);
        bottomCover.setVertexColor24(2, 0xff000000);
        bottomCover.setVertexColor24(3, 0xff000000);
    }

    /**
     * yoStage must already be assigned when this runs, because it is added to the sky layer here.
     * The content layer is added after the sky layer so it draws above it.
     */
    public void initialize() {
        statusBarHeight = UiUtil.getStatusBarHeight(AppContext.getInstance().getContext());

        skyLayer.addChild(yoStage);
        contentLayer = new Container();
        addChild(contentLayer);

        locationLabel = new LocationLabel(this);
        DisplayUtil.setChildAttached(contentLayer, locationLabel, true);

        // createContent runs after the content layer and location label exist, because subclasses
        // add to that layer.
        createContent();

        if (!getThreadController().isAllowedThread()) throw new RuntimeException("bad thread=" + Thread.currentThread());
    }

    abstract protected void createContent();

    @Override
    protected void doBeforeChildrenDispose() {
    }

    public void setHidden(boolean hidden) {
        // Setting the same value again does not invalidate or re-run layout.
        if (this.hidden == hidden) return;
        this.hidden = hidden;
        invalidate();
    }

    /**
     * Created on first call and reused afterwards. Layout decides whether it is attached.
     */
    protected ColorRect getTopCover() {
        if (topCover == null) {
            topCover = new ColorRect();
            topCover.name = "top_cover";
            topCover.setVertexColor24(0, 0x80000000);
            topCover.setVertexColor24(1, 0x80000000);
            topCover.setVertexColor24(2, 0x0);
            topCover.setVertexColor24(3, 0x0);
        }
        return topCover;
    }

    /**
     * All four vertices share one colour, giving a uniform tint over the scene.
     */
    protected ColorRect getDarkGlass() {
        if (darkGlass == null) {
            darkGlass = new ColorRect();
            darkGlass.name = "darkGlass";
            int color = 0x60000000;
            darkGlass.setVertexColor24(0, color);
            darkGlass.setVertexColor24(1, color);
            darkGlass.setVertexColor24(2, color);
            darkGlass.setVertexColor24(3, color);
        }
        return darkGlass;
    }

    /**
     * The first differing value is applied to the sky layer immediately, and the tween is only
     * created then. Later values animate over 250 ms from the current position, and a running
     * animation is cancelled and restarted towards the new target.
     */
    protected void setOffsetY(float y) {
        if (offsetY == y) return;
        offsetY = y;
        if (offsetTween == null) {
            offsetTween = Tween.ofFloat(skyLayer, "y", new float[0]);
            offsetTween.setDuration(250L);
            skyLayer.setY(y);
        } else {
            offsetTween.setFloatValues(new float[] {y});
            if (offsetTween.isRunning()) {
                offsetTween.cancel();
            }
            offsetTween.start();
        }
    }

    public Wallpaper.WallpaperEngine getWallpaper() {
        return wallpaper;
    }
}
