package yo.lib.system.gallery;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rs.lib.AppContext;

import static org.junit.Assert.assertNull;

/** The gallery's thumbnail of a landscape file, built as the gallery grid starts it */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapeThumbLoadTaskTest {

    /** A landscape whose photo does not decode gets no thumbnail, and building it does not fail */
    @Test
    public void undecodablePhotoMakesNoThumbnail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.initialize(app);
        File file = new File(app.getFilesDir(), "Broken.yla");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("photo.jpg"));
            // Three bytes under the photo entry make a readable zip whose photo cannot decode.
            zip.write(new byte[] {1, 2, 3});
        }
        LandscapeThumbLoadTask task = new LandscapeThumbLoadTask();
        task.setThumbDir(app.getCacheDir().getPath());
        // The landscape's path, then the thumbnail's width and height as strings, 64 by 48.
        task.execute(file.getPath(), "64", "48");
        // Waits for the task's result; null means no thumbnail, and no result within 20 seconds
        // fails the test.
        assertNull(task.get(20, TimeUnit.SECONDS));
    }
}
