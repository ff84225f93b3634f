/*
 * Holds pixels as one int each, either in a buffer it allocates and owns (create) or in a wrapped
 * caller array it does not own (wrap).
 */
package rs.lib.bitmap;

import android.content.res.AssetManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import rs.lib.util.ByteBufferUtil;

public class IntBitmap extends BitmapData {
	private IntBuffer buffer;

	public static BitmapData create (int width, int height) {
		// width*height*4 bytes give one int per pixel, e.g. 2x3 yields 24 bytes and an IntBuffer
		// of 6, with the view starting at the rewound position 0.
		IntBuffer buffer = ((ByteBuffer)ByteBufferUtil.createBuffer(width*height*4).rewind()).asIntBuffer();
		return new IntBitmap(buffer, width, height, true);
	}
	
	public static IntBitmap wrap(int[] pixels, int width, int height) {
		return new IntBitmap(IntBuffer.wrap(pixels), width, height, false);
	}
	
	private IntBitmap (IntBuffer buffer, int width, int height, boolean ownsBuffer) {
		this.buffer = buffer;
		this.width = width;
		this.height = height;
		this.ownsBuffer = ownsBuffer;
	}
	
	public void dispose() {
		release();
	}

	/**
	 * Only an owned buffer goes back to ByteBufferUtil; nulling the buffer makes a repeat call a
	 * no-op.
	 */
	public void release() {
		if (ownsBuffer && buffer != null) {
			ByteBufferUtil.releaseBuffer(buffer);
		}
		buffer = null;
	}

	public Buffer getBuffer() {
		return buffer;
	}
	
	public void load(AssetManager assets, String path) {
		ByteBufferUtil.load(assets, buffer, path);
	}
}
