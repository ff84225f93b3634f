/*
 * Runs one photo through every screen between a location's properties and its new landscape,
 * handing each started-for-result intent to the next activity by hand. The properties screen
 * starts the organizer. The organizer's gallery button starts a chooser around a pick of external
 * images. A real PNG is returned as the pick, and the organizer then starts the sky eraser on it.
 * The eraser is driven with polling until it saves and finishes. Its result goes back to the
 * organizer, and the organizer's result goes back to the properties screen, whose landscape label
 * has to show the new photo.
 */
package yo.host.ui.landscape;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import yo.app.R;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.lib.model.ModelTestSupport;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.editor.CropImageView;
import yo.lib.skyeraser.ui.editor.EraseChoiceFragment;
import yo.lib.skyeraser.ui.editor.PreviewFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The landscape organizer opens a photo from the device: the photo source is asked for an image,
 * the picked photo goes on to the sky eraser, is cropped and saved as a new landscape, and the
 * organizer selects it for the location.
 */
@RunWith(RobolectricTestRunner.class)
public class AddPhotoLandscapeTest {
    @Test
    public void aPickedPhotoBecomesTheLocationLandscape() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted up front, so the photo path does not stop at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent properties = new Intent(app, LocationPropertiesActivity.class);
        // The properties screen is opened for location id gn:2640729.
        properties.putExtra("id", "gn:2640729");
        LocationPropertiesActivity caller = Robolectric.buildActivity(LocationPropertiesActivity.class, properties).setup().get();
        // Tapping the landscape label starts the organizer for a result; that intent is captured
        // and used to build the organizer.
        caller.findViewById(R.id.landscape_label).performClick();
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        LandscapeOrganizerActivity organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
        // Lets the organizer finish work it posted during setup before its buttons are used.
        shadowOf(Looper.getMainLooper()).idle();

        organizer.findViewById(R.id.device_gallery).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(organizer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser wraps the real request, a pick from the external images content URI, in its
        // EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        File photo = new File(app.getCacheDir(), "lake.png");
        // Writes an actual 120 by 80 PNG file with ImageIO, so the picked URI points at a
        // decodable image.
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", photo);
        Uri picked = Uri.fromFile(photo);
        // Returns the photo as the chooser's result, just as the gallery would.
        shadowOf(organizer).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // Accepting the photo starts the sky eraser for a result, with ACTION_OPEN_NEW_PHOTO and
        // the picked URI as data.
        Intent eraser = shadowOf(organizer).getNextStartedActivityForResult().intent;
        assertEquals(SkyEraserActivity.class.getName(), eraser.getComponent().getClassName());
        assertEquals(SkyEraserActivity.ACTION_OPEN_NEW_PHOTO, eraser.getAction());
        assertEquals(picked, eraser.getData());
        // The organizer stays open while the sky eraser works, because it still has to receive the
        // saved landscape.
        assertTrue(!organizer.isFinishing());

        // the sky eraser opens the photo as a new landscape
        SkyEraserActivity skyEraser = Robolectric.buildActivity(SkyEraserActivity.class, eraser).setup().get();
        // Polls until the eraser has loaded the photo and shows its choice fragment.
        ModelTestSupport.runUntil(() -> fragment(skyEraser) instanceof EraseChoiceFragment);

        // "Skip" keeps the photo's own sky and goes on to the crop screen, whose button saves
        skyEraser.findViewById(yo.lib.R.id.link).performClick();
        // The crop preview has to be showing and the progress view gone before the crop view is
        // used.
        ModelTestSupport.runUntil(() -> fragment(skyEraser) instanceof PreviewFragment
                && skyEraser.getProgressView().getVisibility() != View.VISIBLE);
        View crop = fragment(skyEraser).getView().findViewById(yo.lib.R.id.crop_view_container);
        // The crop view must report ready, so the save below has an image to work on.
        assertTrue(((CropImageView) crop.findViewById(yo.lib.R.id.editor_view)).isReady());
        crop.findViewById(yo.lib.R.id.button).performClick();
        // Saving runs asynchronously, so the test polls until the eraser finishes.
        ModelTestSupport.runUntil(skyEraser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(skyEraser).getResultCode());
        Intent saved = shadowOf(skyEraser).getResultIntent();
        // The result URI points at a file that now exists on disk.
        assertTrue(new File(saved.getData().getPath()).isFile());

        // the organizer selects the new photo landscape, and the location shows it by its name
        shadowOf(organizer).receiveResult(eraser, Activity.RESULT_OK, saved);
        // Receiving the saved landscape makes the organizer finish with that landscape as its
        // selection.
        assertTrue(organizer.isFinishing());
        Intent selected = shadowOf(organizer).getResultIntent();
        // The selected landscape id is the saved file's URI string.
        assertEquals(saved.getData().toString(), selected.getStringExtra("selectedLandscapeId"));
        // The organizer's result code and intent are passed back to the properties screen against
        // its original request intent.
        shadowOf(caller).receiveResult(intent, shadowOf(organizer).getResultCode(), selected);
        // The properties screen shows "lake", which matches the picked file lake.png without its
        // extension.
        assertEquals("lake", ((TextView) caller.findViewById(R.id.landscape_name)).getText().toString());
    }

    /**
     * Returns whatever fragment currently sits in the eraser's fragment container, so the polls
     * above can check which step is showing.
     */
    private static Fragment fragment(SkyEraserActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(yo.lib.R.id.sky_eraser_fragment_container);
    }
}
