/*
 * Drives a live wallpaper engine from host settings, locations and time. After the constructor,
 * init creates the view tracker and the background updater. start then starts the view, listens to
 * options and host moments, starts the sky palette and fades out the wait screen. When the fade
 * ends, loadHomeLocation subscribes to overlay, location and home events and finally sets started.
 * Most handlers post their work to the engine handler, where location and landscape changes become
 * select tasks run through the overlay and applyRenderState sets the render mode; dispose sets
 * disposed, which later callbacks check, and unhooks the listeners.
 */
package yo.wallpaper;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadManager;
import rs.lib.time.Moment;
import rs.lib.util.CoreUtil;

import yo.app.view.SkyPaletteController;
import yo.host.Host;
import yo.host.WidgetMomentChangeEvent;
import yo.host.ambient.SelectLocationTask;
import yo.host.ambient.SettingsStore;
import yo.host.core.SleepLock;
import yo.host.model.options.Options;
import yo.host.skins.Overlay;
import yo.host.skins.SleepController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.YoStage;
import yo.lib.stage.YoStageLandscapeSelectTask;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.ui.screen.wait.WaitScreen;
import yo.wallpaper.config.WallpaperModel;
import yo.wallpaper.config.prefs.WallpaperSettings;
import yo.wallpaper.view.StageSizeTracker;
import yo.wallpaper.view.WallpaperViewParts;

public class WallpaperController {
	private Wallpaper.WallpaperEngine wallpaperEngine;
	private SkyPaletteController skyPaletteController;
	private StageSizeTracker wallpaperView;
	private SleepLock sleepLock;
	/**
	 * The location info whose onChange feeds locationInfoChangeListener; whenever it is replaced,
	 * the listener is first removed from the old one.
	 */
	private LocationInfo currentLocationInfo;
	/**
	 * Most recently started select task; LandscapeSelectCallback clears it only when that same
	 * task finishes, and a newer task or dispose cancels it.
	 */
	private SelectLocationTask selectLocationTask;
	private LandscapeLoadTask landscapeLoadTask;

	/**
	 * Runs when the fade-out ends, whether or not it was cancelled; loading the home location is
	 * the step that eventually sets started.
	 */
	private WaitScreen.FinishCallback waitFinishCallback = new WaitScreen.FinishCallback() {
		public void onFinish(boolean cancel) {
			loadHomeLocation();
		}
	};
	
	/**
	 * The re-resolve is posted so that it runs on the engine handler, like the other stage
	 * changes.
	 */
	private EventListener locationsChangeListener = new EventListener() {
		public void onEvent(Event e) {
			wallpaperEngine.handler.post(new Runnable() {
				public void run() {
					resolveCurrentLocation(false);
				}
			});
		}
	};

	private EventListener locationInfoChangeListener = new EventListener() {
		public void onEvent(Event e) {
			wallpaperEngine.handler.post(new Runnable() {
				public void run() {
					String currentLandscapeId = wallpaperEngine.getView().viewController.yoStage.getLandscape().info.getId();
					// Priority is the user-selected landscape, then the location's own landscape,
					// then a hard-coded default id; the stage is switched only when the result
					// differs from the landscape it shows.
					String newId = WallpaperSettings.getSelectedLandscapeId();
					if (newId == null) newId = currentLocationInfo.getLandscapeId();
					if (newId == null) {
						newId = "com.yowindow.village";
					}
					if (!CoreUtil.equalsNullSafe(currentLandscapeId, newId)) {
						selectLandscape(newId, false);
					}
				}
			});
		}
	};

	/**
	 * Overlay sleep and animation changes both feed into the frozen test in applyRenderState.
	 */
	private EventListener sleepChangeListener = new EventListener() {
		public void onEvent(Event e) {
			applyRenderState();
		}
	};

	private EventListener animationChangeListener = new EventListener() {
		public void onEvent(Event e) {
			applyRenderState();
		}
	};
	
	private EventListener homeChangeListener = new EventListener() {
		public void onEvent(Event e) {
			if (disposed) return;
			LocationDelta delta = (LocationDelta)((ValueEvent)e).value;
			// Only deltas flagged as home changes trigger a re-resolve; any other delta is
			// ignored.
			if (!delta.home) return;
			resolveCurrentLocation(false);
		}
	};
	
	private EventListener hostModelChangeListener = new EventListener() {
		// Options changes re-read parallax, volume, animation mode and landscape through
		// updateAnimation; once disposed, they are only logged.
		public void onEvent(Event e) {
			if (disposed) {
				Log2.severe("WallpaperController is disposed, skipped");
				new RuntimeException("WallpaperController is disposed, skipped");
				return;
			}
			updateAnimation();
		}
	};
	
	public StageSizeTracker getWallpaperView () {return wallpaperView;}
	
	private EventListener hostMomentListener = new EventListener() {
		@Override
		public void onEvent (Event e)
		{
			final WidgetMomentChangeEvent event = (WidgetMomentChangeEvent)e;
			wallpaperEngine.handler.post(new Runnable() {
				public void run() {
					MomentModel momentModel = wallpaperEngine.getModel().getMomentModel();
					momentModel.moment.assign(event.moment);
					momentModel.invalidateAll();
					momentModel.apply();
					Location location = wallpaperEngine.getModel().getLocation();
					// A match on either the id or the resolved id counts as the same location:
					// with id home and resolved id X, an event for X causes no reselection, while
					// any other id cancels the running select and starts a new one.
					if (!CoreUtil.equalsNullSafe(location.getId(), event.locationId) && !CoreUtil.equalsNullSafe(location.getResolvedId(), event.locationId)) {
						if (selectLocationTask != null) {
							selectLocationTask.cancel();
						}
						selectLocationAtomically(event.locationId, false);
					}
				}
			});
		}
	};

	
	/**
	 * Only the sleep lock exists after construction; init must run before start, because start
	 * uses wallpaperView.
	 */
	public WallpaperController(Wallpaper.WallpaperEngine engine) {
		this.wallpaperEngine = engine;
		sleepLock = new SleepLock();
	}

	public void init() {
		wallpaperView = new StageSizeTracker(this);
		backgroundUpdate = new BackgroundUpdate(this);
	}

	public void dispose() {
		// Set first, so that runnables posted earlier and listeners still queued see it and
		// return.
		disposed = true;
		// Null checks cover members that only exist after start or loadHomeLocation ran.
		if (skyPaletteController != null) {
			skyPaletteController.stopListening();
		}
		SettingsStore settingsStore = Host.getInstance().getSettingsStore();
		if (settingsStore != null) {
			settingsStore.onMomentChange.remove(hostMomentListener);
		}
		Options.getInstance().onChange.remove(hostModelChangeListener);
		if (wallpaperView != null) {
			wallpaperView.dispose();
			// Created together with wallpaperView in init, so the one null check covers both.
			backgroundUpdate.disable();
		}
		sleepLock.setActive(false);
		if (selectLocationTask != null) {
			selectLocationTask.cancel();
			selectLocationTask = null;
		}
		if (landscapeLoadTask != null) {
			landscapeLoadTask.cancel();
			landscapeLoadTask = null;
		}
		Host.getInstance().getHostModel().getLocationManager().onChange.remove(locationsChangeListener);
		if (currentLocationInfo != null) {
			currentLocationInfo.onChange.remove(locationInfoChangeListener);
			currentLocationInfo = null;
		}
		WallpaperModel model = this.wallpaperEngine.getModel();
		if (model != null) {
			model.getLocation().onChange.remove(homeChangeListener);
		}
	}

	public void start() {
		wallpaperView.start();
		updateAnimation ();
		Options.getInstance().onChange.add(hostModelChangeListener);
		SettingsStore settingsStore = Host.getInstance().getSettingsStore();
		if (settingsStore != null) {
			settingsStore.onMomentChange.add(hostMomentListener);
		}

		WallpaperViewParts view = wallpaperEngine.getView();
		skyPaletteController = new SkyPaletteController(view.getStageInfo(), view.viewController.yoStage.getStageModel());
		skyPaletteController.startListening();
		
		// Pending deferred work is flushed, and the fade-out is posted to run on a later turn of
		// this thread.
		ThreadController tc = ThreadManager.getCurrent();
		tc.getDeferrer().flush();
		tc.post(new Runnable() {
			public void run() {
				wallpaperEngine.getView().waitScreen.fadeOut(waitFinishCallback);
			}
		});
	}

	/**
	 * Last applied dynamic setting. It starts true, so the first updateAnimationMode2 with dynamic
	 * off requests sleep and enables background updates, while dynamic on changes nothing.
	 */
	private boolean animationMode = true;

	private BackgroundUpdate backgroundUpdate;

	/**
	 * Set inside loadHomeLocation's posted runnable; before that, onPause2 and onResume2 return
	 * early and applyRenderState never turns rendering off.
	 */
	private boolean started = false;

	private void loadHomeLocation() {
		if (disposed) return;
		Overlay overlay = wallpaperView.getOverlay();
		overlay.onSleepChange.add(sleepChangeListener);
		overlay.onAnimationChange.add(animationChangeListener);
		overlay.start();
		LocationManager lm = Host.getInstance().getHostModel().getLocationManager();
		String resolvedHomeId = lm.resolveId(Location.ID_HOME);
		LocationInfo info = LocationInfoCollection.geti().get(resolvedHomeId);
		info.onChange.add(locationInfoChangeListener);
		currentLocationInfo = info;
		lm.onChange.add(locationsChangeListener);
		wallpaperEngine.getModel().getLocation().onChange.add(homeChangeListener);
		// The moment is written to the settings store on the app thread; then started is set and
		// the render state and sleep request are handed back to the engine handler.
		AppContext.getInstance().threadController.post(new Runnable() {
			
			@Override
			public void run () {
				if (disposed) return;
				String locationId = wallpaperEngine.getModel().getLocation().getId();
				Moment moment = wallpaperEngine.getModel().getMomentModel().moment;
				SettingsStore settingsStore = Host.getInstance().getSettingsStore();
				if (settingsStore != null) {
					settingsStore.setLocationMoment(locationId, moment);
				}
				started = true;
				// Captured on the app thread before posting, so the engine handler acts on the
				// pause state read at that moment.
				final Boolean paused = wallpaperEngine.isPaused();
				wallpaperEngine.handler.post(new Runnable() {
					
					@Override
					public void run () {
						applyRenderState();
						SleepController controller = wallpaperEngine.getController();
						if (paused) {
							Log2.debug("onStart(), before requestSleep() because mainPaused");
							controller.requestSleep();
						}
					}
				});
		
			}
		});

	}

	public void onPause2() {
		if (!started) return;
		sleepLock.setActive(false);
		// updateVolume mutes the sound whenever the engine reports that it is paused.
		updateVolume();
		wallpaperEngine.handler.post(new Runnable() {
			public void run() {
				applyRenderState();
				SleepController controller = wallpaperEngine.getController();
				Log2.debug("onPause() before requestSleep()");
				controller.requestSleep();
			}
		});
	}

	public void onResume2() {
		if (!started) return;
		// The sleep lock stays active only while animations are enabled.
		sleepLock.setActive(WallpaperSettings.isDynamic());
		updateVolume();
		wallpaperEngine.handler.post(new Runnable() {
			public void run() {
				applyRenderState();
				SleepController controller = wallpaperEngine.getController();
				Log2.debug("onResume() before releaseSleep()");
				controller.releaseSleep();
			}
		});

	}

	private void updateAnimation () {
		sleepLock.setParallaxEnabled(WallpaperSettings.isParallaxEnabled());
		updateVolume();
		Runnable action = new Runnable() {
			public void run() {
				if (disposed) return;
				wallpaperEngine.getView().viewController.invalidate();
				resolveCurrentLocation(false);
				updateAnimationMode2();
			}
		};
		// The action runs at once when already on the handler's thread, otherwise it is posted;
		// either way it does nothing after dispose.
		if (wallpaperEngine.handler.getThread2() == Thread.currentThread()) {
			action.run();
		}
		else {
			wallpaperEngine.handler.post(action);
		}
	}
	

	public void updateVolume () {
		// The stored volume is used as is unless the engine is paused; for example, 0.7 while
		// paused becomes 0.
		float volume = WallpaperSettings.getVolume();
		if (wallpaperEngine.isPaused()) {
			volume = 0;
		}
		wallpaperEngine.getSoundManager().setVolume(volume);
	}

	public void resolveCurrentLocation(boolean apply) {
		String locationId = Location.ID_HOME;
		if (locationId == null) {
			Log2.warning("resolveCurrentLocationAndLandscape(), locationId is null, skipped");
			return;
		}
			
		// When the model shows a location other than home, home is reselected atomically; the
		// select task also carries the selected landscape, so the landscape check below is
		// skipped.
		boolean userLocationSelected = !wallpaperEngine.getModel().getLocation().getId().equals(locationId);
		if (userLocationSelected) {
			selectLocationAtomically(locationId, apply);
			return;
		}
			
		boolean landscapeReloadNeeded = false;

		Landscape landscape = wallpaperEngine.getView().viewController.yoStage.getLandscape();

		String landscapeId = WallpaperSettings.getSelectedLandscapeId();
		if (landscapeId == null) {
			landscapeId = Host.getInstance().getHostModel().getLocationLandscapeId(locationId);
		}
		
		if (landscapeId == null) {
			Log2.severe("WallpaperController, landscapeId is null, locationInfo...\n + " + currentLocationInfo);
		}
			
		// Both ids are normalized before comparing, so two spellings of the same landscape URL do
		// not force a reload.
		if (!CoreUtil.equalsNullSafe(LandscapeInfo.normalizeUrl(landscape.info.getId()), LandscapeInfo.normalizeUrl(landscapeId))) {
			landscapeReloadNeeded = true;
		}
			
		if (landscapeReloadNeeded) selectLandscape(landscapeId, apply);
	}


	private boolean disposed = false;
	
	/**
	 * Acts only when the dynamic setting changed. Turning it on releases sleep and stops
	 * background updates; turning it off requests sleep and lets moment changes trigger single
	 * frames.
	 */
	private void updateAnimationMode2() {
		boolean oldAnimationMode = animationMode;
		boolean value = WallpaperSettings.isDynamic();
		if (oldAnimationMode != value) {
			animationMode = value;
			SleepController controller = wallpaperEngine.getController();
			if (value) {
				Log2.debug("updateAnimationMode() before releaseSleep()");
				controller.releaseSleep();
			} else {
				Log2.debug("updateAnimationMode() before requestSleep()");
				controller.requestSleep();
			}
			backgroundUpdate.setListening(!value);
			applyRenderState();
		}
	}

	private void applyRenderState () {
		boolean render = true;
		Overlay overlay = wallpaperView.getOverlay();
		// Frozen when paused, or when animations are off and the overlay is not animating; for
		// example, started, not paused, animations off and overlay animating gives frozen false,
		// so render mode 1.
		boolean frozen = (wallpaperEngine.isPaused()) || (!animationMode && !overlay.isAnimating());
		if (started && frozen) {
			render = false;
		}
		ThreadController tc = ThreadManager.getCurrent();
		tc.getDeferrer().flush();
		wallpaperEngine.setRenderMode(render ? 1 : 0);
		// A render is requested even when the mode is 0, so at least one frame reflects the
		// current state.
		wallpaperEngine.requestRender();

	}

	class LandscapeSelectCallback implements Task2.FinishCallback {

		@Override
		public void onFinish (TaskEvent e) {
			SelectLocationTask task = (SelectLocationTask)e.getTask();
			// Clears the field only if it still refers to this task, so a newer task is not
			// forgotten; deferred work is flushed only after a successful, uncancelled finish.
			if (task == selectLocationTask) selectLocationTask = null;
			if (!task.isCancelled() && task.getError() == null) {
				wallpaperEngine.handler.getDeferrer().flush();
			}
		}
		
	}

	public Wallpaper.WallpaperEngine getEngine () {return wallpaperEngine;}

	public void selectLocationAtomically (String locationId, boolean apply) {
		// A null id is logged and ignored; otherwise the location-info listener is rebound to the
		// resolved id before the task is built for the unresolved id.
		if (locationId == null) {
			Log2.warning("atomicSelectLocation(), locationId=null, skipped");
			return;
		}
		if (selectLocationTask != null) {
			Log2.warning("WallpaperController.atomicSelectLocation() SelectLocationTask is running, locationId=" + locationId);
		}
		if (currentLocationInfo != null) {
			currentLocationInfo.onChange.remove(locationInfoChangeListener);
		}
		LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
		String resolvedId = locationManager.resolveId(locationId);
		currentLocationInfo = LocationInfoCollection.geti().get(resolvedId);
		currentLocationInfo.onChange.add(locationInfoChangeListener);
		WallpaperViewParts view = wallpaperEngine.getView();
		SelectLocationTask selectLocationTask = new SelectLocationTask(view.viewController.yoStage, locationId);
		if (Location.ID_HOME.equals(locationId)) {
			String landscapeId = WallpaperSettings.getSelectedLandscapeId();
			// For home, the user's selected landscape is passed along, which may be null.
			selectLocationTask.setLandscapeId(landscapeId);
		}
		// The new task is handed to the overlay before the previously tracked task is cancelled
		// and replaced, and the finish callback is attached after that.
		getWallpaperView().getOverlay().runTask(selectLocationTask, apply);
		if (this.selectLocationTask != null) {
			this.selectLocationTask.cancel();
		}
		this.selectLocationTask = selectLocationTask;
		selectLocationTask.onFinishCallback = new LandscapeSelectCallback();
	}

	/**
	 * Landscape tasks are not tracked; overlapping calls each go to the overlay's runTask.
	 */
	public void selectLandscape(String id, boolean apply) {
		YoStage stage = wallpaperEngine.getView().viewController.yoStage;
		YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(stage, id);
		getWallpaperView().getOverlay().runTask(task, apply);
	}
	
	public SleepLock getSleepLock () {return sleepLock;}
}
