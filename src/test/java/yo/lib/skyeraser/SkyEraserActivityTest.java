/*
 * Drives the sky eraser activity under Robolectric through two flows: editing a photo landscape
 * archive, and opening a new PNG whose sky is transparent. Each test fills AppContext with
 * analytics objects and writes its input file. It then starts the activity with an intent and
 * pumps the main looper through runUntil until the expected fragment or view exists, and only then
 * clicks or touches anything. stroke turns photo pixel coordinates into view coordinates with the
 * drawing view's matrix, so each touch lands on a chosen pixel. writeLandscape builds the archive
 * whose mask.png the first test reads back after saving.
 */
package yo.lib.skyeraser;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import rs.lib.AppContext;
import yo.lib.R;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.DrawingView;
import yo.lib.skyeraser.core.NameGenerator;
import yo.lib.skyeraser.ui.editor.EditLandscapeFragment;
import yo.lib.skyeraser.ui.editor.EraseChoiceFragment;
import yo.lib.skyeraser.ui.editor.PreviewFragment;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeManifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics make BitmapFactory and getPixel return the real pixels of the written images,
 * which the mask assertions read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkyEraserActivityTest {
    /**
     * Opaque sky and ground colours. writeLandscape paints rows 0 to 39 with SKY and rows 40 to 79
     * with GROUND, so a touch at row 10 or 20 falls on sky and row 70 lies in the ground.
     */
    private static final int SKY = 0xFF3080E0;
    private static final int GROUND = 0xFF208020;

    /**
     * The sky eraser opens a photo landscape; the yellow marker selects its sky, the red marker
     * erases it, the blue one restores the left part, and the landscape is saved with that mask.
     * The yellow marker runs on the native libhsv (src/main/jni/hsv.c).
     */
    @Test
    public void opensErasesRestoresAndSaves() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.initialize(app);
        // The tracker and analytics fields of the shared AppContext are filled before the activity
        // is built, so they are set from its first lifecycle callback on.
        AppContext.getInstance().tracker = new Tracker();
        AppContext.getInstance().firebaseAnalytics = FirebaseAnalytics.getInstance(app);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The archive goes, as Lake.yla, into the directory that NameGenerator gives for 1.
        File lake = writeLandscape(new File(new NameGenerator(app).getDirPath(1)), "Lake");
        // The info is keyed by the archive's file URI and takes its manifest from the
        // landscape.ywlj entry. It is put into the shared collection so that the id carried by the
        // intent names a registered landscape.
        LandscapeInfo info = new LandscapeInfo(Uri.parse("file://" + lake.getAbsolutePath()));
        try (ZipFile zip = new ZipFile(lake)) {
            info.setManifest(LandscapeManifest.loadJson(info.getId(), zip.getInputStream(zip.getEntry("landscape.ywlj"))));
        }
        LandscapeInfoCollection.geti().put(info);

        // setup() takes the activity through create, start and resume before the first wait.
        SkyEraserActivity activity = Robolectric.buildActivity(SkyEraserActivity.class,
                SkyEraserActivity.createLandscapeIntent(app, info.getId())).setup().get();
        // The editor's fragments appear only after looper work, so the test waits for the actions
        // fragment and then clicks its erase preference directly rather than through a view.
        runUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.preference_container) != null);
        EditLandscapeFragment.ActionsFragment actions = (EditLandscapeFragment.ActionsFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.preference_container);
        actions.onPreferenceTreeClick(actions.findPreference("key_erase"));
        // Strokes are sent only once the drawing view reports the photo loaded, since stroke maps
        // every point through that view's draw matrix.
        runUntil(() -> activity.findViewById(R.id.drawing) != null && ((DrawingView) activity.findViewById(R.id.drawing)).isPhotoLoaded());
        DrawingView drawing = (DrawingView) activity.findViewById(R.id.drawing);

        // Equal start and end points make a tap at column 60, row 10, inside the sky. The test
        // then waits until the view holds a colour kill mask before it switches tools.
        stroke(drawing, 60, 10, 60, 10);
        runUntil(drawing::hasColorKillMask);
        activity.findViewById(R.id.penButton).performClick();
        // Covers row 20 from column 2 to 118, almost the whole width; the eraser stroke that
        // follows goes back over columns 2 to 30 of the same row.
        stroke(drawing, 2, 20, 118, 20);
        activity.findViewById(R.id.eraserButton).performClick();
        stroke(drawing, 2, 20, 30, 20);
        Fragment editor = activity.getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container);
        // Accept is sent straight to the editor fragment's menu handler, which starts the save.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.accept));
        // saved, the editor returns to the list of edits, and back closes the sky eraser
        runUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container) instanceof EditLandscapeFragment);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // The archive is reopened only now, after the save has written mask.png back into it and
        // the activity has finished.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        try (ZipFile zip = new ZipFile(lake)) {
            // In the saved mask a nonzero alpha marks erased sky. Column 110 was covered only by
            // the pen stroke, column 5 was also gone over by the eraser, and row 70 lies in the
            // ground, which no stroke touched.
            Bitmap mask = BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry("mask.png")));
            assertEquals(120, mask.getWidth());
            assertTrue("erased sky", Color.alpha(mask.getPixel(110, 20)) > 0);
            assertEquals("restored sky", 0, Color.alpha(mask.getPixel(5, 20)));
            assertEquals("ground", 0, Color.alpha(mask.getPixel(110, 70)));
        }
    }

    /**
     * A new photo from a PNG whose sky is transparent: the sky eraser takes the transparency as
     * the erased sky, so Next goes on to cropping without a selection by hand.
     */
    @Test
    public void aTransparentSkyNeedsNoSelection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.initialize(app);
        AppContext.getInstance().tracker = new Tracker();
        AppContext.getInstance().firebaseAnalytics = FirebaseAnalytics.getInstance(app);
        // A new ARGB image starts fully transparent, so only rows 40 to 79 get GROUND and the top
        // half stays transparent.
        File png = new File(app.getCacheDir(), "cutout.png");
        BufferedImage photo = new BufferedImage(120, 80, BufferedImage.TYPE_INT_ARGB);
        for (int y = 40; y < 80; y++) {
            for (int x = 0; x < 120; x++) photo.setRGB(x, y, GROUND);
        }
        ImageIO.write(photo, "png", png);

        // ACTION_OPEN_NEW_PHOTO, with the PNG's file URI as data, starts the new-photo flow at the
        // erase choice.
        Intent intent = new Intent(app, SkyEraserActivity.class).setAction(SkyEraserActivity.ACTION_OPEN_NEW_PHOTO).setData(Uri.fromFile(png));
        SkyEraserActivity activity = Robolectric.buildActivity(SkyEraserActivity.class, intent).setup().get();
        runUntil(() -> fragment(activity) instanceof EraseChoiceFragment && activity.findViewById(R.id.next) != null);
        activity.findViewById(R.id.next).performClick();
        runUntil(() -> activity.findViewById(R.id.drawing) != null && ((DrawingView) activity.findViewById(R.id.drawing)).isPhotoLoaded()
                && fragment(activity).getView().findViewById(R.id.button).getVisibility() == View.VISIBLE);
        fragment(activity).getView().findViewById(R.id.button).performClick();
        // Lets the click's posted work run before the check that no dialog was shown.
        idle();
        assertNull("no request to tap the sky", ShadowDialog.getLatestDialog());
        runUntil(() -> fragment(activity) instanceof PreviewFragment);
    }

    /**
     * Returns whatever fragment currently fills the sky eraser container, or null while the
     * container is empty.
     */
    private static Fragment fragment(SkyEraserActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container);
    }

    /** Drags a finger over the photo from one point to another, in photo pixels */
    private static void stroke(DrawingView view, float x0, float y0, float x1, float y1) {
        // The view gives the inverse of its draw matrix, so inverting it again yields the mapping
        // from photo pixels, plus the view's padding, to view coordinates.
        Matrix draw = new Matrix();
        view.getInvertedDrawMatrix().invert(draw);
        long time = SystemClock.uptimeMillis();
        int steps = 10;
        // Twelve events in all. i = 0 is DOWN at the start, i = 1 to 10 are MOVEs at t = i / 10,
        // and i = 11 is UP with t clamped to 1, so it repeats the end point. For a stroke from 2
        // to 118, the move at i = 5 lands on x = 60 plus padding.
        for (int i = 0; i <= steps + 1; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float t = Math.min(i, steps) / (float) steps;
            float[] p = {x0 + (x1 - x0) * t + view.getPaddingX(), y0 + (y1 - y0) * t + view.getPaddingY()};
            draw.mapPoints(p);
            // All events share one down time and are 20 ms apart; each is recycled once it has
            // been dispatched.
            MotionEvent event = MotionEvent.obtain(time, time + i * 20, action, p[0], p[1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // Lets the looper run what the stroke posted before the caller checks or clicks.
        idle();
    }

    /** A photo landscape file: manifest, a photo of sky over ground and a mask with nothing erased */
    private static File writeLandscape(File dir, String name) throws Exception {
        // The directory may not exist yet, so it is created before the archive is opened in it.
        dir.mkdirs();
        File file = new File(dir, name + ".yla");
        BufferedImage photo = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 120; x++) {
                photo.setRGB(x, y, y < 40 ? SKY : GROUND);
            }
        }
        // Three entries: the manifest JSON of type picture with the given name, the
        // sky-over-ground photo written in PNG format, and a transparent mask of the same 120 by
        // 80 size.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("landscape.ywlj"));
            zip.write(("{\"type\":\"picture\",\"name\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("photo.jpg"));
            ImageIO.write(photo, "png", zip);
            zip.putNextEntry(new ZipEntry("mask.png"));
            ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_ARGB), "png", zip);
        }
        return file;
    }

    private static void idle() {
        // Advances the main looper by 50 ms of its clock, running the tasks that fall due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void runUntil(BooleanSupplier condition) {
        // The limit is 20 s of wall time. Each round advances the looper 10 ms and sleeps 5 ms so
        // background threads can get on, and the condition is checked first, so one that is
        // already true returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
