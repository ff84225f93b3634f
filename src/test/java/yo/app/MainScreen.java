package yo.app;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import rs.lib.render.Point2;
import rs.lib.render.DisplayObject;
import rs.lib.ui3.DisplayUtil;
import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.lib.model.server.YoServer;
import yo.server.WeatherServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the main screen as a user has it. Starts MainActivity as Android does, pointed at
 * the weather server replacement, waits until the splash has gone, and touches the stage through
 * the GL view as a finger does.
 */
final class MainScreen {
    /**
     * Static, so one server serves every test in the JVM.
     */
    private static WeatherServer server;

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final AppController app;

    private MainScreen(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.app = ((MainFragment) activity.getMainFragment()).getAppController();
    }

    /** Call before Host starts (in @BeforeClass), so that the app asks this machine. */
    static void startServer() throws Exception {
        // Port 0 takes a free port, which getUrl then carries. A server already running is reused.
        if (server == null) server = WeatherServer.start("127.0.0.1", 0);
        // Set on every call, so the property is there even when the server is reused.
        System.setProperty(YoServer.SERVER_URL_PROPERTY, server.getUrl());
    }

    static MainScreen open(Intent intent) {
        // a crash on the GL thread is printed, so that a test that then times out shows its cause
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace(System.out));
        MainScreen screen = new MainScreen(Robolectric.buildActivity(MainActivity.class, intent).setup());
        // Callers start with the splash gone and the stage built.
        waitFor("the splash hides", () -> screen.activity.findViewById(R.id.splash_view).getVisibility() != View.VISIBLE);
        return screen;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // 40 s deadline. The condition is checked before each idle, so one that already holds
        // returns at once.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            idle();
        }
    }

    static void idle() {
        // The main looper's clock advances 10 ms per round, and the 5 ms real sleep gives the GL
        // thread time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked, so callers need not declare it.
            throw new RuntimeException(e);
        }
    }

    /** Runs on the GL thread, where the stage lives, and returns its result. */
    <T> T onGl(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        // Posted, then awaited with idles, so the main looper keeps running while the GL thread
        // works.
        app.glThreadController.post(task);
        waitFor("the GL thread runs the call", task::isDone);
        // An exception from the call comes back wrapped by FutureTask.get.
        return task.get();
    }

    /** The stage point at the given fraction of the object's width and height. */
    Point2 pointOf(DisplayObject object, float fx, float fy) throws Exception {
        // Fractions of the object's size: width 200 at fx 0.5 is local x 100, then mapped to the
        // stage.
        return onGl(() -> DisplayUtil.localToGlobal(object,
                new Point2(DisplayUtil.getWidth2(object) * fx, DisplayUtil.getHeight2(object) * fy)));
    }

    /** A finger moves from one stage point to the other in steps, and lifts. */
    void drag(Point2 from, Point2 to) throws Exception {
        // Every event of the gesture shares the down time of its start.
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, from.x, from.y);
        // Five moves, each a fifth of the way; the last lands on `to`, where the finger lifts.
        for (int i = 1; i <= 5; i++) {
            touch(down, MotionEvent.ACTION_MOVE, from.x + (to.x - from.x) * i / 5, from.y + (to.y - from.y) * i / 5);
        }
        touch(down, MotionEvent.ACTION_UP, to.x, to.y);
    }

    void tap(Point2 at) throws Exception {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, at.x, at.y);
        touch(down, MotionEvent.ACTION_UP, at.x, at.y);
    }

    private void touch(long down, int action, float x, float y) throws Exception {
        // Meta state 0: no modifier keys.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        app.getViewHolder().glView.dispatchTouchEvent(event);
        event.recycle();
        // A no-op round trip through the GL thread after each event, before the next event or
        // check.
        onGl(() -> null);
    }

    /** On the stage, and it and all its parents visible. */
    static boolean shows(DisplayObject object) {
        // A null stage means the object is not on the stage.
        if (object == null || object.stage == null) return false;
        for (DisplayObject o = object; o != null; o = o.parent) {
            // Only visibility flags are checked, on the object and every parent; alpha is not.
            if (!o.isVisible()) return false;
        }
        return true;
    }

    /** Opens the main menu with the header's menu button and clicks the item with the title. */
    void clickMenuItem(String title) throws Exception {
        tap(pointOf(app.getViewHolder().stageView.getHeaderPanel().getHeaderBar().endButton, 0.5f, 0.5f));
        waitFor("the menu opens", () -> {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing();
        });
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.overflow_menu_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // With a null convert view each row is built fresh and matched by any TextView inside
            // it.
            if (shows(list.getAdapter().getView(i, null, list), title)) {
                // Clicked with a null view; position and id are both i.
                list.performItemClick(null, i, i);
                idle();
                // The popup is dismissed after the click, with an idle on each side.
                popup.dismiss();
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static boolean shows(View view, String text) {
        // getText is a CharSequence, possibly styled, so contentEquals compares its characters
        // exactly.
        if (view instanceof TextView) return text.contentEquals(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
