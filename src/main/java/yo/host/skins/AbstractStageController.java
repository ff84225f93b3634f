package yo.host.skins;

import yo.host.control.PrefsManager;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeLoadTask;

/**
 * YoStageController as the app drives it: its settings hook is applySettings(), and the app's
 * tilt sensor moves the parallax.
 */
public abstract class AbstractStageController extends YoStageController implements HostStageController {
    @Override
    public void start() {
        obtainStage();
    }

    @Override
    public YoStage getYoStage() {
        return stage;
    }

    @Override
    public void applyLandscape(LandscapeLoadTask task) {
        onLandscapeLoaded(task);
    }

    @Override
    public void sleep() {
        requestSleep();
    }

    @Override
    public void wakeup() {
        releaseSleep2();
    }

    @Override
    public void dispose() {
        detach();
    }

    /**
     * A PrefsManager is a TiltSensor; it becomes the stage's tilt controller.
     */
    public void setPrefsManager(PrefsManager prefsManager) {
        setTiltController(prefsManager);
    }

    /**
     * applySettings runs again for every landscape that becomes ready, not only the first one.
     */
    @Override
    protected void onLandscapeReady() {
        applySettings();
    }

    /**
     * Runs after the stage settings are applied, on the stage thread.
     */
    protected void applySettings() {
    }
}
