/*
 * Loads the asset oc1.png through BitmapRequestTask and checks the pixels against BitmapFactory's
 * decode, converted by TextureUtil.createIntBitmap. ByteBufferUtil.getUsedMemory is read before
 * the load, after it and after release, so the test also checks that exactly the bitmap's bytes
 * are counted while it is held and freed again after release.
 */
package rs.lib.bitmap;

import android.graphics.BitmapFactory;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.IntBuffer;
import java.time.Duration;

import rs.lib.AppContext;
import rs.lib.gl.TextureUtil;
import rs.lib.util.ByteBufferUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BitmapLoadTest {
    @Before
    public void setUp() {
        // Both are set up with the Robolectric application before each test, ahead of any request.
        AppContext.initialize(RuntimeEnvironment.getApplication());
        BitmapManager.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aPngAssetLoadsNativelyIntoTheSamePixelsAsThePlatformDecoder() throws Exception {
        long usedBefore = ByteBufferUtil.getUsedMemory();
        BitmapRequestTask request = new BitmapRequestTask("oc1.png", true);
        request.start();
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s; each pass idles the main looper 10 ms, so work posted there can
        // run, and then sleeps 5 ms.
        while (!request.isFinished() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(request.isSuccess());
        BitmapData bitmap = request.getBitmap();
        assertEquals(256, bitmap.getWidth());
        assertEquals(128, bitmap.getHeight());
        // Four bytes a pixel: 256 * 128 * 4 = 131072 bytes more than before the load.
        assertEquals(256 * 128 * 4, ByteBufferUtil.getUsedMemory() - usedBefore);

        IntBitmap expected;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("oc1.png")) {
            expected = TextureUtil.createIntBitmap(BitmapFactory.decodeStream(in));
        }
        IntBuffer loaded = (IntBuffer) bitmap.getBuffer();
        IntBuffer decoded = (IntBuffer) expected.getBuffer();
        int differing = 0;
        int opaque = 0;
        for (int i = 0; i < 256 * 128; i++) {
            // the native buffer holds RGBA bytes; the platform path holds the same bytes as little-endian ints
            int p = loaded.get(i);
            // After reversal the value matches the platform's int for the same RGBA bytes, and its
            // top byte is the pixel's alpha.
            int rgba = Integer.reverseBytes(p);
            if (rgba != decoded.get(i)) differing++;
            // A non-zero count of pixels with alpha shows the match is not just two transparent
            // images.
            if ((rgba >>> 24) != 0) opaque++;
        }
        assertEquals(0, differing);
        assertNotEquals(0, opaque);

        // the last release frees the native pixels
        request.release();
        assertEquals(usedBefore, ByteBufferUtil.getUsedMemory());
    }
}
