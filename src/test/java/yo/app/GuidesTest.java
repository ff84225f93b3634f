package yo.app;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Point2;
import rs.lib.time.Moment;
import yo.app.activity.MainActivity;
import yo.app.view.hud2.MainView;
import yo.host.Host;
import yo.host.model.options.AppSettings;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.ui.timeBar.TimeBar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The main screen's guides, each shown until the user has done what it asks. First launch with a
 * home: the time hint waits for a drag of the time, then the inspector hint points the tutorial
 * atlas's finger at the temperature until it is tapped. Second launch: the swipe hint moves the
 * finger over the HUD until the HUD has been dragged up and back down.
 */
@RunWith(RobolectricTestRunner.class)
public class GuidesTest {
    @BeforeClass
    public static void startServer() throws Exception {
        MainScreen.startServer();
    }

    @Test
    public void eachHintShowsUntilTheUserDoesWhatItAsks() throws Exception {
        // a home as the location search hands it back, and a landscape the user has picked
        LocationManager locations = Host.geti().getHostModel().getLocationManager();
        // The home's info is loaded and waited for first, so the first launch opens with a home
        // set.
        ServerLocationInfoLoadTask paris = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest("2988507"), locations);
        paris.start();
        MainScreen.waitFor("the home's info loads", paris::isFinished);
        locations.selectLocation(Location.ID_HOME, true);
        locations.setHomeId("gn:2988507");
        // Both location changes are applied before the screen opens.
        locations.apply();
        // The landscape is marked as picked before the screen opens.
        AppSettings.markLandscapeSelected();

        MainScreen screen = MainScreen.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        MainScreen.waitFor("the time hint starts", () -> screen.app.getOverlayController().getTutorialTask().isRunning());
        assertFalse(AppSettings.isTimeHintShown());
        TimeBar bar = screen.app.getViewHolder().stageView.getTimeBar().getTimeBar();
        Moment moment = screen.app.getModel().getMomentModel().moment;
        float width = bar.getWidth();
        // The time's x over the bar width is the fraction pointOf takes. For example, x 300 on a
        // width of 600 gives 0.5.
        Point2 now = screen.pointOf(bar, screen.onGl(() -> bar.getXForTime(new Date(moment.getLocalTimeMs()))) / width, 0.5f);
        // Dragging one eighth of the bar to the right moves the time.
        screen.drag(now, new Point2(now.x + width / 8, now.y));
        MainScreen.waitFor("the time hint is marked shown", AppSettings::isTimeHintShown);

        // the inspector hint shows over live time
        Point2 later = screen.pointOf(bar, screen.onGl(() -> bar.getXForTime(new Date(moment.getLocalTimeMs()))) / width, 0.5f);
        // The marker is read again because the first drag moved it. This drag goes back a quarter,
        // twice the eighth moved forward.
        screen.drag(later, new Point2(later.x - width / 4, later.y));
        MainScreen.waitFor("the finger points at the temperature", () -> MainScreen.shows(finger(screen.app.getViewHolder().getRootContainer())));
        screen.tap(screen.pointOf(screen.app.getViewHolder().stageView.getInspectorHud().getTemperatureIndicator(), 0.5f, 0.5f));
        MainScreen.waitFor("the inspector hint is marked shown", AppSettings::isTutorialInspectorComplete);
        // After the tap the finger is off the root container.
        assertNull(finger(screen.app.getViewHolder().getRootContainer()));
        // The first screen is destroyed, so the next open is a fresh second launch.
        screen.controller.pause().stop().destroy();

        MainScreen second = MainScreen.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        MainView view = second.app.getViewHolder().stageView;
        MainScreen.waitFor("the swipe hint's finger shows", () -> MainScreen.shows(finger(view)));
        assertFalse(AppSettings.isSwipeHintShown());
        Point2 hud = second.pointOf(view.getTimeBar().getTimeBar(), 0.5f, 0.5f);
        // The HUD is dragged up to 5 px from the top.
        second.drag(hud, new Point2(hud.x, 5));
        MainScreen.waitFor("the HUD is dragged up", AppSettings::wasHudSwipedUp);
        // Dragging up alone does not complete the swipe hint.
        assertTrue("the hint stays for the way back", MainScreen.shows(finger(view)));
        // Dragging back down to 300 px below where the HUD started.
        second.drag(new Point2(hud.x, 5), new Point2(hud.x, hud.y + 300));
        MainScreen.waitFor("the swipe hint is marked shown", AppSettings::isSwipeHintShown);
        MainScreen.waitFor("the finger goes", () -> finger(view) == null);
    }

    private static DisplayObject finger(DisplayObjectContainer parent) {
        return parent.getChildByName("finger");
    }
}
