/*
 * Checks the valley controller's crickets by watching the MediaPlayer objects it creates. setUp
 * gives every data source a 60 s length with no preparation delay and collects each new player in
 * myPlayers. It sets a clear, 18 degree afternoon with a light wind at 13:00, and only then starts
 * the controller and turns play on. cricketsPlay idles the main looper so posted player work runs,
 * then reports whether any collected player is playing.
 */
package yo.lib.sound;

import android.app.Application;
import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;

import rs.lib.sound.SoundContext;

import yo.lib.stage.StageTestSupport;
import yo.lib.stage.util.DynamicWindModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The valley's ambient sounds follow the time of day and the weather; crickets sing on dry summer nights */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValleySoundControllerTest {
    private StageTestSupport myStage;
    private SoundContext mySoundContext;
    private DynamicWindModel myWind;
    private ValleySoundController myController;
    private final ArrayList<MediaPlayer> myPlayers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // MediaInfo holds a duration of 60000 ms and a preparation delay of 0, so players get
        // ready without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> myPlayers.add(player));
        mySoundContext = new SoundContext(RuntimeEnvironment.getApplication(), "sound");
        myStage = new StageTestSupport(mySoundContext);
        // The wind model is bound to the stage model before the controller takes it.
        myWind = new DynamicWindModel();
        myWind.setStageModel(myStage.stageModel);
        myStage.setWeather("{\"sky\":{\"clouds\":{\"value\":\"clear\"}},\"temperature\":{\"value\":\"18\"},\"wind\":{\"speed\":{\"value\":\"3\"}}}");
        myStage.gotoLocalTime(13);
        myController = new ValleySoundController(myStage.stageModel, myWind);
        myController.start();
        myController.setPlay(true);
    }

    @After
    public void tearDown() {
        myController.dispose();
        myWind.dispose();
        myStage.dispose();
        mySoundContext.release();
    }

    private boolean cricketsPlay() {
        ShadowLooper.idleMainLooper();
        for (MediaPlayer player : myPlayers) {
            if (player.isPlaying()) return true;
        }
        return false;
    }

    @Test
    public void cricketsSingOnDrySummerNights() throws Exception {
        assertFalse("no crickets at noon", cricketsPlay());

        myStage.gotoLocalTime(22);
        assertTrue("crickets after dusk", cricketsPlay());
        // Exactly one player has been created by the time the crickets first play.
        assertEquals(1, myPlayers.size());

        myStage.setWeather("{\"sky\":{\"clouds\":{\"value\":\"mostlyCloudy\"},\"precipitation\":{\"mode\":\"rain\",\"intensity\":\"light\"}},\"temperature\":{\"value\":\"15\"}}");
        // Light rain at 15 degrees stops the playing; clear skies at the same temperature start it
        // again.
        assertFalse("the rain silences them", cricketsPlay());

        myStage.setWeather("{\"sky\":{\"clouds\":{\"value\":\"clear\"}},\"temperature\":{\"value\":\"15\"}}");
        assertTrue(cricketsPlay());
        // Turning play off stops the crickets even on a clear night.
        myController.setPlay(false);
        assertFalse("paused with the stage", cricketsPlay());
    }
}
