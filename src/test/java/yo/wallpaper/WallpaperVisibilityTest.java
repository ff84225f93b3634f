/*
 * Checks that a shown wallpaper's stage stops playing when the engine is hidden and plays again
 * when it is shown. After onDestroy, the engine's render thread has to end within five seconds.
 */
package yo.wallpaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.lib.stage.YoStage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A hidden wallpaper sleeps and wakes when shown again; a destroyed engine ends its render thread.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperVisibilityTest {
    @Test
    public void hiddenWallpaperSleepsAndDestroyedOneEndsItsRenderThread() throws Exception {
        ShownWallpaper wallpaper = new ShownWallpaper();
        YoStage yoStage = wallpaper.yoStage();
        wallpaper.engine.onVisibilityChanged(false);
        assertFalse("hidden, the stage stops playing", wallpaper.onGlThread(yoStage::isPlay));
        wallpaper.engine.onVisibilityChanged(true);
        assertTrue(wallpaper.onGlThread(yoStage::isPlay));

        // Running Thread::currentThread on the render thread hands back that thread, so it can be
        // joined after the engine is gone.
        Thread renderThread = wallpaper.onGlThread(Thread::currentThread);
        wallpaper.engine.onDestroy();
        // The join waits at most five seconds and does not fail on its own; the next assert fails
        // if the thread is still running.
        renderThread.join(5000);
        assertFalse(renderThread.isAlive());
    }
}
