/*
 * Shows the home screen wallpaper through ShownWallpaper, moves the launcher's horizontal page
 * offset and reads the landscape's scroll on the render thread. The first and last pages must
 * differ; with the centred setting on, both offsets must give one scroll value that lies midway
 * between the two earlier ones.
 */
package yo.wallpaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.wallpaper.config.prefs.WallpaperSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * Home screen pages scroll the wallpaper's landscape, unless the settings centre it.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperPagesTest {
    private ShownWallpaper wallpaper;

    @Test
    public void homeScreenPagesScrollTheLandscapeUnlessCentered() throws Exception {
        wallpaper = new ShownWallpaper();
        float first = scrollXAtPage(0f);
        float last = scrollXAtPage(1f);
        assertNotEquals("pages move the landscape", first, last, 0.5f);

        WallpaperSettings.setCentered(true);
        float centered = scrollXAtPage(0f);
        assertEquals(centered, scrollXAtPage(1f), 0);
        // For example, scrolls of 0 at the first page and 200 at the last need a centred scroll
        // within 1 of 100.
        assertEquals("centred shows the middle", (first + last) / 2, centered, 1);
        wallpaper.engine.onDestroy();
    }

    private float scrollXAtPage(float xOffset) throws Exception {
        // The arguments are xOffset, yOffset, xOffsetStep, yOffsetStep, xPixels and yPixels; a
        // step of 0.5 means three pages, at offsets 0, 0.5 and 1.
        wallpaper.engine.onOffsetsChanged(xOffset, 0, 0.5f, 0, 0, 0);
        return wallpaper.onGlThread(() -> wallpaper.yoStage().getLandscape().getScrollX());
    }
}
