package yo.wallpaper.view;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import yo.app.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The widgets offer that the wallpaper opens: its OK button sends the user to the home screen to
 * add a widget.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsOfferActivityTest {
    @Test
    public void okGoesToTheHomeScreen() {
        WidgetsOfferActivity activity = Robolectric.buildActivity(WidgetsOfferActivity.class).setup().get();

        activity.findViewById(R.id.widgets_offer_ok_button).performClick();

        // Null if the click started nothing, which fails the test on the next line.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
        // After sending the user home, the offer closes itself.
        assertTrue(activity.isFinishing());
    }
}
