package yo.wallpaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The live wallpaper as the system starts it. There is no EGL surface under Robolectric, so the
 * stage itself is never built here: the engine's own logic runs without it.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    @Test
    public void engineRunsItsWorkOnItsRenderThreadAndPausesWhileHidden() throws Exception {
        Wallpaper service = Robolectric.buildService(Wallpaper.class).create().get();
        Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
        engine.onCreate(null);

        final CountDownLatch ran = new CountDownLatch(1);
        final Thread[] renderThread = new Thread[1];
        engine.handler.post(new Runnable() {
            @Override
            public void run() {
                renderThread[0] = Thread.currentThread();
                ran.countDown();
            }
        });
        assertTrue("posted work runs", ran.await(5, TimeUnit.SECONDS));
        assertTrue(renderThread[0].getName().startsWith("GLThread"));

        engine.onVisibilityChanged(false);
        assertTrue(engine.isPaused());
        engine.onVisibilityChanged(true);
        assertFalse(engine.isPaused());

        engine.onDestroy();
        renderThread[0].join(5000);
        assertFalse("the render thread ends with the engine", renderThread[0].isAlive());
    }
}
