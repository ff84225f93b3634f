/*
 * Keeps the wallpaper view controller sized to the render stage. start initializes the controller,
 * subscribes to the stage's resize signal and applies the current size at once. Every later resize
 * goes through the same applySize path. dispose unsubscribes and disposes any overlay handed in
 * through setOverlay.
 */
package yo.wallpaper.view;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.Stage;

import yo.host.skins.SkinOverlay;
import yo.wallpaper.WallpaperController;

public class StageSizeTracker {

    private WallpaperController owner;
    private Stage stageInfo;
    private SkinOverlay overlay;
    private EventListener sizeListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            applySize();
        }
    };

    public StageSizeTracker(WallpaperController owner) {
        this.owner = owner;
    }

    public void dispose() {
        // stageInfo is set only by start, so calling dispose before start does nothing, and the
        // overlay is not disposed either.
        if(stageInfo != null) {
            stageInfo.resizeSignal.remove(sizeListener);
            if(overlay != null) {
                overlay.dispose();
                overlay = null;
            }
        }
    }

    /**
     * The order matters. initialize has to build the controller's layers before the first setSize,
     * and applying the size immediately covers the case where no resize event arrives.
     */
    public void start() {
        WallpaperViewParts view = owner.getEngine().getView();
        stageInfo = view.getStageInfo();
        view.viewController.initialize();
        stageInfo.resizeSignal.add(sizeListener);
        applySize();
    }

    private void applySize() {
        WallpaperViewParts view = owner.getEngine().getView();
        view.viewController.setSize(stageInfo.getWidth(), stageInfo.getHeight());
    }

    public void setOverlay(SkinOverlay overlay) {
        this.overlay = overlay;
    }

    public SkinOverlay getOverlay() {
        return overlay;
    }
}
