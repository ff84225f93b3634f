package yo.host.skins;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeLoadTask;

/**
 * What the app asks of the controller of its stage.
 */
public interface HostStageController {
    void start();

    YoStage getYoStage();

    /**
     * Hands a finished landscape load to the stage.
     */
    void applyLandscape(LandscapeLoadTask task);

    void sleep();

    void wakeup();

    void dispose();
}
