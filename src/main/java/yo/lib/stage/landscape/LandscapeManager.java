/*
 * Tracks in-flight manifest load tasks and file download tasks so callers can look up one already
 * running for the same key. Manifest tasks are keyed by landscape id, and their start, finish and
 * lookup calls check that they run on the main thread. Download tasks are keyed by URL string and
 * guarded by the instance lock instead. Tasks register and unregister through the started and
 * finish callbacks. init creates the single instance, and geti returns null before init.
 */
package yo.lib.stage.landscape;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.util.HashMap;
import java.util.Map;

import rs.lib.AppContext;
import rs.lib.task.Task2;

public class LandscapeManager {

	public static final String LOG_TAG = "LandscapeManager";
	private final Context myContext;
	private Map<String, LandscapeManifestLoadTask> myPendingManifestLoadTasks = new HashMap<String, LandscapeManifestLoadTask>();
	private Map<String, LandscapeFileDownloadTask> myPendingDownloadTasks = new HashMap<String, LandscapeFileDownloadTask>();
	private Thread myDownloadTaskStartThread;

	private static LandscapeManager ourInstance;
	
	private LandscapeManager(Context ctx) {
		myContext = ctx;
	}

	/**
	 * Each call replaces any existing instance.
	 */
	public static void init(Context ctx) {
		ourInstance = new LandscapeManager(ctx);
	}
	public static LandscapeManager geti()
	{
		return ourInstance;
	}
	
	private void log(String format, Object ...args) {
	}

	@UiThread @Nullable
	public Task2 findPendingManifestLoadTask(String landscapeId) {
		if (AppContext.geti().mainThread.getThread() != Thread.currentThread())
			throw new RuntimeException("Not main thread");
		LandscapeManifestLoadTask res = myPendingManifestLoadTasks.get(landscapeId);
		log("findPendingManifestLoadTask: %s, pending=%b", landscapeId, (res != null));
		return res;
	}

	@UiThread
	public void onManifestTaskStarted(LandscapeManifestLoadTask task) {
		String landscapeId = task.getLandscapeId();
		log("onManifestTaskStarted: %s", landscapeId);
		if (AppContext.geti().mainThread.getThread() != Thread.currentThread())
			throw new RuntimeException("Not main thread");
		// A second task for the same id replaces the first in the map. onManifestTaskFinish
		// removes by id, whichever task is stored.
		myPendingManifestLoadTasks.put(landscapeId, task);
	}

	@UiThread
	public void onManifestTaskFinish(LandscapeManifestLoadTask task) {
		String landscapeId = task.getLandscapeId();
		log("onManifestTaskFinish: %s, success=%b", landscapeId, task.isSuccess());
		if (AppContext.geti().mainThread.getThread() != Thread.currentThread())
			throw new RuntimeException("Not main thread");
		myPendingManifestLoadTasks.remove(landscapeId);
	}

	/**
	 * No thread check here; access to the download map is serialized by the synchronized methods.
	 */
	@UiThread
	@Nullable
	public synchronized LandscapeFileDownloadTask findPendingDownloadTask(String downloadUrl) {
		LandscapeFileDownloadTask res = myPendingDownloadTasks.get(downloadUrl);
		log("findPendingDownloadTask: %s, pending=%b", downloadUrl, (res != null));
		return res;
	}

	@UiThread
	public synchronized void onDownloadTaskStarted(LandscapeFileDownloadTask task) {
		// The key is the URL's string form, so findPendingDownloadTask must be given the same
		// string.
		String downloadUrl = task.getUrl().toString();
		log("onDownloadTaskStarted: %s", downloadUrl);
		myPendingDownloadTasks.put(downloadUrl, task);
	}


	@UiThread
	public synchronized void onDownloadTaskFinish(LandscapeFileDownloadTask task) {
		String downloadUrl = task.getUrl().toString();
		log("onDownloadTaskFinish: %s, success=%b", downloadUrl, task.isSuccess());
		myPendingDownloadTasks.remove(downloadUrl);
	}
}
