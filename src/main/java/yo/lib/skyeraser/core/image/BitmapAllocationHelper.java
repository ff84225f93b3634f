/*
 * Keeps a process-wide count of ARGB_8888 bitmaps created or decoded here, minus those recycled
 * through recycleBitmap, and logs it after each change so leaks show up in the log. Allocation
 * returns fully transparent bitmaps, decoding returns mutable ones, and compression encodes a
 * bitmap to PNG bytes. Bitmaps recycled elsewhere are never subtracted.
 */
package yo.lib.skyeraser.core.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import yo.lib.skyeraser.util.Logger2;

/**
 * Tracks bitmap allocations and recycling
 */
public class BitmapAllocationHelper {
    /**
     * Only written and logged; nothing reads it to limit allocations.
     */
    private static volatile int allocationCounter;

    public static Bitmap allocateBitmap(int width, int height) {
        // eraseColor(0x0) sets every pixel to fully transparent black.
        Bitmap destinationBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        destinationBitmap.eraseColor(0x0);
        incrementCounter();

        return destinationBitmap;
    }

    /**
     * Copies only the dimensions of the given bitmap; its pixels and config are not carried over,
     * and the result is always ARGB_8888.
     */
    public static Bitmap allocateBitmapLike(Bitmap bitmap) {
        Bitmap destinationBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        destinationBitmap.eraseColor(0x0);
        incrementCounter();

        return destinationBitmap;
    }

    /**
     * Decodes a mutable bitmap from the given image data
     */
    public static Bitmap decodeBitmap(byte[] jpgData) {
        Logger2.logVerbose("BitmapAllocationHelper", "decode: started");

        long t = System.currentTimeMillis();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Mutable so the decoded bitmap can be drawn into or edited in place.
        options.inMutable = true;

	    Bitmap resultBitmap = BitmapFactory.decodeByteArray(jpgData, 0, jpgData.length, options);
	    Logger2.logVerbose("BitmapAllocationHelper", "decode: finished in %d ms", System.currentTimeMillis() - t);

        // Counted as an allocation, so the result is expected to go back through recycleBitmap.
        incrementDecodeCounter();

        return resultBitmap;
    }

    /**
     * Null is ignored and leaves the counter unchanged.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
            decrementCounter();
        }
    }

    public static byte[] compressBitmap(Bitmap bitmap) {
        Logger2.logVerbose("BitmapAllocationHelper", "compress: compressing ...");
        long t = System.currentTimeMillis();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        byte[] bytes = outputStream.toByteArray();
        Logger2.logVerbose("BitmapAllocationHelper", "compress: compressing finished in %d ms", System.currentTimeMillis() - t);

        return bytes;
    }

    private static void decrementCounter() {
        allocationCounter--;

        Logger2.logVerbose("BitmapAllocationHelper", "recycle: counter %d", allocationCounter);
    }

    private static void incrementCounter() {
        allocationCounter++;

        Logger2.logVerbose("BitmapAllocationHelper", "allocation: counter %d", allocationCounter);
    }

    private static void incrementDecodeCounter() {
        allocationCounter++;

        Logger2.logVerbose("BitmapAllocationHelper", "allocation: (decode) counter %d", allocationCounter);
    }

}
