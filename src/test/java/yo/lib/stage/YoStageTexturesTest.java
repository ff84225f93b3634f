/*
 * Loads the stage's shared textures on a HandlerThread that plays the part of the GL render
 * thread. A GlSurfaceThreadController subclass posts every runnable to that thread's handler and
 * is bound to its thread. The RenderContext and YoStageTextures are built over it, and the
 * composite load task is created and started on that thread. The test thread waits on a latch and
 * polls until the task finishes. It then checks the atlas regions, two sprite-tree symbols and the
 * rain texture.
 */
package yo.lib.stage;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import rs.lib.AppContext;
import rs.lib.atlas.TextureAtlas;
import rs.lib.bitmap.BitmapManager;
import rs.lib.render.RenderContext;
import rs.lib.task.CompositeTask;
import rs.lib.thread.GlSurfaceThreadController;

import yo.lib.model.ModelTestSupport;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The stage's shared textures load from the assets: the sky atlas has the regions that the sky boxes ask for */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class YoStageTexturesTest {
    @Test
    public void skyTexturesLoad() throws Exception {
        AppContext.initialize(RuntimeEnvironment.getApplication());
        // as the Host starts it
        BitmapManager.init(RuntimeEnvironment.getApplication());
        // the render thread, as the GL surface runs it
        HandlerThread gl = new HandlerThread("gl");
        gl.start();
        final Handler handler = new Handler(gl.getLooper());
        GlSurfaceThreadController glThread = new GlSurfaceThreadController(null) {
            @Override
            public void post(Runnable runnable) {
                handler.post(runnable);
            }
        };
        glThread.setThread(gl.getLooper().getThread());
        final RenderContext renderer = new RenderContext(glThread, "test");
        final YoStageTextures textures = new YoStageTextures(renderer);
        // A one-slot array lets the lambda store the task; the latch's countDown and await make
        // that write visible to the test thread.
        final CompositeTask[] task = new CompositeTask[1];
        final CountDownLatch started = new CountDownLatch(1);
        handler.post(() -> {
            task[0] = textures.requestLoadTask();
            task[0].start();
            started.countDown();
        });
        // Fails if the render thread has not started the task within 10 s.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        ModelTestSupport.runUntil(() -> task[0].isFinished());
        // The error's text is the failure message, so a failed load shows its cause.
        assertNull(String.valueOf(task[0].getError()), task[0].getError());
        TextureAtlas sky = textures.skyAtlasTask.getAtlas();
        assertNotNull(sky);
        for (String name : new String[] {"moon_back", "moon_phase_14", "crown", "glow", "plane1", "cloud04", "a1"}) {
            assertNotNull(name, sky.getRegion(name));
        }
        assertNotNull(textures.landscapeShareTask.getSpriteTree().buildDisplayObject("EasterEggSymbol"));
        assertNotNull(textures.aircraftsTask.getSpriteTree().buildDisplayObject("YoBalloon"));
        assertTrue(textures.rainTextureTask.getTexture().getWidth() > 0);
        // Lets the render thread end once the work already queued on it is done.
        gl.quitSafely();
    }
}
