/*
 * Hosts a live wallpaper whose engine forwards its surface, visibility and render calls to a
 * GLThread. setRenderer must run once before surface callbacks arrive, because it creates and
 * starts the thread that onSurfaceCreated, onSurfaceChanged, onSurfaceDestroyed, setRenderMode,
 * requestRender, onPause and onResume call without a null check. Only queueEvent and onDestroy
 * tolerate a missing thread. Visibility changes map to pause and resume.
 */
package rs.lib.gl;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import rs.lib.gl.config.RgbConfigChooser;

@SuppressWarnings("deprecation")
public class GLWallpaperService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new Engine();
	}

	/**
	 * Wallpaper engine that renders through a {@link GLThread}.
	 */
	public class Engine extends WallpaperService.Engine {

		private GLThread glThread;
		private EGLConfigChooser configChooser;
		private EGLContextFactory contextFactory;
		private EGLWindowSurfaceFactory windowSurfaceFactory;
		private GLWrapper glWrapper;
		private int debugFlags;
		private int clientVersion;

		@Override
		public void onVisibilityChanged(boolean visible) {
			// Hiding the wallpaper pauses the thread, which then releases its EGL context; showing
			// it again resumes and forces one frame.
			if (visible) {
				onResume();
			} else {
				onPause();
			}
			super.onVisibilityChanged(visible);
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			if (glThread != null) {
				glThread.requestExitAndWait();
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			glThread.onWindowResize(width, height);
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			glThread.surfaceCreated(holder);
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			// Blocks until the render thread has let go of the surface, before the base class is
			// told it is gone.
			glThread.surfaceDestroyed();
			super.onSurfaceDestroyed(holder);
		}

		public void setDebugFlags(int flags) {
			debugFlags = flags;
		}

		/**
		 * Only takes effect before setRenderer, which passes the version to the default config
		 * chooser and the thread.
		 */
		public void setEglContextClientVersion(int version) {
			checkRenderThreadUnset();
			clientVersion = version;
		}

		/**
		 * Unset factories get defaults, and the thread is started immediately, so later setters of
		 * the version throw.
		 */
		public void setRenderer(GLSurfaceView.Renderer renderer) {
			checkRenderThreadUnset();
			if (configChooser == null) {
				configChooser = new RgbConfigChooser(false, clientVersion);
			}
			if (contextFactory == null) {
				contextFactory = new DefaultContextFactory();
			}
			if (windowSurfaceFactory == null) {
				windowSurfaceFactory = new DefaultWindowSurfaceFactory();
			}
			glThread = new GLThread(renderer, configChooser, contextFactory,
					windowSurfaceFactory, glWrapper, clientVersion);
			glThread.start();
		}

		public void setRenderMode(int renderMode) {
			glThread.setRenderMode(renderMode);
		}

		public void requestRender() {
			glThread.requestRender();
		}

		public void onPause() {
			glThread.onPause();
		}

		public void onResume() {
			glThread.onResume();
		}

		public void queueEvent(Runnable r) {
			if (glThread != null) {
				glThread.queueEvent(r);
			}
		}

		/**
		 * Guards the setters that only make sense before the render thread exists.
		 */
		private void checkRenderThreadUnset() {
			if (glThread != null) {
				throw new IllegalStateException(
						"setRenderer has already been called for this instance.");
			}
		}
	}
}
