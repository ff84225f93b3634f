/*
 * Holds the bitmap behind a GL texture and tracks who owns it. With a path, the bitmap is shared
 * through BitmapManager's reference counts. The constructor takes it at once if the cache already
 * has it; otherwise factory supplies a load task that fills it in later via setData. reload and
 * setPixels switch to an owned bitmap by clearing path, so releaseData frees it directly instead.
 * setData registers the texture with its TextureManager once, and dispose releases the data and
 * unregisters it.
 */
package rs.lib.render;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

import rs.lib.Log2;
import rs.lib.bitmap.BitmapData;
import rs.lib.bitmap.BitmapManager;
import rs.lib.event.Signal;

public class BaseTexture {

	public Signal changed = new Signal();
	public TextureWrapper.Factory factory = null;

	/**
	 * Stays -1 until the texture is allocated on the GPU; readPixel returns its default value
	 * while it is -1.
	 */
	public int textureId = -1;
	public int pendingId = -1;

	public int minFilter = 0;
	public int magFilter = 0;

	public float scale = 1;
	public int levels = 1;

	private String path;
	public String label;

	private boolean fromAssets = false;

	/**
	 * Width and height stay -1 until setData copies the bitmap's size.
	 */
	private int width = -1;
	private int height = -1;

	private boolean disposed = false;
	private int format = GLES20.GL_RGBA;
	private boolean smoothed = false;
	private boolean registered;

	protected boolean loaded = false;

	private BitmapData data = null;
	private TextureManager manager;


	protected BaseTexture(TextureManager _manager) {
		manager = _manager;
	}
	protected BaseTexture(TextureManager _manager, String _path, boolean _fromAssets) {
		this(_manager);

		path = _path;
		fromAssets = _fromAssets;

		//
		// get synchronously if item is in direct cache
		//
		BitmapData data = BitmapManager.getInstance().peekBitmap(_path, _fromAssets);
		if (data != null) {
			//
			// increase ref count
			//
			BitmapManager.getInstance().requestBitmap2(_path, _fromAssets);
			setData(data);
		}
		// The factory is created whether or not the bitmap was already cached.
		factory = new BaseTextureLoadTask.TextureLoadTaskFactory(this);
	}

	public void dispose() {
		// A second dispose is logged and ignored, so the reference count is lowered only once.
		if (disposed) {
			Log2.error("texture is already disposed, skipped, path=" + path);
			return;
		}

		disposed = true;

		releaseData();

		manager.unregisterTexture(this);
	}

	public void reload(BitmapData data) {
		if (this.data != data) {
			// Passing the current bitmap again keeps it, but path is then cleared, so that bitmap
			// becomes owned and will later be released directly.
			releaseData();
		}
		path = null;
		setData(data);
	}

	public void setFormat(int value) {
		if (format != value) {
			format = value;
		}
	}
	public int getFormat() {
		return format;
	}

	public void setSmoothed(boolean value) {
		if (smoothed != value) {
			smoothed = value;
		}
	}
	public boolean isSmoothed() {
		return smoothed;
	}

	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}

	public String getPath() {
		return path;
	}
	public boolean isFromAssets() {
		return fromAssets;
	}
	public boolean isDisposed() {
		return disposed;
	}

	public BitmapData getData() {
		return data;
	}

	protected void releaseData() {
		// A null path means the texture owns the bitmap and frees it; otherwise it only gives back
		// its reference to the shared cached copy.
		if (path == null && data != null) {
			data.release();
			data = null;
		}
		else if (data != null){
			data = null;

			//
			// lower ref count
			//
			BitmapManager.getInstance().releaseBitmap2(path, fromAssets);
		}
	}

	public void setData(BitmapData _data) {
		data = _data;

		// _data must not be null, since its size is read here.
		width = data.getWidth();
		height = data.getHeight();

		// registered keeps the texture from being added to the manager twice across reloads.
		if (!registered) {
			manager.registerTexture(this);
			registered = true;
		}

		changed.dispatch(null);
	}

	//
	// If we are in a separate thread than the GL thread, the texture we are reading the pixel from
	// may yet not be uploaded to the GPU.
	//
	public long readPixel(int x, int y) {
		if (textureId == -1) {
			//
			// Texture is not yet allocated?
			//
			return 0xffffff;
		}

		// Attaches the texture to the manager's framebuffer so glReadPixels can read from it; this
		// needs a current GL context.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, manager.getFramebuffer());
		Log2.checkGlError("glBindFramebuffer");

		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
				GLES20.GL_TEXTURE_2D, textureId, 0);
		Log2.checkGlError("glFramebufferTexture2D");

		ByteBuffer buffer = ByteBuffer.allocate(4);
		GLES20.glReadPixels(x, y, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
		Log2.checkGlError("glReadPixels");

		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		Log2.checkGlError("glBindFramebuffer");

		// Repacks the RGBA bytes as ARGB: R 0x11, G 0x22, B 0x33 and A 0xff give 0xff112233.
		return ((long)(0xff & buffer.get(3)) << 24) + ((long)(0xff & buffer.get(0)) << 16) + ((long)(0xff & buffer.get(1)) << 8) + (long)(0xff & buffer.get(2));
	}

	public TextureManager getManager() {
		return manager;
	}

	/**
	 * Gives the texture its own pixels, as reload does.
	 */
	public void setPixels(BitmapData data) {
		reload(data);
	}
}
