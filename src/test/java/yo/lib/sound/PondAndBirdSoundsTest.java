/*
 * Checks which sounds the bird, frog, duck, pond and rooster controllers schedule and which clips
 * they load. The stage is fixed by StageTestSupport at local noon with overcast skies, light rain
 * and 15 degrees. setUp swaps the context's timer queue for one that only records events in
 * myScheduled, so a test can count what an update scheduled or run the events itself with
 * runScheduled. record replaces a controller's pool with a SoundManager that notes each loaded
 * clip path. tearDown releases the three shared objects in the reverse order of their creation.
 */
package yo.lib.sound;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import rs.lib.sound.SoundContext;
import rs.lib.sound.SoundManager;
import rs.lib.time.TimerEvent;
import rs.lib.time.TimerQueue;

import yo.lib.outdoor.RoosterSoundController;
import yo.lib.stage.StageTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** Birds, frogs, ducks, the pond's birds and the village rooster at a summer noon in light rain: the sounds they schedule and play */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PondAndBirdSoundsTest {
    private StageTestSupport myStage;
    private SoundContext mySoundContext;
    private UniversalSoundContext myContext;
    /** The sounds scheduled, run here at once instead of after their delays */
    private final ArrayList<TimerEvent> myScheduled = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The "sound" folder name matches the asset folder from which the clip tests later open
        // each played path.
        mySoundContext = new SoundContext(RuntimeEnvironment.getApplication(), "sound");
        myStage = new StageTestSupport(mySoundContext);
        myStage.gotoLocalTime(12);
        myStage.setWeather("{\"sky\":{\"clouds\":{\"value\":\"overcast\"},\"precipitation\":{\"mode\":\"rain\",\"intensity\":\"light\"}},\"temperature\":{\"value\":\"15\"}}");
        myContext = new UniversalSoundContext(mySoundContext, myStage.stageModel);
        // Nothing runs on a timer: added events wait in the list until runScheduled runs them. A
        // controller that cancels an event takes it out again, which the duck test sees as a
        // replaced or empty list.
        myContext.timerQueue = new TimerQueue() {
            @Override
            public TimerEvent addEvent(TimerEvent event) {
                myScheduled.add(event);
                return event;
            }

            @Override
            public void removeEvent(TimerEvent event) {
                myScheduled.remove(event);
            }
        };
        // Read after the queue is replaced and before any controller exists; setWeather reads
        // again after each change.
        myContext.readStageModel();
    }

    @After
    public void tearDown() {
        myContext.dispose();
        myStage.dispose();
        mySoundContext.release();
    }

    @Test
    public void lightRainSpacesBirdsAndFrogsOutInsteadOfSilencingThem() {
        // Each update in light rain adds one event, so the count goes from 0 to 1 to 2. A
        // controller silenced by the rain would leave the count unchanged.
        new BirdMultiSoundController1(myContext).update();
        assertEquals(1, myScheduled.size());
        new FrogMultiSoundController(myContext).update();
        assertEquals(2, myScheduled.size());
    }

    @Test
    public void heronsAreHeardAtThePond() {
        PondSoundController pond = new PondSoundController(myContext);
        ArrayList<String> played = record(pond);
        pond.update();
        // Runs 300 events in order. The assertion message is the number of clips loaded.
        runScheduled(300);
        boolean heron = false;
        for (String path : played) heron |= path.startsWith("yolib/heron-");
        assertTrue(String.valueOf(played.size()), heron);
    }

    @Test
    public void ducksPlayTheClipsThatShip() throws Exception {
        DuckMultiSoundController ducks = new DuckMultiSoundController(myContext);
        ArrayList<String> played = record(ducks);
        ducks.update();
        // Thirty runs loaded exactly thirty clips, one per event. Opening each as sound/<path>.mp3
        // throws if the asset is missing, which fails the test.
        runScheduled(30);
        assertEquals(30, played.size());
        for (String path : played) RuntimeEnvironment.getApplication().getAssets().open("sound/" + path + ".mp3").close();
    }

    @Test
    public void ducksFallSilentInRainAndFrostAndSpaceOutInLightRain() throws Exception {
        DuckMultiSoundController ducks = new DuckMultiSoundController(myContext);
        ducks.update();
        assertEquals(1, myScheduled.size());
        // The one event scheduled in light rain, kept so it can be compared by identity after the
        // rain stops.
        TimerEvent inLightRain = myScheduled.get(0);
        // once the rain stops the ducks call sooner: the spaced-out call makes way for another
        setWeather("{\"mode\":\"no\"}", 15);
        ducks.update();
        assertEquals(1, myScheduled.size());
        assertNotSame(inLightRain, myScheduled.get(0));
        // Regular rain, and then frost at -3 degrees with no precipitation, each leave nothing
        // scheduled.
        setWeather("{\"mode\":\"rain\",\"intensity\":\"regular\"}", 15);
        ducks.update();
        assertTrue(myScheduled.isEmpty());
        setWeather("{\"mode\":\"no\"}", -3);
        ducks.update();
        assertTrue(myScheduled.isEmpty());
    }

    @Test
    public void roosterCrowsWithTheClipsThatShip() throws Exception {
        RoosterSoundController rooster = new RoosterSoundController(myContext);
        ArrayList<String> played = record(rooster);
        // The rooster is driven through updateSchedule rather than update.
        rooster.updateSchedule();
        runScheduled(30);
        assertTrue(played.stream().anyMatch(path -> path.startsWith("yolib/rooster-")));
        for (String path : played) RuntimeEnvironment.getApplication().getAssets().open("sound/" + path + ".mp3").close();
    }

    /** Lays the precipitation and temperature over the moment and lets the context read them */
    private void setWeather(String precipitation, int temperature) throws Exception {
        // The clouds stay overcast. The precipitation fragment is inserted raw and the temperature
        // as a quoted string, so -3 becomes "-3".
        myStage.setWeather("{\"sky\":{\"clouds\":{\"value\":\"overcast\"},\"precipitation\":" + precipitation + "},\"temperature\":{\"value\":\"" + temperature + "\"}}");
        myContext.readStageModel();
    }

    /** The paths of the clips that the controller plays */
    private ArrayList<String> record(MultiSoundController controller) {
        ArrayList<String> played = new ArrayList<>();
        // Clips still load through the real SoundManager, so playback goes on while each path is
        // noted. Call this before the controller's first update so that no clip bypasses it.
        controller.myPool = new SoundManager(mySoundContext) {
            @Override
            public synchronized Clip loadClip(String path) {
                played.add(path);
                return super.loadClip(path);
            }
        };
        return played;
    }

    /** Runs the first scheduled sounds; each schedules the next one */
    private void runScheduled(int n) {
        // Takes events from the front, so they run in the order they were scheduled. remove(0)
        // throws if a run leaves the list empty before n is reached.
        for (int i = 0; i < n; i++) myScheduled.remove(0).run(false);
    }
}
