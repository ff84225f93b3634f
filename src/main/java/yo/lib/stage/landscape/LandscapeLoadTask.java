/*
 * Base composite task for loading the landscape with a given id onto a YoStage.
 * LandscapeLoadTaskFactory returns its archive and class-based subtypes through this type.
 */
package yo.lib.stage.landscape;

import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;

import yo.lib.stage.YoStage;

public class LandscapeLoadTask extends CompositeTask {

    public Landscape landscape;
    
    /**
     * Valid only for the life of the task.
     */
    protected YoStage myYoStage;
    public String landscapeId;


    public LandscapeLoadTask(YoStage stage, String landscapeId) {
        super();
        myYoStage = stage;
        this.landscapeId = landscapeId;
    }

    @Override
    protected void doFinish(TaskEvent e) {
        // The parent's finish handling runs before the stage is cleared, so code reached from
        // super.doFinish still sees the stage.
        super.doFinish(e);
        myYoStage = null;
    }
}
