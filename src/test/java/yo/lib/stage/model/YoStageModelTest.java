/*
 * Checks that a YoStageModel at Oxford, built by StageTestSupport without sound, passes time and
 * weather on to its sky, light, air and thunder, and to a DynamicWindModel bound to it. setUp adds
 * an onChange listener that collects every delta in myDeltas; tests clear the list before a change
 * and check it afterwards. gotoLocalTime and setWeather go through StageTestSupport. It applies
 * the moment, the stage and the sky after each change, so the assertions read settled values.
 */
package yo.lib.stage.model;

import android.app.Application;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.render.Point2;

import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.StageTestSupport;
import yo.lib.stage.sky.model.SkyModel;
import yo.lib.stage.util.DynamicWindModel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The stage model over a moment at Oxford: the sky follows the time of day and the weather */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class YoStageModelTest {
    private StageTestSupport myStage;
    private MomentModel myMomentModel;
    private YoStageModel myStageModel;
    private final ArrayList<YoStageModelDelta> myDeltas = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        myStage = new StageTestSupport(null);
        myMomentModel = myStage.momentModel;
        myStageModel = myStage.stageModel;
        myStageModel.onChange.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                // onChange events are taken as ValueEvents carrying a YoStageModelDelta; any other
                // event would fail the cast.
                myDeltas.add((YoStageModelDelta) ((ValueEvent) e).value);
            }
        });
    }

    @After
    public void tearDown() {
        myStage.dispose();
    }

    private void gotoLocalTime(int hour) {
        myStage.gotoLocalTime(hour);
    }

    private void setWeather(String json) throws Exception {
        myStage.setWeather(json);
    }

    /**
     * Returns the HSV value, from 0 for black to 1 for full brightness.
     */
    private static float brightness(int rgb) {
        float[] hsv = new float[3];
        Color.colorToHSV(rgb, hsv);
        return hsv[2];
    }

    @Test
    public void skyFollowsTheTimeOfDay() throws Exception {
        setWeather("{\"sky\":{\"clouds\":{\"value\":\"clear\"}},\"temperature\":{\"value\":\"20\"}}");
        SkyModel sky = myStageModel.getSkyModel();

        gotoLocalTime(13);
        assertTrue(myMomentModel.astro.sunMoonState.sun.elevation > 40);
        assertTrue(sky.isSunVisible());
        Point2 sun = sky.getSunPoint(new Point2());
        assertNotNull(sun);
        // Screen y grows downward and the sky is 1000 high, so a y below 500 puts the sun in the
        // upper half.
        assertTrue("sun high in the sky, y=" + sun.y, sun.y < sky.getHeight() / 2);
        // The gradient colour at ratio 0 is kept as the noon value, to be compared with the same
        // ratio at night.
        int dayTop = sky.findGradientColorForRatio(0);
        int dayLight = myStageModel.light.getAmbientLightColor();
        assertFalse(myStageModel.light.isDarkForHuman());

        myDeltas.clear();
        gotoLocalTime(1);
        assertTrue(myMomentModel.astro.sunMoonState.sun.elevation < 0);
        assertFalse(sky.isSunVisible());
        // At night the sun point lies below the sky's bottom edge (y > 1000), while the moon still
        // has a point.
        assertTrue(sky.getSunPoint(new Point2()).y > sky.getHeight());
        assertNotNull(sky.getMoonPoint(new Point2()));
        assertTrue(myStageModel.light.isDarkForHuman());
        // a blue sky at noon, a dark one at night, and darker light
        assertTrue(Color.blue(dayTop) > Color.red(dayTop) && brightness(dayTop) > 0.6f);
        assertTrue(brightness(sky.findGradientColorForRatio(0)) < 0.35f);
        assertTrue(brightness(myStageModel.light.getAmbientLightColor()) < brightness(dayLight));
        assertFalse("the change reached the stage listeners", myDeltas.isEmpty());
    }

    @Test
    public void weatherReachesTheSky() throws Exception {
        gotoLocalTime(13);
        // A clear, calm baseline with unlimited visibility for the light, mist and wind
        // comparisons.
        setWeather("{\"sky\":{\"clouds\":{\"value\":\"clear\"}},\"wind\":{\"speed\":{\"value\":\"0\"}},\"visibility\":{\"value\":\"unlimited\"}}");
        SkyModel sky = myStageModel.getSkyModel();
        assertFalse(sky.isCoveredWithClouds());
        int clearLight = myStageModel.light.getAmbientLightColor();
        float clearMist = myStageModel.air.getMistK();
        // The wind model is bound after the clear weather is set, so its first speed is the calm
        // one; abs ignores the direction.
        DynamicWindModel wind = new DynamicWindModel();
        wind.setStageModel(myStageModel);
        float calm = Math.abs(wind.getSpeed());

        myDeltas.clear();
        setWeather("{\"sky\":{\"clouds\":{\"value\":\"overcast\"},\"precipitation\":{\"mode\":\"snow\",\"intensity\":\"regular\"},"
            + "\"mist\":{\"type\":\"fog\"}},\"wind\":{\"speed\":{\"value\":\"12\"}},\"visibility\":{\"value\":\"300\"},\"temperature\":{\"value\":\"-5\"}}");
        // The last delta must carry the weather flag; the list was cleared just before the change.
        assertTrue(myDeltas.get(myDeltas.size() - 1).weather);
        assertTrue(sky.isCoveredWithClouds());
        assertFalse(sky.isSunVisible());
        assertTrue(myMomentModel.weather.sky.precipitation.isSnow());
        // the overcast sky dims the light, the fog thickens the air, the wind blows
        assertTrue(brightness(myStageModel.light.getAmbientLightColor()) < brightness(clearLight));
        assertTrue(myStageModel.air.getMistK() > clearMist);
        // With a wind speed of 12 set, the model's speed must rise more than 5 above the calm
        // value.
        assertTrue(Math.abs(wind.getSpeed()) > calm + 5);
        wind.dispose();
    }

    @Test
    public void thunderstormFlashes() throws Exception {
        gotoLocalTime(13);
        setWeather("{\"sky\":{\"clouds\":{\"value\":\"overcast\"},\"thunderstorm\":{},\"precipitation\":{\"mode\":\"rain\",\"intensity\":\"heavy\"}}}");
        final boolean[] flashed = {false};
        // The listener notes isFlash at each flash start, and runUntil polls until a flash has
        // been seen.
        myStageModel.thunder.onFlashStart.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                flashed[0] = myStageModel.thunder.isFlash();
            }
        });
        assertFalse(myStageModel.thunder.isFlash());
        myStageModel.setPlay(true);
        ModelTestSupport.runUntil(() -> flashed[0]);
        // While the flash is on, its cover alpha is above zero.
        assertTrue(myStageModel.thunder.findFlashCoverAlpha() > 0);
        // Stopping play ends the flash at once.
        myStageModel.setPlay(false);
        assertFalse(myStageModel.thunder.isFlash());
    }
}
