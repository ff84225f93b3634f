package yo.lib.stage.landscape;

import android.net.Uri;

import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.photo.PhotoLandscape;

/**
 * Loads a photo landscape from a uri: it creates the landscape, initialises it on the stage and
 * runs its preload task as a child that reports no progress. The uri string also serves as the
 * landscape id.
 */
public class LandscapeArchiveLoadTask extends LandscapeLoadTask {
	/**
	 * Uri is used as a unique id of a landscape.
	 */
	private Uri myUrl;
	
	/*
	 * Landscape load from file.
	 */
	public LandscapeArchiveLoadTask(YoStage stage, Uri url) {
		//stub shortId
		super(stage, url.toString());
		myUrl = url;
		myName = "LandscapeArchiveLoadTask, uri:" + url;
	}
	
	@Override
	protected void doInit() {
		super.doInit();
		PhotoLandscape landscape = new PhotoLandscape(myUrl);
		landscape.cleanInit(myYoStage);
		Task2 preloadTask = landscape.createPreloadTask(myYoStage);
		preloadTask.progressable = false;
		add(preloadTask, true);
		this.landscape = landscape;
	}
	
	@Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		// A cancelled load disposes the half-loaded landscape and leaves the result null.
		if (isCancelled()) {
			landscape.dispose();
			landscape = null;
		}
	}
}
