/*
 * Tests SoundManager clip loading and playback. Clips load from assets under the context's "sound"
 * folder, and one clip is reused whether or not the name ends in ".mp3". A play requested while
 * loading is held until the system pool reports the load done, and no playback happens when the
 * context volume is zero. The test reaches the private android SoundPool and Robolectric's shadow
 * by reflection, to fire the load listener and read the recorded playbacks.
 */
package rs.lib.sound;

import android.media.SoundPool.OnLoadCompleteListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.List;

import rs.lib.AppContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SoundClipTest {
    @Before
    public void setUp() {
        AppContext.initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * getDeclaredField does not search superclasses, so type must be the class that declares the
     * field. setAccessible lets the test read private fields.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void aClipLoadedFromTheAssetsPlaysWhenLoadedWithItsBalanceAndVolume() throws Exception {
        SoundContext context = new SoundContext(RuntimeEnvironment.getApplication(), "sound");
        SoundPool pool = new SoundManager(context);
        SoundPool.Clip clip = pool.loadClip("yolib/light_switch_1");
        // The path is the folder, then the name, with ".mp3" appended.
        assertEquals("sound/yolib/light_switch_1.mp3", clip.path);
        assertSame(clip, pool.loadClip("yolib/light_switch_1.mp3"));

        clip.balance = 1;
        clip.volume = 0.5f;
        clip.play();
        // The clip is still loading, so play() only marks the playback as pending.
        assertTrue(clip.pendingPlay);

        // the system tells the pool that the sound has been decoded
        android.media.SoundPool system = (android.media.SoundPool) field(pool, SoundManager.class, "soundPool");
        ShadowSoundPool shadow = Shadow.extract(system);
        OnLoadCompleteListener listener = (OnLoadCompleteListener) field(shadow, ShadowSoundPool.class, "listener");
        // The load-complete callback takes the pool, a sample id and a status, where status 0
        // means the load succeeded.
        listener.onLoadComplete(system, 0, 0);

        assertFalse(clip.loading);
        assertFalse(clip.pendingPlay);
        List<ShadowSoundPool.Playback> played = (List<ShadowSoundPool.Playback>) field(shadow, ShadowSoundPool.class, "playedSounds");
        assertEquals(1, played.size());
        // fully to the right, at half volume (doubled by the pool's correction)
        assertEquals(0, played.get(0).leftVolume, 0);
        assertEquals(1, played.get(0).rightVolume, 0);

        context.setVolume(0);
        clip.play();
        // With the context volume at 0, play() records no new playback, so the count stays at 1.
        assertEquals(1, played.size());
    }
}
