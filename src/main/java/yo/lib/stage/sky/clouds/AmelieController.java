/*
 * Drives the "Amelie" cloud spawns on the cumulus field: a one-shot timer re-armed with a random
 * delay, running only while both enabled and playing. Each spawn request goes through
 * callSpawnFunction, which loads the Amelie texture atlas on first use and hands it to the field's
 * Amelie clouds before any spawn runs. The host box owns this controller and calls setPlay from
 * its play updates; dispose detaches the timer listener and drops the host, so a load that
 * finishes later does nothing.
 */
package yo.lib.stage.sky.clouds;

import rs.lib.Log2;
import rs.lib.FloatRange;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.atlas.TextureAtlasLoadTask;
import rs.lib.util.CoreUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.Timer;

import yo.lib.stage.sky.clouds.classicCloudField.ClassicCloudField;

public class AmelieController {
	public static String ATLAS_URL = "stage/sky/amelie_clouds";
	private CumulusCloudsBox myHost;
	private boolean myIsEnabled = false;
	private Runnable myPreloadCallback;
	private TextureAtlasLoadTask myPreloadTask;
	private boolean myIsPlay = false;
	private Timer mySpawnTimer;
	/**
	 * Each tick spawns in one random cloud and then arms the timer again with a fresh random
	 * delay, so spawns keep repeating until the timer is stopped.
	 */
	private EventListener tickSpawn = new EventListener() {
		public void onEvent (Event event) {
			AmelieController.this.spawnInRandomCloud();
			scheduleNextSpawn();
		}
	};
	private Runnable spawnInRandomCloud2 = new Runnable() {
		public void run () {
			myHost.getField().getAmelieClouds().spawnInRandomCloud();
		}
	};

	public AmelieController (CumulusCloudsBox cloudsField) {
		myHost = cloudsField;
		// The 1000 ms delay is replaced by scheduleNextSpawn before the timer is ever started.
		mySpawnTimer = new Timer(1000);
		mySpawnTimer.tickDispatcher.add(tickSpawn);
	}

	public void dispose () {
		mySpawnTimer.tickDispatcher.remove(tickSpawn);
		myHost = null;
	}

	public void setEnabled (boolean v) {
		if (myIsEnabled == v) return;
		myIsEnabled = v;
		updateSpawnTimer();
	}

	public void setPlay (boolean v) {
		if (myIsPlay == v) return;
		myIsPlay = v;
		updateSpawnTimer();
	}

	private void updateSpawnTimer () {
		boolean g = myIsEnabled && myIsPlay;
		// Returns early when the timer's running state already matches, so a running timer is not
		// re-armed with a new delay.
		if ((mySpawnTimer.isRunning()) == g) return;
		if (g) {
			scheduleNextSpawn();
		} else {
			mySpawnTimer.stop();
		}
	}

	// loads the atlas on first use, runs the function once the atlas is loaded without error
	private void callSpawnFunction (Runnable f) {
		// The first call stores f as the preload callback, so it runs once the atlas load
		// finishes; calls made while the load is running, or after it failed, are dropped.
		if (myPreloadTask == null) {
			preload(f);
		} else if (!myPreloadTask.isRunning() && myPreloadTask.getError() == null) {
			f.run();
		}
	}

	public void  spawnInRandomCloud () {
		callSpawnFunction(spawnInRandomCloud2);
	}

	private Runnable spawnInAll2 = new Runnable() {
		public void run () {
			// Spawns only when the weather cloud mode is fair, partly cloudy or mostly cloudy and
			// the field is playing.
			boolean ok = !(!isReady() || !getField().isPlay());
			if (ok) {
				myHost.getField().getAmelieClouds().spawnSurprise();
			}
		}
	};

	public void  spawnInAll () {
		callSpawnFunction(spawnInAll2);
	}

	public boolean isReady () {
		// Null, "clear", "overcast" and any other mode give false.
		String w = myHost.getStageModel().momentModel.weather.sky.clouds.getValue();
		return CoreUtil.equalsNullSafe(w, "partlyCloudy") || CoreUtil.equalsNullSafe(w, "fair") || CoreUtil.equalsNullSafe(w, "mostlyCloudy");
	}

	private void preload (Runnable callback) {
		if (myPreloadTask != null) return;
		// The callback is stored before the host checks, so in non-debug builds a missing host or
		// stage leaves it stored with no load started; a later call retries because myPreloadTask
		// is still null.
		myPreloadCallback = callback;
		if (myHost == null) {
			if (Log2.debug) throw new RuntimeException("myHost is null");
			return;
		}
		if (myHost.stage == null) {
			if (Log2.debug) throw new RuntimeException("myHost.stage is null");
			return;
		}
		// The atlas path is the stage clip directory joined with ATLAS_URL by a slash.
		String url = myHost.getStageModel().clipDir + "/" + ATLAS_URL;
		myPreloadTask = new TextureAtlasLoadTask(myHost.stage.renderer, url);
		myPreloadTask.filterMode = 2;
		myPreloadTask.onFinishCallback = onPreloadFinish;
		myPreloadTask.start();
	}

	private Task2.FinishCallback onPreloadFinish = new Task2.FinishCallback() {
		public void onFinish (TaskEvent e) {
			// Guards against a load that finishes after dispose cleared the host.
			if (myHost == null) return;
			myHost.getField().getAmelieClouds().atlas = myPreloadTask.getAtlas();
			if (myPreloadCallback != null) {
				myPreloadCallback.run();
			}
		}
	};

	private void scheduleNextSpawn () {
		// The drawn value is scaled by 1000, so a draw of 600 gives a 600000 ms delay.
		long delay = (long)(RandomUtil.randomInRange(new FloatRange(0, 2400))*1000);
		mySpawnTimer.setDelay(delay);
		mySpawnTimer.start();
	}

	private ClassicCloudField getField () {
		return myHost.getField();
	}
}
