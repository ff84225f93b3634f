/*
 * Checks two outputs of the stage's light model at Oxford, with StageTestSupport built without a
 * sound context. The moonlight test sets a winter midnight. For clear clouds and then fair clouds,
 * it compares the ambient light with the colour that MoonLightInterpolator gives for the moon's
 * altitude at that moment. The overcast test, at noon, compares the overcast sheet light for light
 * rain, snow and hail at 0 degrees.
 */
package yo.lib.stage.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import yo.lib.stage.StageTestSupport;
import yo.lib.stage.model.light.MoonLightInterpolator;

/** The stage's light at Oxford: moonlight on a clear or fair night, and the overcast light of rain, snow and hail */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LightModelTest {
    private StageTestSupport myStage;

    @Before
    public void setUp() throws Exception {
        myStage = new StageTestSupport(null);
    }

    @After
    public void tearDown() {
        myStage.dispose();
    }

    @Test
    public void aClearOrFairNightWithTheMoonUpTakesTheMoonlight() throws Exception {
        // the full moon of Christmas Eve stands high at midnight
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(2026, Calendar.DECEMBER, 24, 0, 0);
        // The moment is set directly rather than through gotoLocalTime, which always picks
        // midsummer; the setWeather call in the loop applies it.
        myStage.momentModel.moment.setLocalTimeMs(c.getTimeInMillis());
        for (String clouds : new String[] {"clear", "fair"}) {
            myStage.setWeather("{\"sky\":{\"clouds\":{\"value\":\"" + clouds + "\"}},\"temperature\":{\"value\":\"0\"}}");
            LightModel light = myStage.stageModel.light;
            // The altitude is read after each apply, so the expected colour matches the moment the
            // light was worked out for.
            float moonAltitude = (float) myStage.stageModel.getAstro().sunMoonState.moon.altitude;
            assertEquals(clouds, (int) new MoonLightInterpolator().get(moonAltitude), light.getAmbientLightColor());
        }
    }

    @Test
    public void overcastLightDimsInRainButNotInSnowOrHail() throws Exception {
        myStage.gotoLocalTime(12);
        int rain = overcastSheetLight("rain");
        assertNotEquals(rain, overcastSheetLight("snow"));
        assertEquals(overcastSheetLight("snow"), overcastSheetLight("hail"));
        // Snow and hail leave the sheet light white, 0xffffff, while rain gives a different
        // colour.
        assertEquals(0xffffff, overcastSheetLight("snow"));
    }

    private int overcastSheetLight(String mode) throws Exception {
        myStage.setWeather("{\"sky\":{\"clouds\":{\"value\":\"overcast\"},\"precipitation\":{\"mode\":\"" + mode + "\",\"intensity\":\"light\"}},\"temperature\":{\"value\":\"0\"}}");
        // Invalidated before each read, so the colour returned follows the weather just set.
        myStage.stageModel.light.invalidateOvercastSheetLight();
        return myStage.stageModel.light.getOvercastSheetLightColor();
    }
}
