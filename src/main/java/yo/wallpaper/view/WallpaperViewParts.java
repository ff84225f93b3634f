/*
 * Groups the GL view, render context, active view controller and wait screen of one wallpaper
 * engine. The stage is reached through the render context. dispose tears down the controller
 * before the scene that hosts it.
 */
package yo.wallpaper.view;

import rs.lib.gl.view.GlView;
import rs.lib.render.RenderContext;
import rs.lib.render.Stage;

import yo.lib.ui.screen.wait.WaitScreen;

public class WallpaperViewParts {
    public GlView glView;
    public RenderContext scene;
    public WallpaperViewBase viewController;
    public WaitScreen waitScreen;

    /**
     * The view controller may be missing, but scene must be set, because it is disposed without a
     * null check.
     */
    public void dispose() {
        if (viewController != null) {
            viewController.dispose();
            viewController = null;
        }
        scene.dispose();
        scene = null;
        waitScreen = null;
    }

    public Stage getStageInfo() {
        return scene.stage;
    }
}
