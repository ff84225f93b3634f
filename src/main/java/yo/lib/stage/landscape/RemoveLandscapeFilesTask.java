/*
 * Deletes the downloaded files of a list of landscape ids on a background thread. When the task
 * finishes, the same ids are removed from the shared LandscapeInfoCollection.
 */
package yo.lib.stage.landscape;

import android.content.Context;

import java.io.File;
import java.util.List;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.task.BackgroundTask;
import rs.lib.task.TaskEvent;

import yo.lib.skyeraser.util.FileUtils;
import yo.lib.stage.landscape.photo.PhotoLandscape;

public class RemoveLandscapeFilesTask extends BackgroundTask<Object> {
	private final List<String> myLandscapes;

	public RemoveLandscapeFilesTask(List<String> landscapes) {
		myLandscapes = landscapes;
	}

	@Override
	protected void doRun() {
		Context context = AppContext.getInstance().getContext();
		int count = myLandscapes.size();
		for (int i = 0; i < count; i++) {
			// Each full id is reduced to its short id, which names its download directory; a
			// failed delete is only logged, not raised.
			String shortId = PhotoLandscape.parseShortId(myLandscapes.get(i));
			File root = LandscapeFileDownloadTask.getLandscapeDownloadDir(context, shortId);
			boolean isDeleted = FileUtils.deleteRecursively(root);
			log("doRun: deleting ok=%b, %s", isDeleted, root.getAbsolutePath());
		}
	}

	@Override
	protected void doFinish(TaskEvent e) {
		LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
		int count = myLandscapes.size();
		for (int i = 0; i < count; i++) {
			collection.remove(myLandscapes.get(i));
		}
	}

	@Override
	protected void log(String s, Object... objects) {
		Log2.log("Task", super.toString() + "::" + s, objects);
		super.log(s, objects);
	}
}
