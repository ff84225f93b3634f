package yo.wallpaper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.atlas.TextureAtlas;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.GLWallpaperService;
import rs.lib.gl.renderer.GlRenderer;
import rs.lib.render.RenderContext;
import rs.lib.render.Stage;
import rs.lib.sound.SoundContext;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.thread.GlRendererThreadController;
import rs.lib.ui2.UiManager;

import yo.host.Host;
import yo.host.UiPreloadTask;
import yo.host.skins.AbstractStageController;
import yo.host.skins.SkinOverlay;
import yo.host.skins.SleepController;
import yo.host.skins.WaitScreenController;
import yo.host.skins.WidgetStyler;
import yo.lib.YoApp;
import yo.lib.model.location.Location;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.ui.screen.wait.WaitScreen;
import yo.wallpaper.config.WallpaperModel;
import yo.wallpaper.config.prefs.WallpaperSettings;
import yo.wallpaper.view.ClassicLayoutController;
import yo.wallpaper.view.PhoneLayoutController;
import yo.wallpaper.view.WallpaperStageView;
import yo.wallpaper.view.WallpaperViewParts;

/**
 * The live wallpaper service. Each engine draws the landscape and weather of the home location on
 * its own GL thread, built the way the app builds its stage view: the model, the stage and the
 * layout are made on the GL thread once its surface exists, and WallpaperController drives them.
 */
public class Wallpaper extends GLWallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	public class WallpaperEngine extends GLWallpaperService.Engine implements GlRenderer {
		/**
		 * Posts to the engine's GL thread; its thread is known once the first surface is created.
		 */
		public GlRendererThreadController handler;
		private WallpaperViewParts view;
		private WallpaperModel model;
		private WallpaperController controller;
		private StageController stageController;
		private SoundContext soundManager;
		private YoApp library;
		private WaitScreenController waitController;
		private UiPreloadTask uiPreloadTask;
		private LandscapeLoadTask landscapeTask;
		private CompositeTask preloadTask;
		private boolean paused = false;
		private boolean disposed = false;

		private EventListener lifecycleListener = new EventListener() {
			@Override
			public void onEvent(Event e) {
				// Only surface creation matters here; other lifecycle events are ignored.
				if ("created".equals(e.getType())) onGlSurfaceCreated();
			}
		};

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Without this, onTouchEvent receives nothing.
			setTouchEventsEnabled(true);
			// The thread controller must exist before the RenderContext that posts through it.
			handler = new GlRendererThreadController(this);
			soundManager = new SoundContext(getContext(), "sound");
			view = new WallpaperViewParts();
			view.scene = new RenderContext(handler, "wallpaper");
			// The listener is attached before setRenderer, so the first surface creation is not
			// missed.
			view.scene.lifecycleEvents.add(lifecycleListener);
			controller = new WallpaperController(this);
			controller.init();
			// GLSurfaceView requires the client version to be set before setRenderer.
			setEglContextClientVersion(2);
			setRenderer(view.scene);
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}

		/**
		 * On the GL thread, when the first EGL context has its surface; later contexts only redraw
		 * what stands.
		 */
		private void onGlSurfaceCreated() {
			// Runs for every new EGL context; the model is built only the first time, and never
			// after dispose.
			if (disposed || model != null) return;
			model = new WallpaperModel();
			model.getLocation().setId(Location.ID_HOME);
			// The library is bound to the GL thread it is created on.
			library = YoApp.create(Thread.currentThread());

			Stage stage = view.getStageInfo();
			stage.name = "Wallpaper stage";
			stage.getUiManager().setDpi(Constants2.getDpiLevel());
			waitController = new WaitScreenController(view.scene);
			waitController.name = "WaitScreenController.Wallpaper";
			controller.getWallpaperView().setOverlay(new SkinOverlay(waitController));
			view.waitScreen = waitController.getScreen();
			// The wait screen is on the stage before anything loads.
			stage.addChild(view.waitScreen);
			stage.setBackgroundColor(0x117eb1);

			stageController = new StageController();
			stageController.start();
			YoStage yoStage = stageController.getYoStage();
			// Compact screens use the phone layout.
			view.viewController = Constants2.compact ? new PhoneLayoutController(this) : new ClassicLayoutController(this);
			view.viewController.yoStage = yoStage;

			String landscapeId = WallpaperSettings.getSelectedLandscapeId();
			// The landscape chosen in settings wins; with none, the home location's landscape is
			// used.
			if (landscapeId == null) {
				landscapeId = Host.getInstance().getHostModel().getLocationLandscapeId(Location.ID_HOME);
			}
			preloadTask = new CompositeTask();
			preloadTask.setName("Wallpaper preload");
			uiPreloadTask = new UiPreloadTask(view.scene);
			preloadTask.add(uiPreloadTask);
			preloadTask.add(yoStage.getTextures().requestLoadTask());
			landscapeTask = LandscapeLoadTaskFactory.build(yoStage, landscapeId);
			preloadTask.add(landscapeTask);
			// The callback is set before start, so a fast finish is not missed.
			preloadTask.onFinishCallback = preloadFinishCallback;
			preloadTask.start();
		}

		private Task2.FinishCallback preloadFinishCallback = new Task2.FinishCallback() {
			@Override
			public void onFinish(TaskEvent e) {
				// After dispose or a cancel from onDestroy nothing more happens.
				if (disposed || preloadTask.isCancelled()) return;
				// Without its atlas and textures the stage cannot show: the wait screen stays.
				if (preloadTask.getError() != null) {
					Log2.error("Wallpaper preload failed", String.valueOf(preloadTask.getError()));
					return;
				}
				// Cleared before afterPreload, so onDestroy does not cancel a task that has
				// finished.
				preloadTask = null;
				afterPreload();
			}
		};

		/**
		 * The UI atlas, the stage textures and the landscape are there: the stage shows under the
		 * wait screen and the controller starts.
		 */
		private void afterPreload() {
			Stage stage = view.getStageInfo();
			// The atlas is taken before the preload task releases its hold.
			TextureAtlas uiAtlas = uiPreloadTask.getLoadTask();
			library.uiAtlas = uiAtlas;
			stage.getFontAtlas().init(view.scene.getTextureManager(), uiAtlas);
			uiPreloadTask.release();
			uiPreloadTask = null;

			UiManager uiManager = stage.getUiManager();
			WidgetStyler styler = new WidgetStyler(uiManager);
			// The styler becomes the UI dispatcher; onDestroy disposes it.
			uiManager.dispatcher = styler;
			WaitScreen waitScreen = view.waitScreen;
			waitScreen.mediumFontStyle = styler.getMediumFontStyle();
			waitScreen.smallFontStyle = styler.getSmallFontStyle();
			waitScreen.temperatureFontStyle = styler.getTemperatureFontStyle();
			waitScreen.setPage(waitScreen.requestProgressPage());

			stageController.applyLandscape(landscapeTask);
			landscapeTask = null;
			// Index 0 puts the landscape view under the wait screen.
			stage.addChildAt(view.viewController, 0);
			controller.start();
			requestRender();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			paused = !visible;
			super.onVisibilityChanged(visible);
			if (visible) {
				controller.onResume2();
			} else {
				controller.onPause2();
			}
		}

		/**
		 * Home screen pages scroll the landscape unless the wallpaper is centered.
		 */
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			// Read on the calling thread; a centered wallpaper stays at 0.5 whatever the page.
			final float ratio = WallpaperSettings.isCentered() ? 0.5f : xOffset;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The post may run after dispose or before the stage exists.
					if (disposed || stageController == null) return;
					Landscape landscape = stageController.getYoStage().getLandscape();
					if (landscape == null) return;
					landscape.setScrollXRatio(ratio);
					requestRender();
				}
			});
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// The copy is handed to the GL thread, since the event is recycled after this call.
			final MotionEvent copy = MotionEvent.obtain(event);
			// The time is taken when the event arrives, not when the GL thread runs.
			final long timestamp = System.currentTimeMillis();
			handler.post(new Runnable() {
				@Override
				public void run() {
					Stage stage = view.scene == null ? null : view.getStageInfo();
					if (!disposed && stage != null) stage.dispatchTouch(copy, timestamp);
					// The copy is recycled whether or not it was dispatched.
					copy.recycle();
				}
			});
		}

		/**
		 * Stops the GL thread first, then releases what it drew, as the app does on its main
		 * thread.
		 */
		@Override
		public void onDestroy() {
			Log2.log("Wallpaper.onDestroy()");
			disposed = true;
			// Marked before super.onDestroy stops the GL thread, so later posts are not run.
			handler.setDisposing(true);
			super.onDestroy();
			if (preloadTask != null) {
				preloadTask.cancel();
				preloadTask = null;
			}
			controller.dispose();
			if (stageController != null) {
				stageController.dispose();
				stageController = null;
			}
			// The stage is null when no surface was ever created.
			if (view.scene.stage != null) {
				UiManager uiManager = view.getStageInfo().getUiManager();
				if (uiManager.dispatcher != null) {
					uiManager.dispatcher.dispose();
					uiManager.dispatcher = null;
				}
			}
			// The library's atlas textures leave the texture manager before the scene goes.
			if (library != null) {
				library.dispose();
				library = null;
			}
			view.dispose();
			if (model != null) {
				model.dispose();
				model = null;
			}
			soundManager.dispose();
			handler.dispose();
		}

		public WallpaperViewParts getView() {
			return view;
		}

		public WallpaperModel getModel() {
			return model;
		}

		/**
		 * The stage controller, seen as a SleepController; null until the first surface exists.
		 */
		public SleepController getController() {
			return stageController;
		}

		public SoundContext getSoundManager() {
			return soundManager;
		}

		public boolean isPaused() {
			return paused;
		}

		/**
		 * The service itself serves as the context.
		 */
		public Context getContext() {
			return Wallpaper.this;
		}

		/**
		 * The app's stage controller with the wallpaper's stage, its tilt sensor and its settings;
		 * WallpaperController puts it to sleep.
		 */
		private class StageController extends AbstractStageController implements SleepController {
			@Override
			protected YoStage createStage() {
				WallpaperStageView stageView = new WallpaperStageView(WallpaperEngine.this);
				stage = stageView.create();
				setTiltController(controller.getSleepLock());
				return stage;
			}

			@Override
			public void releaseSleep() {
				// Delegates to releaseSleep2.
				releaseSleep2();
			}

			@Override
			protected void applySettings() {
				// Parallax follows the wallpaper settings.
				stage.setParallaxEnabled(WallpaperSettings.isParallaxEnabled());
			}
		}
	}
}
