/*
 * Builds MainActivity against a local weather server and opens the rate dialog twice through the
 * fragment's settings controller. Each time, rate finds the five-star RatingBar by walking the
 * dialog's view tree, sets the stars, presses the positive button and checks that the dialog
 * closes. Two stars mark the offer as seen and store a click date without starting an activity.
 * Five stars start an ACTION_VIEW intent for the app store URL.
 */
package yo.host.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.host.model.HostModel;
import yo.host.model.options.AppSettings;
import yo.lib.model.server.YoServer;
import yo.server.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's rate dialog: two stars only close it, five stars lead on to the store page;
 * either way the offer counts as seen and the rating as given.
 */
@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // Set before any activity is built, so the app's weather requests go to this machine.
        System.setProperty(YoServer.SERVER_URL_PROPERTY, WeatherServer.start("127.0.0.1", 0).getUrl());
    }

    @Test
    public void fiveStarsOpenTheStorePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MainFragment fragment = (MainFragment) activity.getMainFragment();
        assertNull(AppSettings.getRateClickedDate());
        // Discards activities started during setup, so getNextStartedActivity below sees only what
        // the dialogs start.
        shadowOf(activity).clearNextStartedActivities();

        rate(fragment, 2);
        assertTrue(AppSettings.isRateOfferSeen());
        assertNotNull(AppSettings.getRateClickedDate());
        // Because of the clear above, null here means the two-star rating started no activity at
        // all.
        assertNull("no store page for two stars", shadowOf(activity).getNextStartedActivity());

        rate(fragment, 5);
        // Takes the one activity the five-star rating started, which must be the store page view.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(HostModel.getAppStoreUrl()), store.getData());
    }

    private static void rate(MainFragment fragment, int stars) {
        // Passing true asks the controller to show the dialog, which is then fetched as the latest
        // shown dialog.
        fragment.getSettingsController().showRateDialog(true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The RatingBar is found by type anywhere under the dialog's decor view.
        RatingBar bar = find(dialog.getWindow().getDecorView(), RatingBar.class);
        assertEquals(5, bar.getNumStars());
        bar.setRating(stars);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, including the dismissal checked next.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth first, the view itself before its children in index order; the first
        // match wins and null means no view of that type.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
