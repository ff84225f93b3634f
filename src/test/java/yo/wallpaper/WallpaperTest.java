/*
 * Starts the home screen wallpaper through ShownWallpaper and checks the stage on the engine's
 * render thread. The stage is built for the home location's landscape at the 1080x1920 surface
 * size, gets the home weather and plays. The test then turns the inspector on and picks another
 * landscape in the settings, and polls until the stage shows each change. Values owned by the
 * stage are read through onGlThread, and waitFor retries each condition for up to 40 seconds.
 */
package yo.wallpaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.stage.YoStage;
import yo.lib.ui.inspector.phone.PhoneInspector;
import yo.wallpaper.config.prefs.InspectorSettings;
import yo.wallpaper.config.prefs.WallpaperSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The live wallpaper on the home screen shows the landscape, sky and weather of home, and follows
 * the inspector and the landscape chosen in its settings.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    @Test
    public void shownWallpaperBuildsTheLandscapeOfHomeAndFollowsTheChosenOne() throws Exception {
        ShownWallpaper wallpaper = new ShownWallpaper();
        YoStage yoStage = wallpaper.yoStage();
        String homeLandscapeId = Host.getInstance().getHostModel().getLocationLandscapeId(Location.ID_HOME);
        assertEquals(homeLandscapeId, wallpaper.onGlThread(() -> yoStage.getLandscape().info.getId()));
        // The stage takes the size of the surface that ShownWallpaper passes to onSurfaceChanged.
        assertEquals(1080f, yoStage.getWidth(), 0);
        assertEquals(1920f, yoStage.getHeight(), 0);
        assertNotNull("home resolves to a known place", wallpaper.engine.getModel().getLocation().getInfo());
        assertTrue("the weather of home reaches the stage's moment",
                ShownWallpaper.waitFor(() -> yoStage.getModel().momentModel.weather.have));
        assertTrue(wallpaper.onGlThread(yoStage::isPlay));

        // The view tree changes on the render thread, so each poll walks it there through
        // onGlThread.
        InspectorSettings.setVisible(true);
        assertTrue("the inspector chosen in the settings shows", ShownWallpaper.waitFor(() ->
                wallpaper.onGlThread(() -> shownInspector(wallpaper.engine.getView().viewController))));

        // A landscape id other than the home one, so the assert can only pass once the stage has
        // swapped landscapes.
        WallpaperSettings.setSelectedLandscapeId("com.yowindow.seaside");
        assertTrue("the chosen landscape replaces it", ShownWallpaper.waitFor(() ->
                "com.yowindow.seaside".equals(wallpaper.onGlThread(() -> yoStage.getLandscape().info.getId()))));
        wallpaper.engine.onDestroy();
    }

    /**
     * A depth-first walk that skips hidden children together with everything under them, so an
     * inspector inside a hidden container does not count as shown.
     */
    private static boolean shownInspector(DisplayObjectContainer container) {
        for (DisplayObject child : container.children) {
            if (!child.isVisible()) continue;
            if (child instanceof PhoneInspector) return true;
            if (child instanceof DisplayObjectContainer && shownInspector((DisplayObjectContainer) child)) return true;
        }
        return false;
    }
}
