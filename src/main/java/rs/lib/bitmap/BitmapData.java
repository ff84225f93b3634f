/*
 * Holds a bitmap's width, height and whether it owns its pixel buffer; subclasses supply the
 * buffer and its loading and release.
 */
package rs.lib.bitmap;

import android.content.res.AssetManager;

import java.nio.Buffer;

public abstract class BitmapData {
	protected int width;
	protected int height;
	protected boolean ownsBuffer;
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public abstract void release();
	public abstract void load(AssetManager assets, String path);
	public abstract Buffer getBuffer();

}
