package yo.lib.stage;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

import rs.lib.sound.SoundContext;

import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.model.YoStageModel;

/** A stage model over the moment of a location that the server replacement knows, as the app builds it */
public final class StageTestSupport {
    /**
     * The id under which ModelTestSupport loads the location info. The location takes the same id.
     */
    public static final String OXFORD = "2640729";

    public final Location location;
    public final MomentModel momentModel;
    public final YoStageModel stageModel;

    public StageTestSupport(SoundContext soundContext) throws Exception {
        // The model support has to be set up and the location info loaded before the location
        // applies the id.
        ModelTestSupport.setUp();
        ModelTestSupport.loadLocationInfo(OXFORD);
        location = new Location(new LocationManager(RuntimeEnvironment.getApplication()), "test");
        location.setId(OXFORD);
        location.apply();
        momentModel = new MomentModel(location, "test");
        stageModel = new YoStageModel(momentModel, soundContext);
        // Sky points are worked out within this 1000 by 1000 area, so sky coordinates run from 0
        // to 1000.
        stageModel.getSkyModel().setSize(1000, 1000);
    }

    public void dispose() {
        // Disposed in reverse order of creation, the stage before the moment it reads.
        stageModel.dispose();
        momentModel.dispose();
        location.dispose();
    }

    /** Moves the moment to the given local hour of midsummer day */
    public void gotoLocalTime(int hour) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Zeroes the minutes, seconds and milliseconds, so the moment falls on the hour exactly.
        c.clear();
        // The fields are set in UTC, and setLocalTimeMs takes the result as local time. So hour is
        // the location's local hour, with no offset added.
        c.set(2026, Calendar.JUNE, 21, hour, 0);
        momentModel.moment.setLocalTimeMs(c.getTimeInMillis());
        apply();
    }

    /** Lays the weather over the moment the way the debug weather of the app does */
    public void setWeather(String json) throws Exception {
        Weather weather = momentModel.weatherController.getDebugWeather();
        weather.reflectJson(new JSONObject(json));
        // The weather is applied before the models, so that they read the new weather.
        weather.apply();
        apply();
    }

    public void apply() {
        // The moment first, then the stage that reads it, then the sky that reads the stage.
        momentModel.apply();
        stageModel.apply();
        stageModel.getSkyModel().apply();
    }
}
