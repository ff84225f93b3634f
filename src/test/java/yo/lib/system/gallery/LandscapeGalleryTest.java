/*
 * Checks the landscape gallery end to end under Robolectric. It writes two zipped landscape files
 * with different modification times into the directory the name generator reports, opens the
 * gallery activity and reads its grid. The tap path checks that the result intent carries the
 * tapped file's file URI. The delete path drives the action mode callbacks directly with a fake
 * mode, then waits until the file is gone and the grid has shrunk. All waiting goes through
 * runUntil, which advances the main looper in small steps so work posted back to the UI thread can
 * run.
 */
package yo.lib.system.gallery;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import rs.lib.AppContext;
import yo.lib.R;
import yo.lib.skyeraser.core.NameGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LandscapeGalleryTest {

    /**
     * The gallery lists the saved photo landscapes newest first, opens the tapped one and deletes
     * the selected one.
     */
    @Test
    public void listsOpensAndDeletes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.initialize(app);
        // The files go into NameGenerator's directory for argument 1, and the count check below
        // expects exactly these two files there.
        File dir = new File(new NameGenerator(app).getDirPath(1));
        // Harbour is modified later (2000000 ms against 1000000 ms), so a newest-first list puts
        // Harbour at position 0 and Meadow at position 1; the delete step relies on that order.
        File meadow = writeLandscape(dir, "Meadow", 1000000L);
        File harbour = writeLandscape(dir, "Harbour", 2000000L);

        LandscapeGallery gallery = open();
        GridView grid = (GridView) gallery.findViewById(R.id.image_gridview);
        assertEquals(2, grid.getAdapter().getCount());
        // Builds the first row's view straight from the adapter, with no recycled view, so its
        // label can be read.
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("Harbour", ((TextView) first.findViewById(R.id.gallery_picture_text)).getText().toString());

        // A click on position 0 should finish the activity with RESULT_OK and Harbour's file URI
        // as the result data.
        grid.performItemClick(first, 0, 0);
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertEquals("file://" + harbour.getAbsolutePath(), shadowOf(gallery).getResultIntent().getDataString());

        // A fresh activity is needed because the first one is already finishing.
        LandscapeGallery second = open();
        GridView secondGrid = (GridView) second.findViewById(R.id.image_gridview);
        ActionMode mode = new TestActionMode();
        // The callbacks run in the order the framework would call them: create the mode, check
        // position 1 (Meadow), then press delete.
        second.onCreateActionMode(mode, mode.getMenu());
        second.onItemCheckedStateChanged(mode, 1, 0, true);
        second.onActionItemClicked(mode, new RoboMenuItem(R.id.action_delete));
        // Deletion may complete later, so this waits for both the file removal and the adapter's
        // count to drop to 1.
        runUntil(() -> !meadow.exists() && secondGrid.getAdapter().getCount() == 1);
        assertTrue(harbour.exists());
        assertFalse(meadow.exists());
    }

    private static LandscapeGallery open() {
        LandscapeGallery gallery = Robolectric.buildActivity(LandscapeGallery.class, new Intent()).setup().get();
        // The grid is used only after the content section has become visible.
        runUntil(() -> gallery.findViewById(R.id.content_section).getVisibility() == View.VISIBLE);
        return gallery;
    }

    /** A landscape file as the sky eraser saves it: manifest, photo and mask */
    private static File writeLandscape(File dir, String name, long modified) throws Exception {
        // mkdirs does nothing when the directory already exists, so the second call is harmless.
        dir.mkdirs();
        File file = new File(dir, name + ".yla");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("landscape.ywlj"));
            zip.write(("{\"type\":\"picture\",\"name\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("photo.jpg"));
            // A blank 64x48 image is enough to produce a decodable JPEG entry.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", zip);
            zip.putNextEntry(new ZipEntry("mask.png"));
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB), "png", zip);
        }
        // Set after the stream has closed, because writing to the file would overwrite the
        // modification time.
        file.setLastModified(modified);
        return file;
    }

    private static void runUntil(BooleanSupplier condition) {
        // The limit is 20 s of wall-clock time. Each pass advances the looper clock by 10 ms and
        // sleeps 5 ms so that other threads can make progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Rethrown unchecked so that runUntil needs no throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    /** The selection mode that the grid starts for a long press */
    private static class TestActionMode extends ActionMode {
        /**
         * A working menu, so that onCreateActionMode has somewhere to put its action items.
         */
        private final Menu myMenu = new org.robolectric.fakes.RoboMenu();

        @Override public void setTitle(CharSequence title) { }
        @Override public void setTitle(int resId) { }
        @Override public void setSubtitle(CharSequence subtitle) { }
        @Override public void setSubtitle(int resId) { }
        @Override public void setCustomView(View view) { }
        @Override public void invalidate() { }
        @Override public void finish() { }
        @Override public Menu getMenu() { return myMenu; }
        @Override public CharSequence getTitle() { return null; }
        @Override public CharSequence getSubtitle() { return null; }
        @Override public View getCustomView() { return null; }
        /**
         * A real inflater, so the gallery can inflate its action menu into myMenu.
         */
        @Override public MenuInflater getMenuInflater() { return new MenuInflater(RuntimeEnvironment.getApplication()); }
    }
}
