/*
 * Drives the demo mode. The constructor builds the task list, a ThunderstormDemo lasting 50
 * seconds scaled by Log2.timeScale. It then applies a fixed English, metric locale preset that
 * names the location Neuschwanstein, and refreshes the location manager. playNextTask cycles
 * through the tasks, cancelling whichever one is running, while startSequence runs a DemoSequence
 * instead. close cancels and clears the current task, and steps fetch debug weather through
 * loadDebugJson.
 */
package yo.app.demo;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.json.JsonUtil;
import rs.lib.script.Script;
import rs.lib.util.CoreUtil;

import yo.app.AppController;
import yo.app.LocalePresets;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationConstants;

public class DemoController {
	
	public LocalePresets.LocalizedLocation options;
	
	private int taskIndex;
	private Script currentTask;
	private Script[] tasks;
	private AppController app;

	public DemoController(AppController app) {
		this.app = app;
		
		long thunderDuration = (long)(50 * 1000 * Log2.timeScale);
		
		tasks = new Script[] {
			new ThunderstormDemo(this, thunderDuration)
			};

		taskIndex = 0;
		
		Location location = app.getModel().getLocation();
		String resolvedId = location.getResolvedId();
		if (!CoreUtil.equals(resolvedId, LocationConstants.ID_OXFORD)) {
		}

		LocalePresets.LocalizedLocation options = new LocalePresets.LocalizedLocation();
		options.locale = "en_uk";
		options.languageOverride = "en";
		options.localizedNames[0] = "Neuschwanstein";
		options.units = "metric";
		this.options = options;
		LocalePresets.applyLocale(options);
		
		location.getInfo().setName("Neuschwanstein");

		
		LocationManager lm = Host.getInstance().getHostModel().getLocationManager();
		lm.invalidate();
		lm.apply();
	}
	
	public void playNextTask() {
		
		if (currentTask != null) currentTask.cancel();
		
		// Wraps around after the last task; with the single task here, every call cancels and
		// restarts tasks[0].
		if (taskIndex == tasks.length) taskIndex = 0;
		currentTask = tasks[taskIndex];
		currentTask.start();
		taskIndex++;
	}
	
	public boolean isStarted() {
		return currentTask != null;
	}

	public void startSequence() {
		currentTask = new DemoSequence(this);
		currentTask.start();
	}
	
	public JSONObject loadDebugJson(String path) {
		String assetPath = "weather/" + path + ".js";
		JSONObject json = null;
		try {
			json = JsonUtil.readAsset(assetPath);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Read and parse failures are only printed, so a null result from any cause ends as this
		// exception carrying the asset path.
		if (json == null) throw new RuntimeException("json load error, path: " +  assetPath);
		
		return json;
	}
	
	public AppController getApp() {
		return app;
	}

	/**
	 * Stops the demo task that is playing, if any.
	 */
	public void close() {
		if (currentTask != null) {
			currentTask.cancel();
			currentTask = null;
		}
	}
}
