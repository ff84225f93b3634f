/*
 * Lazily builds the classic inspector for the wallpaper's moment model and keeps a reference to
 * it. The layout controller calls getInspector each layout and calls createInspector only once
 * visibility is first requested.
 */
package yo.wallpaper.view;

import yo.host.model.HostModel;
import yo.lib.ui.inspector.classic.ClassicInspector;
import yo.wallpaper.config.WallpaperModel;

public class ClassicInspectorHolder {

    private ClassicInspector inspector;
    private WallpaperModel model;

    public ClassicInspectorHolder(WallpaperModel model) {
        this.model = model;
    }

    /**
     * Each call replaces the stored inspector. Clipping follows the production flag, and the
     * inspector is made non-interactive.
     */
    public ClassicInspector createInspector() {
        inspector = new ClassicInspector(model.getMomentModel());
        inspector.name = "background";
        inspector.allowClip = HostModel.isProduction;
        inspector.setInteractive(false);
        return inspector;
    }

    public ClassicInspector getInspector() {
        return inspector;
    }


}
