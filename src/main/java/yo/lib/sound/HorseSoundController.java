/*
 * Plays horse sounds (role 0) or cow sounds (role 1) on its own TimerQueue and SoundManager rather
 * than the shared context, so setPlay must be used to pause or resume it. start begins a chain in
 * which each event plays a clip and schedules the next. dispose stops the queue and releases the
 * pool. A second call to dispose only logs an error.
 */
package yo.lib.sound;

import rs.lib.Log2;
import rs.lib.sound.FloatTask;
import rs.lib.sound.SoundContext;
import rs.lib.sound.SoundManager;
import rs.lib.time.TimerEvent;
import rs.lib.time.TimerQueue;
import rs.lib.util.RandomUtil;

public class HorseSoundController {
    public static final String NEIGH_LONG = "horse_neigh_long";
    public static final String[] SNORT = {"horse_snort-01", "horse_snort-02", "horse_snort-03"};
    public static final String[] NEIGH = {"horse_neigh-01", "horse_neigh-02"};
    public static final String[] MOO = {"moo-01", "moo-02", "moo-03", "moo-04"};
    public static final String[] SHEEP = {"sheep1"};
    public FloatTask providePan = null;
    private TimerEvent myPendingEvent;
    private TimerQueue myTimerQueue;
    private float mySoundDelay;
    /**
     * Role 0 picks horse sounds and role 1 picks cow sounds.
     */
    private int myRole = 0;
    private SoundManager myPool;

    public HorseSoundController(SoundContext soundContext, int role) {
        myRole = role;
        myTimerQueue = new TimerQueue();
        myPool = new SoundManager(soundContext);
    }

    public void dispose() {
        if (myPool == null) {
            Log2.error("HorseSoundController disposed for the second time");
            return;
        }
        myTimerQueue.dispose();
        myPool.release();
        myPool = null;
    }

    public void start() {
        // The gap below is uniform over 0 to 300 s, which averages 150 s.
        mySoundDelay = 150000;

        if (!Float.isNaN(mySoundDelay)) {
            scheduleSound();
        }
    }

    private void scheduleSound() {
        long dt = (long) (Math.random() * mySoundDelay * 2);
        String name = null;
        if (myRole == 0) {
            float q = (float) Math.random();
            // The long neigh plays in 5% of cases, a short neigh in 15% (0.05 to 0.2) and a snort
            // in the remaining 80%.
            if (q < 0.05) {
                name = NEIGH_LONG;
            } else if (q < 0.2){
                name = RandomUtil.randomString(NEIGH);
            } else {
                name = RandomUtil.randomString(SNORT);
            }
        }
        else if (myRole == 1) {
            name = RandomUtil.randomString(MOO);
        }

        // Removing any pending event keeps a single chain even if start is called again.
        if (myPendingEvent != null) myTimerQueue.removeEvent(myPendingEvent);

        final String finalName = name;
        myPendingEvent = new TimerEvent(dt) {
            @Override
            public void run(boolean canceled) {
                myPendingEvent = null;
                if (canceled) return;
                startSound(finalName);
                scheduleSound();
            }
        };

        myTimerQueue.addEvent(myPendingEvent);
    }

    public void startSound(String name) {
        String path = "yolib/" + name;
        float volume = 0.2f;
        float pan = 0f;
        // providePan is asked on every play, and its result is clamped to -1..1 below.
        if (providePan != null) pan = providePan.run();

        SoundManager.Clip clip = myPool.loadClip(path);
        clip.loop = 0;
        clip.balance = Math.min(1, Math.max(-1, pan));
        clip.volume = Math.min(1, Math.max(0, volume));
        clip.play();
    }

    public void setPlay(boolean value) {
        // The queue timers and the clip pool are toggled together, so a pause both stops
        // scheduling and mutes the clips.
        myTimerQueue.setRunning(value);
        myPool.setEnabled(value);
    }
}
