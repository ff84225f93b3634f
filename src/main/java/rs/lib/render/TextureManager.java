/*
 * Tracks a renderer's GL textures through their whole life. registerTexture adds a texture to both
 * the registered and the loaded lists. bindTexture creates and uploads the GL texture the first
 * time and takes it off the loaded list; later calls only rebind it. unregisterTexture queues the
 * GL id, and deleteTextures frees the queued ids later. invalidateTextures forgets every GL id,
 * rebuilds a composite reload task from each texture's factory and drops the framebuffer. GL work
 * is meant for the host's GL thread: registration checks the thread, and sub-image uploads are
 * queued as pre-frame tasks.
 */
package rs.lib.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Vector;

import rs.lib.Log2;
import rs.lib.bitmap.BitmapManager;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.task.CompositeTask;

/**
 * Keeps track of the GL textures of a renderer: binding, uploading,
 * deleting and reloading them.
 *
 */
public class TextureManager {
	
	/**
	 * invalidateTextures dispatches this with a null event just before it starts the reload task.
	 */
	public final Signal texturesChanged = new Signal();
	/** Dispatched when a reload task starts, under the name that the wait screen uses. */
	public final Signal onNewTask = texturesChanged;
	/**
	 * Rough running total: bindTexture adds to it, unregisterTexture subtracts from it and
	 * invalidateTextures resets it to 0.
	 */
	public double memoryMb = 0;
	
	private RenderContext renderer;
	
	/**
	 * GL ids queued by unregisterTexture and freed together by deleteTextures; it is a Vector, so
	 * each single add or read is synchronized.
	 */
	private Vector<Integer> pendingDeletes = new Vector<Integer>();
	
	private ArrayList<BaseTexture> registeredTextures = new ArrayList<BaseTexture>();
	/**
	 * Registered textures that bindTexture has not yet uploaded; invalidateTextures puts every
	 * registered texture back on this list.
	 */
	private ArrayList<BaseTexture> loadedTextures = new ArrayList<BaseTexture>();
	/**
	 * Null until the first invalidateTextures; each call replaces it with a new task.
	 */
	private CompositeTask reloadTask = null;
	
	public TextureManager(RenderContext renderer) {
		this.renderer = renderer;
	}
	
	public void dispose() {
		// The framebuffer is freed only if getFramebuffer ever created one; the lists are nulled
		// afterwards, so the manager cannot be used after dispose.
		if (framebufferId != -1) {
			GLES20.glDeleteFramebuffers(1, new int[] {framebufferId}, 0);
			framebufferId = -1;
		}
		
		pendingDeletes.clear();
		pendingDeletes = null;
		
		registeredTextures.clear();
		registeredTextures = null;
		
		loadedTextures.clear();
		loadedTextures = null;
		
		renderer = null;
	}
	
	/**
	 * @return task, which finishes when all textures will be reloaded.
	 */
	public CompositeTask getReloadTask() {
		return reloadTask;
	}

	public CompositeTask getCurrentTask() {
		return reloadTask;
	}
	
	/**
	 * Uploads the pixels of the `android.graphics.Bitmap` into the texture's region
	 * on the GL thread.
	 * 
	 * @param texture target texture
	 * @param x horizontal offset
	 * @param y vertical offset
	 * @param bitmap pixels data
	 */
	public void uploadSubImage(final BaseTexture texture, final int x, final int y, final Bitmap bitmap) {
		// The check runs on the caller's thread, so an unregistered texture fails at once rather
		// than inside the queued task.
		if (!registeredTextures.contains(texture)) {
			throw new RuntimeException("TextureManager.texSubImage2D(), texture is missing in myTextures, path=" + texture.getPath());
		}
		// The GL calls are deferred to the renderer's preFrameTasks list, so the bitmap must still
		// be valid when that task runs.
		renderer.preFrameTasks.add(new Runnable() {
			
			@Override
			public void run() {
				// Binding first, which creates the GL texture if it is missing, makes
				// texSubImage2D write into this texture at level 0.
				bindTexture(texture, texture.minFilter);
				GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, bitmap, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
				if (isTracing()) {
					Log2.trace("glTexSubImage2D, x=" + x + ", y=" + y + ", bitmap.width=" + bitmap.getWidth() + ", bitmap.height=" + bitmap.getHeight() + ", baseTexture.width=" + texture.getWidth() + ", baseTexture.height=" + texture.getHeight());
				}
			}
		});
		
	}
	
	/**
	 * @return new texture instance
	 */
	protected BaseTexture createTexture () {
		return new BaseTexture(this);
	}
	
	/**
	 * @param path name of the texture
	 * @param fromAssets passed to the texture
	 * @return texture instance
	 */
	protected BaseTexture createNamedTexture (String path, boolean fromAssets) {
		return new BaseTexture(this, path, fromAssets);
	}


	/**
	 * Creates the GL texture from the image data on first use, otherwise binds it.
	 * Should be called from the drawing (GL) thread.
	 */
	protected boolean bindTexture(BaseTexture texture, int minFilter) {
		boolean success = false;

		// Only a warning: the call still goes ahead on the main thread.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			Log2.warn("TextureManager.bindTexture() is not expected to be called in main thread=" + Thread.currentThread());
		}
		
		// textureId -1 means no GL texture exists yet; if there is also no data, nothing happens
		// and false is returned.
		if (texture.textureId == -1) {
			if (texture.getData() != null) {
				// On the first upload the texture leaves the loaded list, so that list holds only
				// registered textures still waiting to be uploaded.
				int loadedTextureIndex = loadedTextures.indexOf(texture);
				if (loadedTextureIndex != -1) {
					loadedTextures.remove(loadedTextureIndex);
				}
				if (Log2.verbose) Log2.info("bindBaseTexture(), path=" + texture.getPath() + ", texture.repeatMode=" + texture.isSmoothed() + ", filtering=" + minFilter + ", name=" + renderer.name);

				int[] ids = new int[] { 0 };
				GLES20.glGenTextures(1, ids, 0);
				texture.textureId = ids[0];
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
				if (isTracing()) {
						Log2.trace("glBindTexture(), texture width=" + texture.getWidth() + ", height=" + texture.getHeight());
				}
				
				int width = texture.getWidth();
				int height = texture.getHeight();
				// Integer arithmetic: a 1024x1024 texture adds 4194304 / 1024 / 1024 = 4.
				memoryMb += width * height * 4 / 1024 / 1024;
				
				int format = texture.getFormat();
				// The texture's format is used as both the internal format and the pixel format,
				// and the whole data buffer is uploaded at mip level 0.
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, texture.getData().getBuffer());

				if (isTracing()) {
					Log2.trace("glTexImage2D(), texture width=" + texture.getWidth() + ", height=" + texture.getHeight());
				}

				// Cleared after each fresh upload so that applyFilter generates mipmaps again
				// under trilinear filtering.
				texture.loaded = false;

				applyWrapMode(texture);
				
				applyFilter(texture, minFilter);
				
				if (Log2.verbose) {
				}
				
				// Pixel data is released when magFilter is 0 unless the renderer keeps texture
				// data, always released when it is 2, and kept for any other value.
				if (texture.magFilter == 0) {
					if (!renderer.keepTextureData) {
						texture.releaseData();
					}
				}
				else if (texture.magFilter == 2) {
					texture.releaseData();
				}
				
				success = true;
			}
		}
		else {
			// The texture already exists, so it is only rebound; wrap mode and filter are applied
			// again because minFilter can differ from call to call.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
			if (isTracing()) Log2.trace("glBindTexture(), texture.path=" + texture.getPath() + ", texture width=" + texture.getWidth() + ", height=" + texture.getHeight());

			applyWrapMode(texture);
			applyFilter(texture, minFilter);
			success = true;
		}
		return success;
	}
	

	public void registerTexture(BaseTexture t) {
		// Must run on the host's GL thread; any other thread throws.
		if (renderer.getHost().getThread2() != Thread.currentThread()) {
			throw new RuntimeException("Not GL thread");
		}
		if (Log2.verbose) {
				String name = t.getPath();
				if (name == null) name = t.label;
				Log2.info("registerTexture(), name=" + name + ", renderer.name=" + renderer.name);
		}
		// Registering the same texture twice throws instead of adding a duplicate.
		if (registeredTextures.contains(t)) {
			throw new RuntimeException("Texture is already registered");
		}
		registeredTextures.add(t);
		// Also marked as waiting for upload until bindTexture first creates its GL texture.
		loadedTextures.add(t);
	}
	
	protected void unregisterTexture (BaseTexture t) {
		// Once the GL thread is disposed, unregistering is allowed from any thread.
		if (!renderer.getHost().isDisposed() && renderer.getHost().getThread2() != Thread.currentThread()) {
			throw new RuntimeException("Not GL thread");
		}
		// Only a texture that got a GL id queues it; the actual glDeleteTextures call waits for
		// deleteTextures.
		if (t.textureId != -1) {
			pendingDeletes.add(t.textureId);
			// Integer division: 1024x1024 gives 4194304 / 1000 / 1000 = 4 subtracted.
			double occupiedMb =  (t.getWidth() * t.getHeight() * 4) / 1000 / 1000;
			memoryMb -= occupiedMb;
			if (Log2.verbose)  {
				String text = t.getPath();
				if (text == null) text = t.label;
				Log2.info("Unregister texture, " + t.getWidth() + "x" + t.getHeight() + ", mb=" + occupiedMb + ", name=" + text + ", renderer.name=" + renderer.name);
			}
		}
		else if (Log2.verbose) {
				Log2.info("Unregister texture, texture was not bind, path=" + t.getPath() + ", skipped, name=" + renderer.name);
		}
		
		registeredTextures.remove(t);
		
		int loadedIndex = loadedTextures.indexOf(t);
		if (loadedIndex != -1) {
			loadedTextures.remove(t);
		}
	}
	
	public boolean isRegistered (BaseTexture raTexture) {
		return registeredTextures.contains(raTexture);
	}

	protected void deleteTextures() {
		if (isTracing()) {
			if (Log2.verbose) BitmapManager.getInstance().logEntries();
		}
		
		// Deletes one id per GL call, then empties the queue so that no id is deleted twice.
		if (!pendingDeletes.isEmpty()) {
			int count = pendingDeletes.size();
			for (int i = 0; i < count; i++) {
				GLES20.glDeleteTextures(1, new int[] {pendingDeletes.get(i)}, 0);
			}
			pendingDeletes.clear();
		}
	}

	

	protected void invalidateTextures() {
		if (Log2.verbose) Log2.info("RELOAD TEXTURES, TextureManager.invalidateTextures(), myTextures.size()=" + registeredTextures.size() + ", name=" + renderer.name);
		// Restarts from zero because every texture will be uploaded again.
		memoryMb = 0;
			
		reloadTask = new CompositeTask();
		reloadTask.setName("TextureManager.ReloadTask");
		
		loadedTextures.clear();
		
		int count = registeredTextures.size();
		for (int i = 0; i < count; i++) {
			BaseTexture t = registeredTextures.get(i);
			// textureId -1 makes the next bindTexture generate a fresh GL id and upload the data
			// again.
			t.textureId = -1;
			loadedTextures.add(t);
			
			// Each texture's factory supplies a TextureWrapper, which is added as a child of the
			// reload task.
			TextureWrapper textureWrapper = t.factory.create();
			reloadTask.add(textureWrapper);
		}
		// Queued ids are discarded without any glDeleteTextures call.
		pendingDeletes.clear();
		
		// The framebuffer is deleted and its id reset, so the next getFramebuffer call creates a
		// new one.
		if (framebufferId != -1) {
			GLES20.glDeleteFramebuffers(1, new int[] {framebufferId}, 0);
			framebufferId = -1;
		}
		
		// Listeners are notified before start(), so they can pick up the new task through
		// getReloadTask before it runs.
		texturesChanged.dispatch((Event) null);
		
		reloadTask.start();
	}
	
	private boolean isTracing() {
		// Tracing is on when the global GL trace flag is set or the renderer's log level is above
		// 0.
		return Log2.glTrace || renderer.logLevel > 0;
	}

	private void applyFilter(BaseTexture texture, int minFilter) {
		// FILTER_DEFAULT and any unknown value reach default and set no parameters, so the texture
		// keeps its previous filter.
		switch (minFilter) {
		case ImageSprite.FILTER_NEAREST:
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
			break;
		case ImageSprite.FILTER_BILINEAR:
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			break;
		case ImageSprite.FILTER_TRILINEAR:
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			// mipmaps are generated only once per upload
			if (!texture.loaded) {
				GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
				texture.loaded = true;
			}
			break;
		default:
			break;
		}
	}

	private void applyWrapMode(BaseTexture texture) {
		// The same isSmoothed flag appears as repeatMode in bindTexture's log line.
		if (texture.isSmoothed()) {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		}
		else {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}

	}
	

	/**
	 * -1 means no framebuffer exists yet; dispose and invalidateTextures delete it and reset the
	 * id to -1.
	 */
	private int framebufferId = -1;

	/**
	 * Created on the first call and reused after that; it needs a current GL context like the
	 * other GL calls here.
	 */
	public int getFramebuffer () {
		if (framebufferId == -1) {
			int[] ids = new int[1];
			GLES20.glGenFramebuffers(1, ids, 0);
			framebufferId = ids[0];
		}
		return framebufferId;
	}
	
	/**
	 * Returns the live list rather than a copy, so callers see, and can change, the manager's own
	 * state.
	 */
	public ArrayList<BaseTexture> getRegisteredTextures() {
		return registeredTextures;
	}
	
	public ArrayList<BaseTexture> getLoadedTextures() {
		return loadedTextures;
	}

}
