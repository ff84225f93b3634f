/*
 * Checks that the main screen's rendering picks up again after Settings has covered it. The screen
 * opens Settings from its menu, is paused and stopped, idled, then restarted. The test then waits
 * until the stage ticker's last time, read on the GL thread, passes the value read just after the
 * resume.
 */
package yo.app;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rs.lib.time.Ticker;
import yo.app.activity.MainActivity;
import yo.widget.WallpaperManagerShadow;

/**
 * Back from Settings: the main screen opens Settings from its menu, is stopped while Settings
 * shows, and on Back is started again; its stage clock runs on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperManagerShadow.class)
public class BackToMainScreenTest {
    @BeforeClass
    public static void startServer() throws Exception {
        MainScreen.startServer();
    }

    @Test
    public void backFromSettingsTheMainScreenRunsOn() throws Exception {
        MainScreen screen = MainScreen.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        screen.clickMenuItem("Settings");
        screen.controller.pause().stop();
        // Fifty idle passes let pending work from the stop run before the restart.
        for (int i = 0; i < 50; i++) MainScreen.idle();

        screen.controller.restart().start().resume();
        Ticker ticker = screen.app.getViewHolder().stageView.stage.ticker;
        long resumed = screen.onGl(ticker::getLastTime);
        MainScreen.waitFor("the stage clock ticks again", () -> {
            try {
                // onGl throws a checked exception, so it is rethrown unchecked to fit the wait
                // condition.
                return screen.onGl(ticker::getLastTime) > resumed;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
