/*
 * Wraps a caller's byte array as bitmap pixels without taking ownership, so release drops the
 * reference and never frees the array through ByteBufferUtil.
 */
package rs.lib.bitmap;

import android.content.res.AssetManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import rs.lib.util.ByteBufferUtil;

public class ByteBitmap extends BitmapData {
	private ByteBuffer buffer;

	public static ByteBitmap wrap(byte[] bytes, int width, int height) {
		return new ByteBitmap(ByteBuffer.wrap(bytes), width, height, false);
	}
	
	private ByteBitmap(ByteBuffer buffer, int width, int height, boolean ownsBuffer) {
		this.buffer = buffer;
		this.width = width;
		this.height = height;
		this.ownsBuffer = ownsBuffer;
	}
	
	public void release() {
		if (ownsBuffer && buffer != null) {
			ByteBufferUtil.releaseBuffer(buffer);
		}
		// The buffer is nulled even when not owned, so getBuffer returns null after release and a
		// second release does nothing.
		buffer = null;
	}

	public Buffer getBuffer() {
		return buffer;
	}
	
	public void load(AssetManager assets, String path) {
		ByteBufferUtil.load(assets, buffer, path);
	}
}
