/*
 * Copies a landscape chosen through a content uri into a newly named local file on a background
 * thread and exposes that file's uri as the result. performImport runs off the task thread and
 * hands its outcomes back through the thread controller via loadFinished. Only the content scheme
 * is accepted, and any other scheme ends with an error.
 */
package yo.lib.stage.landscape;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.task.Task2;
import rs.lib.util.CoreUtil;

import yo.lib.skyeraser.core.NameGenerator;
import yo.lib.skyeraser.util.FileUtils;

public class LandscapeImportTask extends Task2 {
	private final Uri mySourceUri;
	private Uri myResultUri;
	
	public LandscapeImportTask(Uri sourceUri) {
		mySourceUri = sourceUri;
	}		

	@Override
	protected void doStart() {
		ImportRunnable importer = new ImportRunnable();
		// Global thread counters feed the message thrown when starting the thread runs out of
		// memory, and onLoadFinish lowers the running count.
		Log2.totalThreadCount++;
		Log2.runningThreadCount++;
		try {
			new Thread(importer).start();
		}
		catch (java.lang.OutOfMemoryError e) {
			throw new RuntimeException("Looks like too many download threads, running=" + Log2.runningThreadCount + ", total=" + Log2.totalThreadCount + "\ncaused by " + CoreUtil.stackTraceToString(e));
		}
		
	}
	
	private class ImportRunnable implements Runnable {
		@Override
		public void run () {
			performImport();
		}
	}
	
	private void performImport() {
		String scheme = mySourceUri.getScheme();
		if ("content".equals(scheme)) {
			Context appContext = AppContext.geti().getContext();
			try {
				InputStream inputStream = appContext.getContentResolver().openInputStream(mySourceUri);
				File destFile = new NameGenerator(appContext).findFreeFile("landscape", 4);
			    destFile.mkdirs();
			    boolean result = FileUtils.saveToFile(inputStream, destFile.getParentFile(), destFile.getName());
			    if (!result) {
					String msg = "Problem saving file path=" + mySourceUri.getPath();
					loadFinished(new RsError("error", msg));
					return;
			    }
				// The result uri is set only after a successful save.
				myResultUri = Uri.parse("file://" + destFile.getAbsolutePath());
			}
			catch (SecurityException e) {
				// A content provider that refuses access becomes a permission error naming the
				// uri.
				String msg = "Permission denied\nurl=" + mySourceUri;
				loadFinished(new RsError("error", msg));
				return;
			}
			catch (FileNotFoundException e) {
				loadFinished(new RsError(e));
				return;
			}
			loadFinished(null);
		}
		else {
			String msg = "Unknown uri scheme " + scheme;
			loadFinished(new RsError("error", msg));
		}
		
	}
	
	private void loadFinished(RsError error) {
		// Success goes through onLoadFinish, which also checks for cancellation, while errors go
		// straight to errorFinish.
		if (error == null) {
			myThreadController.post(new Runnable() {
				@Override
				public void run() {onLoadFinish(null);}});
		}
		else
		{
			myThreadController.post(new Runnable() {
				@Override
				public void run() {errorFinish(error);}});
		}
	}
	
	private void onLoadFinish(RsError error) {
		Log2.runningThreadCount--;
		// If the task was cancelled while the copy ran, done() is not called, but the copied file
		// stays on disk.
		if (myIsCancelled) return;
		if (error != null) {
			errorFinish(error);
			return;
		}
		done();
	}
	
	public Uri getResultUri() {
		return  myResultUri;
	}
}
