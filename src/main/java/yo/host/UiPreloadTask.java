/*
 * Composite task that loads the UI texture atlas, picking the phone or tablet set and a density
 * folder for the device, and exposes the loaded atlas once done.
 */
package yo.host;

import rs.lib.atlas.TextureAtlas;
import rs.lib.atlas.TextureAtlasLoadTask;
import rs.lib.render.RenderContext;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;

public class UiPreloadTask extends CompositeTask {
    private TextureAtlasLoadTask uiLoadTask;
    private RenderContext stage;

    public UiPreloadTask(RenderContext stage) {
        this.stage = stage;
    }

    @Override
    protected void doInit() {
        setName("uiPreload");
        String device = "phone";
        if (rs.lib.Constants2.isTablet || rs.lib.Constants2.isLargeScreen) device = "tablet";
        uiLoadTask = new TextureAtlasLoadTask(this.stage, "ui/" + device + "/ui");
        uiLoadTask.pathPrefixIndex = rs.lib.Constants2.dpiId;
        // Density index 5 has no folder of its own: the index-4 atlas is loaded and scaled up by
        // the ratio of the two density scales.
        if (uiLoadTask.pathPrefixIndex == 5) {
            uiLoadTask.pathPrefixIndex = 4;
            uiLoadTask.scale = rs.lib.Constants2.getDpiScale(5) / rs.lib.Constants2.getDpiScale(4);
        }
        add(uiLoadTask);
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        // A cancelled atlas load marks this whole task as cancelled.
        if (this.uiLoadTask.isCancelled()) {
            this.myIsCancelled = true;
        } else if (e.getTask().isCancelled()) {
        }
    }

    public void release() {
        this.uiLoadTask = null;
    }

    public TextureAtlas getLoadTask() {
        return this.uiLoadTask.getAtlas();
    }
}
