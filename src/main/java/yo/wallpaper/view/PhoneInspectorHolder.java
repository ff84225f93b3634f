/*
 * Lazily builds the phone inspector for the wallpaper's moment model and keeps a reference to it.
 * PhoneLayoutController creates it only once the inspector is first shown and otherwise just reads
 * it back.
 */
package yo.wallpaper.view;

import yo.host.model.HostModel;
import yo.lib.ui.inspector.phone.PhoneInspector;
import yo.wallpaper.config.WallpaperModel;

public class PhoneInspectorHolder {

    private PhoneInspector inspector;
    private WallpaperModel model;

    public PhoneInspectorHolder(WallpaperModel model) {
        this.model = model;
    }

    /**
     * Each call replaces the stored inspector. It is non-interactive, its clipping follows the
     * production flag, and its crumb bar is hidden.
     */
    public PhoneInspector createInspector() {
        inspector = new PhoneInspector(model.getMomentModel());
        inspector.name = "background";
        inspector.allowClip = HostModel.isProduction;
        inspector.setInteractive(false);
        inspector.setCrumbBarVisible(false);
        return inspector;
    }

    public PhoneInspector getInspector() {
        return inspector;
    }


}
