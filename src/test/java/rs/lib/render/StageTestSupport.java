package rs.lib.render;

import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import rs.lib.AppContext;
import rs.lib.bitmap.IntBitmap;
import rs.lib.thread.AbstractThreadController;

/**
 * Runs a test body on its own render thread, as the app's GL thread runs the stage: the renderer
 * and stage come from RenderContext's surface callbacks. Robolectric has no GPU, so GL calls draw
 * nothing; the thread's posts wait for the next frame as GLSurfaceView.queueEvent makes them.
 */
public final class StageTestSupport {

    /**
     * Makes AppContext.initialize run only once for all calls that share this class.
     */
    private static boolean ourAppStarted;

    public interface Body {
        void run(RenderContext renderer, Stage stage) throws Exception;
    }

    static final class FrameThreadController extends AbstractThreadController {
        @Override
        public void post(Runnable runnable) {
            // Every post takes the delayed path with zero delay.
            postDelayed(runnable, 0);
        }
    }

    public static void onRenderThread(final Body body) throws Throwable {
        if (!ourAppStarted) {
            AppContext.initialize(RuntimeEnvironment.getApplication());
            ourAppStarted = true;
        }
        final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                FrameThreadController controller = new FrameThreadController();
                // The controller is bound to the thread made here, so render-thread work runs on
                // this thread.
                controller.setThread(Thread.currentThread());
                try {
                    RenderContext renderer = new RenderContext(controller, "test");
                    // The callbacks run in the order GLSurfaceView uses: created first, then
                    // changed. This gives an 800 by 600 stage.
                    renderer.onSurfaceCreated(null, null);
                    renderer.onSurfaceChanged(null, 800, 600);
                    body.run(renderer, renderer.stage);
                    // This is reached only when the body returns normally. The controller is
                    // disposed in every case.
                    renderer.dispose();
                } catch (Throwable e) {
                    // Any failure, assertion errors included, is kept and thrown again on the
                    // JUnit thread.
                    failure.set(e);
                } finally {
                    controller.dispose();
                }
            }
        }, "render");
        t.start();
        // The wait is capped at 20 s.
        t.join(20000);
        if (failure.get() != null) throw failure.get();
    }

    /** One frame: the stage is laid out and drawn, and the tasks due on the render thread run. */
    public static void frame(RenderContext renderer) {
        renderer.onDrawFrame(null);
    }

    /** A texture of the given size whose pixels are set, registered with the renderer. */
    public static BaseTexture texture(RenderContext renderer, int width, int height) {
        BaseTexture texture = renderer.getDefaultTexture();
        // Gives the renderer's default texture new pixel data and returns that same texture.
        texture.setData(IntBitmap.create(width, height));
        return texture;
    }

    public static void touch(Stage stage, int action, float x, float y) {
        // Down time and event time are 0. The event is recycled right after dispatch, so handlers
        // must not keep it.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        stage.dispatchTouch(e, System.currentTimeMillis());
        e.recycle();
    }
}
