package yo.host.control;

import yo.host.ambient.SelectLocationTask;
import yo.lib.stage.YoStage;

/**
 * The app's location selection: SelectLocationTask under the name the app uses.
 */
public class LocationSelectTask extends SelectLocationTask {
    /**
     * Passes the stage and the location id unchanged to SelectLocationTask.
     */
    public LocationSelectTask(YoStage stage, String locationId) {
        super(stage, locationId);
    }
}
