/*
 * Base for hosting a YoStage: subclasses create the stage and react to onLandscapeReady, while
 * this class wires it to options, tilt parallax, landscape host events and sleep requests. Most
 * wiring happens in onLandscapeLoaded, which initializes the stage, applies settings, selects the
 * loaded landscape and subscribes listeners; detach removes them and drops the stage. Option and
 * tilt changes are posted to the stage's and location's thread controllers rather than handled
 * where dispatched. myCounter counts outstanding sleep requests so play resumes only once all are
 * released.
 */
package yo.host.skins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.Point2;
import rs.lib.ui2.UiManager;
import rs.lib.util.CoreUtil;

import yo.host.ambient.TiltSensor;
import yo.host.model.options.AppSettings;
import yo.host.model.options.LandscapeUsageStore;
import yo.host.model.options.Options;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeHostEvent;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.stage.model.YoStageModel;

public abstract class YoStageController {
	protected YoStage stage;
	private Landscape landscape;

	private boolean landscapeLoaded;

	private EventListener onOptionsChanged = new EventListener() {

		public void onEvent(rs.lib.event.Event e) {
			if (stage != null) {
				stage.getThreadController().post(new Runnable() {
					public void run() {
						applySettings();
					}
				});
			}
		}
	};
	private TiltSensor tiltController;
	private EventListener onTiltOffsetChanged = new EventListener() {
		public void onEvent(Event e) {
			stage.getModel().getLocation().getThreadController().post(new Runnable() {
				public void run() {
					updateParallax();
				}
			});
		}
	};
	/**
	 * Moves the host-event listener from the old landscape to the new one, so only the current
	 * landscape can open the alarm list; a null id is ignored by reportLandscape.
	 */
	private EventListener onLandscapeChanged = new EventListener() {
		public void onEvent(Event e) {
			String landscapeId = null;
			if (landscape != null) {
				landscape.onHostEvent.remove(onHostEvent);
			}
			landscape = stage.getLandscape();
			if (landscape != null) {
				landscape.onHostEvent.add(onHostEvent);
				landscapeId = landscape.info.getId();
			}
			reportLandscape(landscapeId);
		}
	};

	private EventListener onHostEvent = new EventListener() {
		public void onEvent(Event e) {
			LandscapeHostEvent event = (LandscapeHostEvent)e;
			Log2.debug("onLandscapeHostEvent(), e.type=" + event.getType());
			Context context = AppContext.getInstance().getContext();
			// Only "openAlarmClock" is acted on; other types are just logged.
			if (CoreUtil.equalsNullSafe(event.getType(), "openAlarmClock")) {
				Intent intent = new Intent(context, AlarmListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (!(context instanceof Activity)) {
					// setFlags replaces CLEAR_TOP, so outside an Activity the intent carries only
					// NEW_TASK, which Android requires to start an activity from a non-activity
					// context.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
			}
		}
	};

	private int myCounter = 0;

	public YoStage obtainStage() {
		return createStage();
	}

	public void onLandscapeLoaded(LandscapeLoadTask task) {
		// A load without a landscape is thrown rather than passed to selectLandscape.
		if (task.landscape == null) {
			throw new RuntimeException("landscape missing, landscapeId=" + task.landscapeId);
		}

		// This marks that onOptionsChanged is subscribed. detach removes that listener only when
		// this is set.
		landscapeLoaded = true;

		// The steps below use the stage's model, sky and renderer, so init comes first.
		stage.init();

		applySettings();
		UiManager uiManager = stage.getRenderer().stage.getUiManager();
		WidgetStyler widgetStyler = new WidgetStyler(uiManager);
		uiManager.dispatcher = widgetStyler;
		{
			stage.mediumFontStyle = widgetStyler.getMediumFontStyle();
			stage.smallFontStyle = widgetStyler.getSmallFontStyle();
		}

		Landscape landscape = task.landscape;
		stage.selectLandscape(landscape, task.getError());

		landscape.onHostEvent.add(onHostEvent);
		this.landscape = landscape;
		stage.onLandscapeChange.add(onLandscapeChanged);

		// Parallax is applied once before subscribing, so the current tilt shows without waiting
		// for a change.
		if (tiltController != null) {
			updateParallax();
			tiltController.offsetChangedSignal.add(onTiltOffsetChanged);
		}

		reportLandscape(landscape.info.getId());

		Options.getInstance().onChange.add(onOptionsChanged);
	}

	protected abstract void onLandscapeReady();

	public void detach() {
		if (stage != null) {
			stage.onLandscapeChange.remove(onLandscapeChanged);
			if (landscape != null) {
				landscape.onHostEvent.remove(onHostEvent);
				landscape = null;
			}
			if (tiltController != null) {
				tiltController.offsetChangedSignal.remove(onTiltOffsetChanged);
				tiltController = null;
			}

			if (landscapeLoaded) {
				Options.getInstance().onChange.remove(onOptionsChanged);
			}
			stage = null;
		}
	}

	protected abstract YoStage createStage();

	/**
	 * Runs at load and after every options change, and calls onLandscapeReady each time.
	 */
	private void applySettings() {
		YoStageModel stageModel = stage.getStageModel();

		boolean fun = AppSettings.isFunEnabled();
		stageModel.setFun(fun);
		stage.getClassicSky().cloudsBox.cumulusClouds.getAmelieController().setEnabled(fun);

		stageModel.setAnimatePhotoLanscapes(AppSettings.isAnimatePhotoLandscapes());
		onLandscapeReady();
	}

	private void updateParallax() {
		Point2 offset = tiltController.getOffset();
		// Parallax off resets the rotation; while paused, the last rotation is kept.
		if (!stage.isParallaxEnabled()) {
			stage.setParallaxRotation(0, 0);
		}
		else if (stage.isPlay()) {
			stage.setParallaxRotation(offset.x, offset.y);
		}
	}

	/**
	 * Pauses whenever the counter is not negative, then counts the request. Example: two requests
	 * raise it to 2; one release leaves 1 and stays paused, the second reaches 0 and resumes.
	 */
	public void requestSleep() {
		if (myCounter >= 0) {
			if (stage != null) {
				stage.setPlay(false);
			}
			else {
				Log2.warn("YoStageController.requestSleep(), YoStage missing");
			}
		}
		myCounter++;
	}

	public void releaseSleep2() {
		// Off the stage's thread it only logs and still releases.
		if (stage != null && Thread.currentThread() != stage.getThread()) {
			Log2.error("releaseSleep(), not GL thread");
		}
		myCounter--;
		Log2.debug("releaseSleep(), mySleepCounter=" + myCounter);
		if (myCounter <= 0) {
			if (stage != null) {
				stage.setPlay(true);
			}
			else {
				Log2.warn("YoStageController.releaseSleep(), YoStage missing");
			}
		}
	}

	public void setTiltController(TiltSensor value) {
		tiltController = value;
	}

	private void reportLandscape(final String landscapeId) {
		// Only ids starting with "http" get a last-use timestamp; the write runs on the loader,
		// not the caller's thread.
		if (landscapeId == null || !landscapeId.startsWith("http")) {
			return;
		}
		AppContext.getInstance().loader.execute(new Runnable() {
			public void run() {
				LandscapeUsageStore.setLastUseTimestamp(landscapeId, System.currentTimeMillis());
			}
		});
	}

	public YoStage getStage() {
		return stage;
	}
}
