/*
 * A GLSurfaceView renderer that owns the batch renderer, the texture manager and the root Stage,
 * and drives one frame per onDrawFrame call on the GL thread. Surface creation records the GL
 * thread on the host and creates the stage. The first onSurfaceChanged after each creation resets
 * GL-side state, rebuilds the batch renderer and fires the "created" lifecycle event. While
 * loading is not complete, each frame runs queued pre-frame tasks, renders the stage, then runs
 * post-frame tasks and the per-frame hook. renderStage also caps the frame rate, counts fps and
 * runs the host's due tasks.
 */
package rs.lib.render;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.sound.SoundContext;
import rs.lib.sound.SoundManager;
import rs.lib.util.Timer;
import rs.lib.thread.AbstractThreadController;
import rs.lib.thread.ThreadController;

public class RenderContext implements GLSurfaceView.Renderer {
	private static final Boolean DEBUG = false;
	
	public GL10 gl;
	public Stage stage;						// root node to draw
	public String name;

	private SoundContext effectContext;
	private SoundManager effectPlayer;

	private AbstractThreadController host;
	private BatchRenderer spriteRenderer;
	private TextureManager textureManager;

	private int viewWidth;
	private int viewHeight;
	private int targetFps;					// desired fps
	private long frameIntervalMs;			// minimal frame interval for the desired fps

	private Timer loadTimer;
	/**
	 * Set when loadTimer ticks; loadComplete then switches onDrawFrame to dispatching frameEvents
	 * only.
	 */
	private EventListener loadListener = new EventListener() {
		@Override
		public void onEvent(Event evt) {
			loadComplete = true;
		}
	};

	public Signal lifecycleEvents = new Signal();
	public Signal frameEvents = new Signal();
	public Runnable onFrameTask = null;
	public ArrayList<Runnable> preFrameTasks = new ArrayList<>();
	public ArrayList<Runnable> postFrameTasks = new ArrayList<>();
	/** The same queue and signal under the names that the app uses. */
	public ArrayList<Runnable> nextFrameQueue = preFrameTasks;
	public Signal createdSignal = lifecycleEvents;

	public boolean loadingActive = false;
	public boolean loadComplete = false;

	/**
	 * Volatile, so a dispose call from any thread is seen by the next onDrawFrame.
	 */
	private volatile boolean disposed = false;
	public boolean rendering = true;
	/** When set, textures of magFilter 0 keep their pixel data after the upload. */
	public boolean keepTextureData = false;
	/** The GL log level (Log2.glLogLevel): above 0 the texture manager traces its GL calls. */
	public int logLevel = 0;

	private final float[] projectionMatrix = MatrixUtils.identityMatrix4();
	/**
	 * Keyed by each node's hashCode; Vector synchronizes each add, contains and remove call.
	 */
	private final Vector<Integer> initializedIds = new Vector<Integer>();
	private long lastFrameTime = 0L;
	private int frameTimeAccum = 0;
	private int frameCountAccum = 0;
	private int lastFps = 0;

	private boolean firstSurface = true;
	private long lastSnortTime = -1;

	public RenderContext(AbstractThreadController tm, String id) {
		name = id;
		host = tm;
		spriteRenderer = new BatchRenderer(this);
		textureManager = new TextureManager(this);
		loadTimer = new Timer(2000, 1);
		loadTimer.tickDispatcher.add(loadListener);
		// targetFps starts at 0, so this call always sets frameIntervalMs.
		setTargetFps(50);
	}

	public void dispose() {
		disposed = true;
		loadTimer.tickDispatcher.remove(loadListener);
		loadTimer = null;
		if (stage != null) {
			stage.dispose();
			stage = null;
		}
		spriteRenderer.release();
		spriteRenderer = null;
		textureManager.dispose();
		textureManager = null;
		host = null;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		this.gl = gl;
		// Only a host with no thread yet takes the current GL thread; later surface recreations
		// keep the first one.
		if (host.getThread2() == null) {
			host.setThread(Thread.currentThread());
		}
		// The stage survives surface loss; only the GL-side objects are rebuilt in
		// onSurfaceChanged.
		if (stage == null) {
			stage = new Stage(this);
		}

		// Makes the next onSurfaceChanged treat the surface as new.
		firstSurface = true;
	}

	@Override
	public void onDrawFrame(GL10 gl) {

		long start = System.currentTimeMillis();

		if (disposed || host.isDisposed()) {
			return;
		}

		// count load state
		if (loadingActive && !loadComplete && !loadTimer.isRunning()) {
			// Starts the load timer once, when loading is active and not yet complete.
			loadTimer.reset();
			loadTimer.start();
		}
		if (loadTimer.isRunning()) {
		}

		// frame
		if (loadComplete) {
			if (DEBUG && Log2.enabled) {
				long now = System.currentTimeMillis();
				if (lastSnortTime == -1 || (now - lastSnortTime) > 1000) {
					lastSnortTime = now;
					if (effectPlayer == null) {
						effectPlayer = new SoundManager(effectContext);
					}

					effectContext.setVolume(0.5f);
					effectPlayer.play("yolib/horse_snort-03");
				}
			}
			frameEvents.dispatch(null);

		} else {
			int l;

			// The count is fixed before the loop, so tasks that a task adds run on the next frame,
			// not this one.
			l = preFrameTasks.size();
			if (l != 0) {
				for (int i = 0; i < l; i++) {
					preFrameTasks.get(i).run();
				}
				// remove only executed elements. other may be added during task executing
				preFrameTasks.subList(0, l).clear();
			}

			renderStage(stage);

			l = postFrameTasks.size();
			if (l != 0) {
				for (int i = 0; i < l; i++) {
					postFrameTasks.get(i).run();
				}
				// remove only executed elements. other may be added during task executing
				postFrameTasks.subList(0, l).clear();
			}

			if (onFrameTask != null) {
				onFrameTask.run();
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (firstSurface) {
			firstSurface = false;

			// resetState runs before the new BatchRenderer exists, so nodes and textures from the
			// lost context are reinitialized. Listeners of "created" see the new viewport before
			// the stage is resized.
			resetState();

			if (spriteRenderer != null) {
				spriteRenderer.release();
			}
			spriteRenderer = new BatchRenderer(this);
			setViewport(width, height);
			lifecycleEvents.dispatch(new Event("created"));
			stage.resize(width, height);
		} else {
			setViewport(width, height);
			stage.resize(width, height);
		}
	}

	public void uploadTextures() {

		final ArrayList<BaseTexture> textureQueue = textureManager.getLoadedTextures();
		int l = textureQueue.size();
		for (int i = 0; i < l; i++) {
			BaseTexture baseTexture = textureQueue.get(i);

			// Every queued texture must still lack a GL id (-1). When uploadTexture returns true,
			// the index and the count step back by one, so the same index is read again with one
			// fewer entry to go.
			if (baseTexture.textureId != -1) {
				throw new RuntimeException("baseTexture.glTextureName != -1");
			}
			if (uploadTexture(baseTexture, baseTexture.minFilter)) {
				l--;
				i--;
			}
		}
	}

	public boolean uploadTexture(BaseTexture baseTexture, int minFilter) {
		return textureManager.bindTexture(baseTexture, minFilter);
	}

	/**
	 * Binds the texture to the given texture unit, uploading it first when it has no GL id yet.
	 */
	public boolean bindTexture(BaseTexture baseTexture, int slot) {
		// The unit is selected first, so the bind that follows lands on that unit.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + slot);
		return textureManager.bindTexture(baseTexture, baseTexture.minFilter);
	}

	/**
	 * Called by the batch renderer when a frame's quads are drawn: blending, which each batch
	 * turns on, is left off for whatever draws after the stage.
	 */
	public void endBatch() {
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	public BaseTexture getDefaultTexture() {
		return textureManager.createTexture();
	}

	public BaseTexture loadTexture(final String id, final boolean fromAssets) {
		if (textureManager == null) {
			throw new RuntimeException("PixiRenderer.myTextureManager is null, myIsDisposed=" + disposed);
		}
		return textureManager.createNamedTexture(id, fromAssets);
	}

	public void setViewport(int viewWidth, int viewHeight) {

		// Unchanged sizes skip the update. Only the scale and translate entries of the
		// column-major 4x4 projection are set, mapping pixel (0,0) to clip (-1,1) and
		// (width,height) to (1,-1), with y growing downward. For an 800-wide view, x = 400 maps to
		// 2·400/800 − 1 = 0.
		if (this.viewWidth != viewWidth || this.viewHeight != viewHeight) {
			this.viewWidth = viewWidth;
			this.viewHeight = viewHeight;
			projectionMatrix[0] = 2.0f / this.viewWidth;
			projectionMatrix[5] = -2.0f / this.viewHeight;
			projectionMatrix[12] = -1;
			projectionMatrix[13] = 1;
		}
	}

	public void renderStage(Stage stage) {
		// delete textures
		textureManager.deleteTextures();

		// Textures queued for deletion are freed first, and world transforms are updated before
		// the batch renderer reads them.
		stage.updateTransform();

		GLES20.glViewport(0, 0, viewWidth, viewHeight);
		spriteRenderer.render(stage, projectionMatrix);

		// insert a quick check to for fps limit
		long now = System.currentTimeMillis();

		long deltaTime;
		// The first frame only records its time; the fps cap and counter start from the second
		// frame.
		if (lastFrameTime == 0L) {
			lastFrameTime = now;
		} else {
			deltaTime = now - lastFrameTime;
			// need to obey FPS hard limit
			if (deltaTime < frameIntervalMs) {
				try {
					Thread.sleep(frameIntervalMs - deltaTime);
					now = System.currentTimeMillis();
					deltaTime = now - lastFrameTime;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			lastFrameTime = now;

			frameTimeAccum += deltaTime;
			// lastFps is the number of frames counted in the last window of at least 1000
			// accumulated ms. Time beyond 1000 is dropped by the reset, and the current frame
			// counts toward the new window.
			if (frameTimeAccum >= 1000) {
				lastFps = frameCountAccum;

				frameCountAccum = 0;
				frameTimeAccum = 0;
			}
			frameCountAccum++;
		}

		// Due host tasks run on the GL thread after each rendered frame.
		host.runDueTasks();
	}

	public int getFps() {
		return lastFps;
	}

	public int getBatchCount() {
		return spriteRenderer.getPrevDrawCalls();
	}

	public int getDrawCount() {
		return spriteRenderer.getLastQuadCount();
	}

	public boolean isInitialized(RenderNode renderNode) {
		return initializedIds.contains(renderNode.hashCode());
	}

	public void initialize(RenderNode renderNode) {
		// The node is recorded before doInit, so isInitialized already returns true during doInit.
		initializedIds.add(renderNode.hashCode());
		renderNode.doInit();
	}

	public void markUninitialized(RenderNode renderNode) {
		initializedIds.removeElement(renderNode.hashCode());
	}

	/**
	 * Used for a new GL context: the texture manager invalidates its textures and every node must
	 * initialize again.
	 */
	public void resetState() {
		textureManager.invalidateTextures();
		initializedIds.clear();
	}

	public void setTargetFps(int fps) {
		if (targetFps != fps) {
			targetFps = fps;
			// The interval is 1000 / fps, truncated: 50 fps gives 20 ms and 60 fps gives 16 ms.
			frameIntervalMs = (long) (1000 / (float) (fps));
		}
	}

	public void setLoading(boolean value) {
		// Turning loading off stops the timer and clears loadComplete, so normal rendering
		// resumes. Turning it on lets the next frame start the timer.
		if (!value) {
			loadComplete = false;
			loadTimer.stop();
		}
		loadingActive = value;
	}

	public double getElapsed() {
		return textureManager.memoryMb;
	}

	public TextureManager getTextureManager() {
		return textureManager;
	}

	public ThreadController getHost() {
		return host;
	}

	public void setEffectContext(SoundContext snortContext) {
		effectContext = snortContext;
	}

	public boolean isDisposed() {
		return disposed;
	}

	public BaseTexture createTexture() {
		return getDefaultTexture();
	}

	public int getQuadCount() {
		return getDrawCount();
	}

	public double getTextureMemoryMb() {
		return textureManager.memoryMb;
	}
}
