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

import yo.lib.stage.StageTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Birds, frogs and the pond's birds at a summer noon in light rain: the sounds they schedule and play */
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
        mySoundContext = new SoundContext(RuntimeEnvironment.getApplication(), "sound");
        myStage = new StageTestSupport(mySoundContext);
        myStage.gotoLocalTime(12);
        myStage.setWeather("{\"sky\":{\"clouds\":{\"value\":\"overcast\"},\"precipitation\":{\"mode\":\"rain\",\"intensity\":\"light\"}},\"temperature\":{\"value\":\"15\"}}");
        myContext = new UniversalSoundContext(mySoundContext, myStage.stageModel);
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
        new BirdMultiSoundController1(myContext).update();
        assertEquals(1, myScheduled.size());
        new FrogMultiSoundController(myContext).update();
        assertEquals(2, myScheduled.size());
    }

    @Test
    public void heronsAreHeardAtThePond() {
        PondSoundController pond = new PondSoundController(myContext);
        ArrayList<String> played = new ArrayList<>();
        pond.myPool = new SoundManager(mySoundContext) {
            @Override
            public synchronized Clip loadClip(String path) {
                played.add(path);
                return super.loadClip(path);
            }
        };
        pond.update();
        // each sound schedules the next one
        for (int i = 0; i < 300; i++) myScheduled.remove(0).run(false);
        boolean heron = false;
        for (String path : played) heron |= path.startsWith("yolib/heron-");
        assertTrue(String.valueOf(played.size()), heron);
    }
}
