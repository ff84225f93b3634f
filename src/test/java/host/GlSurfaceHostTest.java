/*
 * Checks that a GL surface host drives its RenderContext on a thread of its own. A GlView laid out
 * in a Robolectric activity must create the context and draw frames at its size. It must run
 * posted work on that thread, stop drawing while paused and create the context again on resume. A
 * wallpaper engine that is given a renderer must create it, draw, and size the stage from
 * onSurfaceChanged. Semaphores count signals from the GL thread, and each wait has a timeout.
 */
package host;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import rs.lib.AppContext;
import rs.lib.gl.GLWallpaperService;
import rs.lib.gl.view.GlView;
import rs.lib.render.RenderContext;
import rs.lib.thread.AbstractThreadController;
import rs.lib.thread.GlSurfaceThreadController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GlSurfaceHostTest {

    @Test
    public void laidOutViewDrivesItsRendererOnTheRenderThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.initialize(activity.getApplication());
        GlView view = new GlView(activity);
        view.setEGLContextClientVersion(2);
        GlSurfaceThreadController controller = new GlSurfaceThreadController(view);
        RenderContext renderer = new RenderContext(controller, "test");
        // Each created signal releases one permit, and a later acquire consumes it, so every
        // creation can be awaited on its own.
        Semaphore created = new Semaphore(0);
        renderer.createdSignal.add(e -> created.release());
        Semaphore frames = new Semaphore(0);
        renderer.onFrameTask = frames::release;
        view.setRenderer(renderer);
        // In WHEN_DIRTY mode a frame comes only on a request or a surface change, so each awaited
        // frame follows from a step of the test.
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // These 320x240 layout params set the surface size, and through it the stage size checked
        // below.
        activity.setContentView(view, new ViewGroup.LayoutParams(320, 240));
        // Running the main looper's pending work lays out and attaches the view, which creates its
        // surface.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(created.tryAcquire(10, TimeUnit.SECONDS));
        assertTrue(frames.tryAcquire(10, TimeUnit.SECONDS));
        assertEquals(320, renderer.stage.getWidth());
        assertEquals(240, renderer.stage.getHeight());

        // Permits left by earlier frames are dropped, so the next acquire needs the frame from
        // this requestRender.
        frames.drainPermits();
        view.requestRender();
        assertTrue(frames.tryAcquire(10, TimeUnit.SECONDS));

        AtomicReference<Thread> ranOn = new AtomicReference<>();
        CountDownLatch ran = new CountDownLatch(1);
        controller.post(() -> {
            ranOn.set(Thread.currentThread());
            ran.countDown();
        });
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        // The posted runnable must run on the thread the controller reports, and not on the test
        // thread.
        assertSame(controller.getThread2(), ranOn.get());
        assertFalse(ranOn.get() == Thread.currentThread());

        // paused, no frame comes; resumed, the lost context is created again
        view.onPause();
        // Gives the render thread time to take the pause before the next request is made.
        Thread.sleep(100);
        frames.drainPermits();
        view.requestRender();
        // Going 300 ms with no frame is taken to mean that no frame is drawn while the view is
        // paused.
        assertFalse(frames.tryAcquire(300, TimeUnit.MILLISECONDS));
        view.onResume();
        assertTrue(created.tryAcquire(10, TimeUnit.SECONDS));
        assertTrue(frames.tryAcquire(10, TimeUnit.SECONDS));
    }

    @Test
    public void wallpaperEngineDrawsThroughItsGlThread() throws Exception {
        AppContext.initialize(org.robolectric.RuntimeEnvironment.getApplication());
        GLWallpaperService service = Robolectric.setupService(GLWallpaperService.class);
        final GLWallpaperService.Engine engine = (GLWallpaperService.Engine) service.onCreateEngine();
        // Posting through queueEvent puts posted work on the engine's GL thread.
        AbstractThreadController controller = new AbstractThreadController() {
            @Override
            public void post(Runnable runnable) {
                engine.queueEvent(runnable);
            }
        };
        RenderContext renderer = new RenderContext(controller, "wallpaper");
        Semaphore created = new Semaphore(0);
        renderer.createdSignal.add(e -> created.release());
        Semaphore frames = new Semaphore(0);
        renderer.onFrameTask = frames::release;
        engine.setEglContextClientVersion(2);
        engine.setRenderer(renderer);

        // The surface callbacks are called directly, since no system wallpaper host attaches this
        // engine; their 480x800 size reaches the renderer.
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 480, 800);
        assertTrue(created.tryAcquire(10, TimeUnit.SECONDS));
        // Two frames must arrive within ten seconds.
        assertTrue(frames.tryAcquire(2, 10, TimeUnit.SECONDS));
        // The 800 is the height passed to onSurfaceChanged.
        assertEquals(800, renderer.stage.getHeight());
        engine.onDestroy();
    }
}
