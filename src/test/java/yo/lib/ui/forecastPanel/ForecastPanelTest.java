/*
 * Builds a forecast panel for the fixture's location once the forecast has loaded, and lays it out
 * 800 wide on the render thread. It checks that the first tile is titled Today, that the second
 * shows a whole-degree temperature, and that the tiles sit side by side.
 */
package yo.lib.ui.forecastPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.render.StageTestSupport;
import rs.lib.ui2.Container;

import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.ui.UiTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The panel shows a tile a day of the location's forecast: today, then the days with their temperature */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ForecastPanelTest {

    @Test
    public void showsTheForecastDays() throws Throwable {
        UiTestSupport model = new UiTestSupport();
        ForecastWeather forecast = model.location.weather.forecast;
        // Waits until the forecast reports data; the panel is built only after that.
        ModelTestSupport.runUntil(forecast::have);
        StageTestSupport.onRenderThread((renderer, stage) -> {
            UiTestSupport.startLibrary(renderer, stage);
            ForecastPanel panel = new ForecastPanel(model.location);
            stage.addChild(panel);
            panel.setWidth(800);
            panel.validate();
            // A frame is rendered so the tiles are laid out and their labels filled before they
            // are read.
            StageTestSupport.frame(renderer);

            Container tiles = panel.getTileContainer();
            // Requires at least three tiles; the failure message shows the actual count.
            assertTrue(String.valueOf(tiles.children.size()), tiles.children.size() >= 3);
            DayTile today = (DayTile) tiles.getChildAt(0);
            DayTile tomorrow = (DayTile) tiles.getChildAt(1);
            assertEquals("Today", today.getTitleLabel().getText());
            assertTrue(tomorrow.getTemperatureLabel().isVisible());
            // Matches texts such as "12°" or "-3°": an optional minus sign, digits, then the
            // degree sign.
            assertTrue(tomorrow.getTemperatureLabel().getText(), tomorrow.getTemperatureLabel().getText().matches("-?\\d+°"));
            // one row: each tile starts where the one before it ends
            assertEquals(tomorrow.getX(), today.getX() + today.getWidth(), 1);
        });
        // Disposed only after the render-thread block has returned.
        model.dispose();
    }
}
