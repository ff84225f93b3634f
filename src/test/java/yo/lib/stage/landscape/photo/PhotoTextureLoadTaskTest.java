/*
 * Writes a 40 by 30 photo, mask and depth map into a temporary folder, each split into a top half
 * and a bottom half, and points a LandscapeInfo with an empty manifest at them. The photo and
 * depth load tasks run through a RenderContext whose GL thread is the test thread, with posts
 * going to the main looper. load starts a task, polls until it finishes and requires that it has
 * no error. The checks read the filled texture buffers at column 10 of row 5, in the top half, and
 * of row 25, in the bottom half.
 */
package yo.lib.stage.landscape.photo;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.imageio.ImageIO;

import rs.lib.AppContext;
import rs.lib.render.BaseTexture;
import rs.lib.render.RenderContext;
import rs.lib.render.TextureWrapper;
import rs.lib.thread.GlSurfaceThreadController;

import yo.lib.model.ModelTestSupport;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeManifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A photo landscape's photo is cut by its mask, and its depth map loads, as PhotoLoadTask has them loaded */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTextureLoadTaskTest {
    private static final int W = 40, H = 30;

    @Rule
    public TemporaryFolder myFolder = new TemporaryFolder();

    /**
     * Rows 0 to 14 (y < H / 2) get topRgb and rows 15 to 29 get bottomRgb. ImageIO.write returns
     * false when no writer handles the format, which fails the test here.
     */
    private static void image(File file, String format, int type, int topRgb, int bottomRgb) throws Exception {
        BufferedImage image = new BufferedImage(W, H, type);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) image.setRGB(x, y, y < H / 2 ? topRgb : bottomRgb);
        }
        assertTrue(ImageIO.write(image, format, file));
    }

    private static void load(TextureWrapper task) {
        task.start();
        ModelTestSupport.runUntil(task::isFinished);
        assertNull(task.getError());
    }

    @Test
    public void photoIsCutByTheMaskAndTheDepthMapLoads() throws Exception {
        AppContext.initialize(RuntimeEnvironment.getApplication());
        File dir = myFolder.newFolder("landscape");
        // The photo is one colour throughout, so any difference in alpha between the halves comes
        // from the mask.
        image(new File(dir, LandscapeInfo.PHOTO_FILE_NAME), "jpg", BufferedImage.TYPE_INT_RGB, 0x3060c0, 0x3060c0);
        // the sky, on top, is masked out
        image(new File(dir, LandscapeInfo.MASK_FILE_NAME), "png", BufferedImage.TYPE_INT_ARGB, 0xff000000, 0x00000000);
        // The depth map is dark (0x20 in each channel) on top and light (0xe0) below.
        image(new File(dir, LandscapeInfo.DEPTH_MAP_FILE_NAME), "jpg", BufferedImage.TYPE_INT_RGB, 0x202020, 0xe0e0e0);
        LandscapeInfo info = new LandscapeInfo("picture.test");
        info.setLocalPath(dir.getAbsolutePath());
        info.setManifest(new LandscapeManifest());
        // the tasks finish on the render thread: here the test's thread, bound as onSurfaceCreated binds the GL thread
        final Handler handler = new Handler(Looper.getMainLooper());
        GlSurfaceThreadController glThread = new GlSurfaceThreadController(null) {
            @Override
            public void post(Runnable runnable) {
                handler.post(runnable);
            }
        };
        glThread.setThread(Thread.currentThread());
        RenderContext renderer = new RenderContext(glThread, "test");

        BaseTexture photo = renderer.getDefaultTexture();
        PhotoTextureLoadTask.Builder photoBuilder = new PhotoTextureLoadTask.Builder(photo, info);
        photoBuilder.cleanAlphaForFirstPixelRow = true;
        load(photoBuilder.create());
        assertEquals(W, photo.getWidth());
        assertEquals(H, photo.getHeight());
        // Pixels are packed one int each, row after row, so the index is W * y + x. 40 * 5 + 10 =
        // 210 lies in the masked top half and must have alpha 0, while 40 * 25 + 10 = 1010 in the
        // bottom half must have alpha 0xff, with alpha read from the top byte.
        IntBuffer pixels = (IntBuffer) photo.getData().getBuffer();
        assertEquals(0, pixels.get(W * 5 + 10) >>> 24);
        assertEquals(0xff, pixels.get(W * 25 + 10) >>> 24);
        // The photo texture has a single level.
        assertEquals(1, photo.levels);

        BaseTexture depth = renderer.getDefaultTexture();
        load(new DepthTextureLoadTask.Builder(depth, info, LandscapeInfo.DEPTH_MAP_FILE_NAME).create());
        assertEquals(W, depth.getWidth());
        // The depth map holds one byte per pixel at the same W * y + x index, read unsigned. The
        // bounds 0x40 and 0xc0 leave room for JPEG loss around 0x20 and 0xe0.
        ByteBuffer bytes = (ByteBuffer) depth.getData().getBuffer();
        int near = bytes.get(W * 5 + 10) & 0xff;
        int far = bytes.get(W * 25 + 10) & 0xff;
        assertTrue("near=" + near + ", far=" + far, near < 0x40 && far > 0xc0);
    }
}
