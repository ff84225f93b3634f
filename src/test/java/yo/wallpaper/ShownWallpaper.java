package yo.wallpaper;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import sun.misc.Unsafe;
import yo.lib.model.server.YoServer;
import yo.lib.stage.YoStage;
import yo.server.WeatherServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live wallpaper as the system starts it for the home screen, for the wallpaper tests: the
 * service makes an engine, attaches it (not as a preview), gives it a 1080x1920 surface and shows
 * it. The GL host stand-ins run its render thread, where the engine builds the stage for the home
 * location behind its wait screen; the weather comes from the server replacement. Host starts once
 * a test JVM, so each test class shows one wallpaper.
 */
class ShownWallpaper {
    /**
     * Static, so the server starts once per JVM and later wallpapers reuse it; port 0 takes any
     * free port.
     */
    private static WeatherServer server;
    final Wallpaper.WallpaperEngine engine;

    ShownWallpaper() throws Exception {
        if (server == null) server = WeatherServer.start("127.0.0.1", 0);
        // Set before the service is built so that YoServer reads the replacement's url.
        System.setProperty(YoServer.SERVER_URL_PROPERTY, server.getUrl());
        Wallpaper service = Robolectric.buildService(Wallpaper.class).create().get();
        engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
        // Must come before onCreate, since isPreview() reads this connection.
        attachAsHomeScreenWallpaper();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        // The stage takes this size; WallpaperTest checks 1080 by 1920.
        engine.onSurfaceChanged(holder, PixelFormat.RGB_565, 1080, 1920);
        engine.onVisibilityChanged(true);
        // waitScreen is null until the view is built, and its visibility is read on the render
        // thread.
        assertTrue("the wait screen goes once the stage is shown", waitFor(() ->
                engine.getView().waitScreen != null && !onGlThread(() -> engine.getView().waitScreen.isVisible())));
        // the start ends on the main thread and hands back to the render thread
        shadowOf(Looper.getMainLooper()).idle();
        // An empty call that returns only after the render thread has run what the main thread
        // handed to it.
        onGlThread(() -> null);
    }

    YoStage yoStage() {
        return engine.getView().viewController.yoStage;
    }

    /**
     * The system attaches each engine to its connection before onCreate, and isPreview() reads
     * it. Nothing of the connection is used here beyond its preview flag, which stays false.
     */
    private void attachAsHomeScreenWallpaper() throws Exception {
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        // allocateInstance skips every constructor, so all fields keep their defaults and the
        // preview flag is false.
        Object connection = ((Unsafe) field.get(null)).allocateInstance(
                Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", connection);
    }

    /**
     * Runs the call on the engine's render thread after all work posted before it, and returns
     * its result.
     */
    <T> T onGlThread(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // The handler runs posts in order, so the call sees all work posted earlier.
        engine.handler.post(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                error.set(e);
            }
            done.countDown();
        });
        long end = System.currentTimeMillis() + 10000;
        // The main looper keeps running while waiting, so render-thread work that waits on the
        // main thread can finish; after 10 s the test fails.
        while (!done.await(5, TimeUnit.MILLISECONDS)) {
            if (System.currentTimeMillis() > end) fail("the render thread does not answer");
            shadowOf(Looper.getMainLooper()).idle();
        }
        // An exception from the call is thrown again on the test thread.
        if (error.get() != null) throw error.get();
        return result.get();
    }

    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // After 40 s this returns false instead of failing, so callers assert with their own
        // message.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) return false;
            // Advances the main looper's clock by 10 ms; the sleep gives the render thread time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        return true;
    }
}
