package yo.host.skins;

import yo.lib.stage.YoStage;

/**
 * Makes the YoStage of a view and keeps the controller that puts it to sleep.
 */
public abstract class StageView {
    protected YoStage yoStage;
    private SleepController controller;

    /**
     * Creates the stage, then applies the parallax setting to it.
     */
    public YoStage create() {
        yoStage = createContent();
        // updateParallax may need yoStage, so it runs only after createContent has set it.
        updateParallax();
        return yoStage;
    }

    protected abstract YoStage createContent();

    protected void updateParallax() {
    }

    public void setController(SleepController value) {
        controller = value;
    }

    /**
     * Null until setController is called.
     */
    public SleepController getController() {
        return controller;
    }

    public YoStage getYoStage() {
        return yoStage;
    }
}
