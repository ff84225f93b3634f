/*
 * Owns the views layered over the stage. Menus, tutorials and the tutorial task are created on
 * first request. Alongside them it holds a host panel, a sky palette controller, an interstitial,
 * and a banner controller reached only through reflection. onAppReady calls start on the GL
 * thread, which wires the sky palette, starts the stage view and sizes it to the root stage, then
 * tracks later resizes. It then sets started and runs any ready callback. pause, resume, update
 * and control visibility do nothing until started, and posted work also checks disposed. Menus and
 * the host panel are disposed only when start has set the viewport.
 */
package yo.app.view;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.Stage;

import yo.app.AppController;
import yo.app.activity.guide.HudSwipeTutorial;
import yo.app.activity.guide.InspectorTutorial;
import yo.app.activity.guide.MainMenu;
import yo.app.activity.guide.OptionsMenu;
import yo.app.activity.guide.SettingsMenu;
import yo.app.activity.guide.TutorialTask;
import yo.app.view.ads.InterstitialController;
import yo.app.view.hud2.MainView;
import yo.host.skins.HostPanel;
import yo.host.skins.WaitScreenController;

/**
 * Controls views shown over the stage view: menus, host panel, banner and interstitial ads.
 */
public class ViewOverlayController {

	private MainMenu menu;
	private OptionsMenu optionsMenu;
	private SettingsMenu settingsMenu;
	private AppController app;
	private Object bannerController; // created and called by reflection
	private SkyPaletteController skyPaletteController;
	private InterstitialController interstitialController;
	/**
	 * The root stage captured by start. When it is non-null, sizeListener has been added to it.
	 */
	private Stage viewport;
	private boolean disposed;
	private HostPanel hostPanel;
	private WaitScreenController waitController;
	private TutorialTask tutorialTask;
	private InspectorTutorial inspectorTutorial;
	private HudSwipeTutorial hudSwipeTutorial;
	private boolean started = false;
	private Runnable readyCallback;
	
	public ViewOverlayController(AppController app) {
		this.app = app;
	}
	
	/**
	 * disposed is set first so runnables already posted to the GL thread skip their work.
	 */
	public void dispose() {
		disposed = true;
		
		if (skyPaletteController != null) {
			skyPaletteController.stopListening();
		}
		// A reflection failure is logged, and the reference is dropped anyway.
		if (bannerController != null) {
			try {
				Method m = bannerController.getClass().getMethod("dispose");
				m.invoke(bannerController);
			}
			catch (NoSuchMethodException e) {
				Log2.logError(e);
			}
			catch (InvocationTargetException e) {
				Log2.logError(e);
			}
			catch (IllegalAccessException e) {
				Log2.logError(e);
			}
			bannerController = null;
		}
		if (interstitialController != null) {
			interstitialController.dispose();
			interstitialController = null;
		}
		if (tutorialTask != null) {
			tutorialTask.cancel();
			tutorialTask = null;
		}
		if (inspectorTutorial != null) {
			inspectorTutorial.dispose();
			inspectorTutorial = null;
		}
		if (hudSwipeTutorial != null) {
			hudSwipeTutorial.dispose();
			hudSwipeTutorial = null;
		}
		if (viewport != null) {
			viewport.resizeSignal.remove(sizeListener);
			if (menu != null) {
				menu.dispose();
				menu = null;
			}
			if (optionsMenu != null) {
				optionsMenu.dispose();
				optionsMenu = null;
			}
			if (settingsMenu != null) {
				settingsMenu.dispose();
				settingsMenu = null;
			}
			if (hostPanel != null) {
				hostPanel.dispose();
				hostPanel = null;
			}
		}
	}
	
	/**
	 * Builds and starts a new InterstitialController on every call. requestInterstitialShow
	 * reaches the latest one.
	 */
	public void showInterstitial() {
		interstitialController = new InterstitialController(app);
		interstitialController.start();
	}
	
	public void startBannerController() {
		try {
			// The class is loaded by name, and a ClassNotFoundException is logged like every other
			// failure. If construction fails, bannerController stays null, and show, hide and
			// dispose then do nothing.
			Class bannerControllerType = Class.forName("yo.app.view.ads.BannerController");
			Constructor constructor = bannerControllerType.getConstructor(new Class[]{AppController.class});
			bannerController = constructor.newInstance(app);
			Method start = bannerControllerType.getMethod("start");
			start.invoke(bannerController);
		}
		catch (NoSuchMethodException e) {
			Log2.error("startBannerController()", e.toString());
		}
		catch (ClassNotFoundException e) {
			Log2.error("startBannerController()", e.toString());
		}
		catch (IllegalAccessException e) {
			Log2.error("startBannerController()", e.toString());
		}
		catch (InvocationTargetException e) {
			Log2.error("startBannerController()", e.toString());
		}
		catch (InstantiationException e) {
			Log2.error("startBannerController()", e.toString());
		}
		
	}
	
	/**
	 * Starts the controller on the created stage view.
	 */
	public void start() {
		StageViewHolder viewHolder = app.getViewHolder();
		// Must run after StageViewHolder.initStageView, because stageView and its yoStage are used
		// here.
		viewport = viewHolder.getRootContainer();
		MainView stageView = viewHolder.stageView;
		skyPaletteController = new SkyPaletteController(viewport, stageView.yoStage.getStageModel());
		skyPaletteController.startListening();
		stageView.start();
		// Sizes the stage view once now, then sizeListener keeps it in step with the root stage.
		updateViewportSize();
		viewport.resizeSignal.add(sizeListener);
		
		
	}
	
	public void hideBanner() {
		if (bannerController != null) {
			try {
				Method m = bannerController.getClass().getMethod("hide");
				m.invoke(bannerController);
			}
			catch (NoSuchMethodException e) {
				Log2.logError(e);
			}
			catch (InvocationTargetException e) {
				Log2.logError(e);
			}
			catch (IllegalAccessException e) {
				Log2.logError(e);
			}
		}
	}
	
	public void showBanner() {
		if (bannerController != null) {
			try {
				Method m = bannerController.getClass().getMethod("show");
				m.invoke(bannerController);
			}
			catch (NoSuchMethodException e) {
				Log2.logError(e);
			}
			catch (InvocationTargetException e) {
				Log2.logError(e);
			}
			catch (IllegalAccessException e) {
				Log2.logError(e);
			}
		}
	}
	
	private EventListener sizeListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			updateViewportSize();
		}
	};
	
	/**
	 * Reads the size from the view holder's root stage each time rather than from the viewport
	 * field.
	 */
	private void updateViewportSize() {
		StageViewHolder viewHolder = app.getViewHolder();
		Stage viewport = viewHolder.getRootContainer();
		viewHolder.stageView.setSize(viewport.getWidth(), viewport.getHeight());
	}
	
	/**
	 * A shared runnable that does nothing, used as the default tap action.
	 */
	public Runnable noOp = new Runnable() {
		
		@Override
		public void run() {
			
		}
	};

	/**
	 * Run when the stage is tapped.
	 */
	public Runnable tapAction = noOp;
	
	public void requestSleep() {
		// Throws unless called on the GL thread. A missing view holder only logs a warning.
		if (Thread.currentThread() != app.glThreadController.getThread2()) throw new RuntimeException("not GL thread");
		if (app.getViewHolder() == null) {
			Log2.warn("AppViewController.requestSleep(), getView() is null");
		}
		else {
			app.getStageController().sleep();	
		}
	}
	
	public void requestWakeup() {
		if (Thread.currentThread() != app.glThreadController.getThread2()) throw new RuntimeException("not GL thread");
		// Same thread check as requestSleep, but without the view holder check.
		app.getStageController().wakeup();
	}
	
	public void setHostPanel(HostPanel panel) {
		hostPanel = panel;
	}
	
	public HostPanel getHostPanel() {
		return hostPanel;
	}
	
	public SettingsMenu getSettingsMenu() {
		// Created on first request and kept until dispose. getMenu and getOptionsMenu follow the
		// same pattern.
		if (settingsMenu == null) {
			settingsMenu = new SettingsMenu(this.app);
		}
		return settingsMenu;
	}
	
	public MainMenu getMenu() {
		if (menu == null) {
			menu = new MainMenu(this.app);
		}
		return menu;
	}
	
	public OptionsMenu getOptionsMenu() {
		if (optionsMenu == null) {
			optionsMenu = new OptionsMenu(this.app);
		}
		return optionsMenu;
	}
	
	public void requestInterstitialShow() {
		if (interstitialController != null) {
			interstitialController.requestShow();
		}
	}

	/**
	 * Called on a first launch before the preload. The intro itself, the location guide, is started
	 * by the fragment's guide controller once the app has started, so nothing is shown here.
	 */
	public void showIntro() {
	}

	/**
	 * Called on the GL thread when the preload is done and the stage view exists.
	 */
	public void onAppReady() {
		// started is set only after start returns, so pause, resume and posted updates are ignored
		// until the stage view is wired.
		start();
		started = true;
		if (readyCallback != null) readyCallback.run();
	}

	/**
	 * Runs the callback on the GL thread once the app is ready, at once if it already is.
	 */
	public void setReadyCallback(Runnable callback) {
		// The callback stays stored even when it runs at once, so a later onAppReady runs it
		// again.
		readyCallback = callback;
		if (started && callback != null) callback.run();
	}

	/**
	 * The launch screen of a limited edition is its interstitial ad.
	 */
	public void showLaunchScreen() {
		showInterstitial();
	}

	public void setWaitScreenController(WaitScreenController controller) {
		waitController = controller;
	}

	public WaitScreenController getWaitController() {
		return waitController;
	}

	public TutorialTask getTutorialTask() {
		if (tutorialTask == null) {
			tutorialTask = new TutorialTask(app);
		}
		return tutorialTask;
	}

	public InspectorTutorial getInspectorTutorial() {
		if (inspectorTutorial == null) {
			inspectorTutorial = new InspectorTutorial(app);
		}
		return inspectorTutorial;
	}

	public HudSwipeTutorial getHudSwipeTutorial() {
		if (hudSwipeTutorial == null) {
			hudSwipeTutorial = new HudSwipeTutorial(app);
		}
		return hudSwipeTutorial;
	}

	/**
	 * Called on the GL thread when the app leaves the foreground or a native screen opens over it.
	 */
	public void pause() {
		// Before the app is ready there is no stage view to put to sleep.
		if (started) requestSleep();
	}

	public void resume() {
		if (started) requestWakeup();
	}

	/**
	 * Lays the stage view out again after settings or the location changed.
	 */
	public void update() {
		app.glThreadController.post(new Runnable() {
			@Override
			public void run() {
				// The guards are checked when the runnable runs, so a dispose between post and run
				// cancels the work.
				if (disposed || !started) return;
				app.getViewHolder().stageView.invalidate();
			}
		});
	}

	/**
	 * Hides the HUD over the stage, while a screen such as the location organizer covers it.
	 */
	public void hideControls() {
		setControlsVisible(false);
	}

	public void showControls() {
		setControlsVisible(true);
	}

	/**
	 * Uses the same posting and guards as update. The HUD root is hidden or shown, not removed.
	 */
	private void setControlsVisible(final boolean visible) {
		app.glThreadController.post(new Runnable() {
			@Override
			public void run() {
				if (disposed || !started) return;
				app.getViewHolder().stageView.getHudRoot().setVisible(visible);
			}
		});
	}
}
