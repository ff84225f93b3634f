package yo.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import yo.app.R;
import yo.lib.model.server.YoServer;
import yo.server.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The TV location search as the TV screen opens it: a typed query lists the server's places, and
 * a click loads the place's info (or finds it loaded) and hands the location back with its name.
 */
@RunWith(RobolectricTestRunner.class)
public class TvSearchActivityTest {
    private WeatherServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void searchFindsAndSelectsALocation() throws Exception {
        server = WeatherServer.start("127.0.0.1", 0);
        System.setProperty(YoServer.SERVER_URL_PROPERTY, server.getUrl());
        YoServer.geti().locationServerUrl = server.getUrl();
        // The first pick loads the place's info from the server; the second finds it loaded.
        for (int pick = 0; pick < 2; pick++) {
            Intent intent = new Intent().putExtra("extraLocationServerUrl", server.getUrl()).putExtra("extraLanguage", "en");
            final Activity activity = Robolectric.buildActivity(TvSearchActivity.class, intent).setup().get();
            ViewGroup root = (ViewGroup) activity.getFragmentManager().findFragmentById(R.id.main_dock).getView();
            EditText input = (EditText) ((ViewGroup) root.getChildAt(1)).getChildAt(1);
            final RecyclerView results = (RecyclerView) root.getChildAt(2);

            input.setText("Tromso");
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // The first row is the loading row until the answer replaces it with the places found.
            runUntil(new Condition() {
                public boolean holds() {
                    RecyclerView.ViewHolder row = results.findViewHolderForAdapterPosition(0);
                    return row != null && ((TextView) row.itemView.findViewById(R.id.location_label)).getText().toString().startsWith("Tromso");
                }
            });
            results.findViewHolderForAdapterPosition(0).itemView.performClick();
            runUntil(new Condition() {
                public boolean holds() {
                    return activity.isFinishing();
                }
            });

            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals("gn:3133880", shadowOf(activity).getResultIntent().getStringExtra("extraLocationId"));
            assertEquals("Tromso", shadowOf(activity).getResultIntent().getStringExtra("extraName"));
        }
    }

    private interface Condition {
        boolean holds();
    }

    /**
     * Runs the main looper, with the clock moving on, while the server answers on its thread.
     */
    private static void runUntil(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }
}
