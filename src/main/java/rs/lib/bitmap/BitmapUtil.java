/*
 * Reads a framebuffer rectangle into an Android bitmap, and rotates bitmaps while recycling the
 * source.
 */
package rs.lib.bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import rs.lib.Log2;
import rs.lib.util.DeviceUtil;

public class BitmapUtil {

	public static Bitmap readPixels(int x, int y, int w, int h) {

		int size = w * h;

		// flipRows relies on array(), which only a heap buffer is sure to have.
		ByteBuffer byteBuffer = ByteBuffer.allocate(size * 4);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// glReadPixels returns rows bottom-up, so they are flipped before being copied into the
		// top-down Bitmap.
		GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBuffer);

		flipRows(byteBuffer, w, h);
		
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(byteBuffer);

        byteBuffer.clear();

		return bmp;

	}

	private static void flipRows(ByteBuffer b, int w, int h) {
		byte[] row = new byte[w * 4];
		// Swaps row i with row h-1-i, using position as the front cursor; with w=2 and h=4 each
		// row is 8 bytes, so the passes swap bytes 0-7 with 24-31 and then 8-15 with 16-23, and an
		// odd middle row stays put.
		for (int i = 0, s = h / 2; i < s; i++) {
			b.get(row);
			System.arraycopy(b.array(), b.limit() - b.position(), b.array(), b.position() - w * 4, w * 4);
			System.arraycopy(row, 0, b.array(), b.limit() - b.position(), w * 4);
		}
		// Rewinds so copyPixelsFromBuffer reads from the start.
		b.rewind();
	}
	
    /**
     * Degrees of 0 return the input untouched; otherwise the input is recycled unless createBitmap
     * returned the same object, so callers must use only the result.
     */
    public static Bitmap rotateBitmap2(Bitmap bitmapOrig, int degrees) {
        if (degrees == 0) return bitmapOrig;
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        Bitmap result = Bitmap.createBitmap(bitmapOrig, 0, 0, bitmapOrig.getWidth(), bitmapOrig.getHeight(), matrix, false);
        Log2.log("rotateBitmap(), before recycle(), availableMb=" + DeviceUtil.getUsedHeapMemory() + ", width=" + bitmapOrig.getWidth() + ", height=" + bitmapOrig.getHeight());
        if (result != bitmapOrig) {
        	bitmapOrig.recycle();
        }
        Log2.log("rotateBitmap(), after recycle(), availableMb=" + DeviceUtil.getUsedHeapMemory());

        return result;
    }
}
