package yo.daydream;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.server.YoServer;
import yo.lib.stage.YoStage;
import yo.server.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen saver as the system attaches it to its window: the scene's GL view fills its content,
 * the GL host's render thread builds the stage with the landscape of the selected location, and a
 * tap ends the dream.
 */
@RunWith(RobolectricTestRunner.class)
public class YoDreamServiceTest {
    private static WeatherServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) server = WeatherServer.start("127.0.0.1", 0);
        System.setProperty(YoServer.SERVER_URL_PROPERTY, server.getUrl());
    }

    @Test
    public void attachedDreamShowsTheLandscapeAndEndsOnATap() throws Exception {
        // Only create() is run here; attaching is driven by hand below, in the system's order.
        YoDreamService service = Robolectric.buildService(YoDreamService.class).create().get();
        // The system gives a dream a window of its own before attaching it; an activity's window
        // stands for it here.
        ActivityController<Activity> windowOwner = Robolectric.buildActivity(Activity.class).setup();
        // DreamService keeps its window in mWindow; it has to be set before onAttachedToWindow,
        // which builds the dream's content there.
        ReflectionHelpers.setField(service, "mWindow", windowOwner.get().getWindow());

        service.onAttachedToWindow();
        // The dream is attached first and then started, as the system does.
        service.onDreamingStarted();

        ViewGroup content = service.findViewById(R.id.main_content);
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof GLSurfaceView);

        DreamController screen = ReflectionHelpers.getField(service, "screen");
        long end = System.currentTimeMillis() + 40000;
        // The service's exitListenerAdded flag is the signal waited for; the stage is read only
        // once it is true.
        while (!(boolean) ReflectionHelpers.getField(service, "exitListenerAdded")) {
            if (System.currentTimeMillis() > end) fail("the dream's stage never starts");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        YoStage yoStage = screen.getStageController().getYoStage();
        String selectedId = Host.geti().getHostModel().getLocationManager().getSelectedId();
        // The landscape on the stage must be the one the host model assigns to the selected
        // location.
        assertEquals(Host.getInstance().getHostModel().getLocationLandscapeId(selectedId), yoStage.getLandscape().info.getId());
        assertEquals("the stage fills the dream's content", content.getWidth(), yoStage.getWidth(), 0);

        // a tap on the screen saver ends it
        View glView = content.getChildAt(0);
        long down = SystemClock.uptimeMillis();
        // A down at (100, 100) and an up 50 ms later at the same point make a tap.
        glView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        glView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        end = System.currentTimeMillis() + 10000;
        // isStoppedBySelf becomes true once the service ends itself; the deadline here is 10 s.
        while (!shadowOf(service).isStoppedBySelf()) {
            if (System.currentTimeMillis() > end) fail("a tap does not end the dream");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        // Dreaming stops before the window goes, the reverse of the start order.
        service.onDreamingStopped();
        // the window goes with its views, then the dream hears of it
        windowOwner.pause().stop().destroy();
        service.onDetachedFromWindow();
    }
}
