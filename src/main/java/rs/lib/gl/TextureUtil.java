package rs.lib.gl;

import android.graphics.Bitmap;

import rs.lib.bitmap.ByteBitmap;
import rs.lib.bitmap.IntBitmap;

/**
 * Turns platform bitmaps into pixel buffers that upload as GL textures.
 */
public class TextureUtil {
	/** One byte a pixel from the alpha channel. */
	public static final int CHANNEL_ALPHA = 0;
	/** One byte a pixel from the red channel of a grey image. */
	public static final int CHANNEL_COLOR = 1;

	/**
	 * RGBA pixels, one int each, in the byte order GL_RGBA reads on a little-endian device: the
	 * platform's ARGB ints get their red and blue swapped.
	 */
	public static IntBitmap createIntBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			// Keeps alpha and green and swaps red with blue: 0x80112233 becomes 0x80332211, whose
			// little-endian bytes read 11 22 33 80 as R, G, B, A.
			pixels[i] = (p & 0xff00ff00) | ((p >> 16) & 0xff) | ((p & 0xff) << 16);
		}
		return IntBitmap.wrap(pixels, width, height);
	}

	public static IntBitmap createPixelBuffer(Bitmap bitmap) {
		return createIntBitmap(bitmap);
	}

	/**
	 * One byte a pixel, for GL_ALPHA or GL_LUMINANCE textures.
	 */
	public static ByteBitmap createPixelBuffer(Bitmap bitmap, int channel) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] bytes = new byte[width * height];
		// Alpha sits in bits 24 to 31 and red in 16 to 23; any channel other than CHANNEL_ALPHA
		// reads red. The byte cast keeps the low eight bits, so 0x80112233 gives 0x80 or 0x11.
		int shift = channel == CHANNEL_ALPHA ? 24 : 16;
		for (int i = 0; i < pixels.length; i++) {
			bytes[i] = (byte) (pixels[i] >>> shift);
		}
		return ByteBitmap.wrap(bytes, width, height);
	}
}
