/*
 * Opens the main activity, grants storage permission, clicks Share in the overflow menu and polls
 * until an activity start is queued. It then unpacks the send intent wrapped in the chooser and
 * checks its JPEG type and that its text and subject carry the current location's name. Finally it
 * reads the stream URI through the content resolver, decodes it and compares the picture's width
 * with the stage's.
 */
package yo.app;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;

import yo.app.activity.MainActivity;
import yo.widget.WallpaperManagerShadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Share in the main menu: the app takes a picture of the screen, saves it and hands it with its
 * text (the location) to the system's share chooser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperManagerShadow.class)
public class ShareTest {
    @BeforeClass
    public static void startServer() throws Exception {
        MainScreen.startServer();
    }

    @Test
    public void shareSendsAPictureOfTheScreenWithItsText() throws Exception {
        MainScreen screen = MainScreen.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // the user has let the app store the picture
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted before this click, because saving the picture follows from the
        // click.
        screen.clickMenuItem("Share");
        // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity below
        // still receives it. The loop polls because the chooser may start only after later
        // main-looper work.
        MainScreen.waitFor("the share chooser opens", () -> shadowOf(screen.activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent as its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        String location = screen.app.getModel().getLocation().getInfo().getName();
        // The full text is passed as the failure message, so a mismatch shows what was actually
        // sent.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith(location));
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(location));

        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = screen.activity.getContentResolver().openInputStream(picture)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            assertNotNull("a JPEG picture", bitmap);
            // Only the width is compared, with 1 pixel of tolerance; the picture's height is not
            // checked.
            assertEquals("of the whole screen", screen.app.getViewHolder().getStage().getWidth(), bitmap.getWidth(), 1);
        }
    }
}
