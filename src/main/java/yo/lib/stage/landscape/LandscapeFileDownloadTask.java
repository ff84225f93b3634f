package yo.lib.stage.landscape;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.util.HashMap;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.locale.RsLocale;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.util.CoreUtil;

import yo.lib.YoApp;

/**
 * Downloads one landscape file into a per-landscape cache folder and reports its local file uri. A
 * file already on disk finishes the task without using the network. Otherwise the data is written
 * to a sibling file with a .download suffix and renamed to the final name on success, so a partial
 * download never sits under the final name. Network callbacks post their finishing work through
 * the thread controller. doFinish notifies the manager, drops the beta duplicate tracking and
 * tears down any live request.
 */
public class LandscapeFileDownloadTask extends Task2 {
	private ANRequest myDownloadRequest;
	private Uri myUrl;
	private Uri myResult;
	/**
	 * Used only in beta builds, this maps a url string to the task downloading it, so a warning
	 * appears when the same url is fetched twice at once.
	 */
	private static HashMap<String, LandscapeFileDownloadTask> ourPendingDownloadTasks = new HashMap<String, LandscapeFileDownloadTask>();
	private final String myShortId;
	/**
	 * Captured at construction so beta diagnostics can show where each task was created.
	 */
	private final Exception myCreateTrace;

	/**
	 * shortId names the landscape download dir and is used in logging
	 * @param url
	 * @param shortId
	 */
	public LandscapeFileDownloadTask(@NonNull Uri url, String shortId) {
		myUrl = url;
		myShortId = shortId;
		myCreateTrace = new Exception();
	}
	
	@Override
	protected void doStart() {
		LandscapeManager.geti().onDownloadTaskStarted(this);
		// The target file is named after the url's last path segment and sits inside the directory
		// named by the short id.
		File appDir = getLandscapeDownloadDir(AppContext.geti().getContext(), myShortId);
		appDir.mkdirs();
		File file = new File(appDir, myUrl.getLastPathSegment());
		final Uri resultUri = Uri.parse("file://" + file.getAbsolutePath());
		// An existing file counts as complete because only a finished download is renamed to this
		// name. done() is posted through the thread controller rather than called inside doStart.
		if (file.exists()) {
			myResult = resultUri;
			myThreadController.post(new Runnable() {
				@Override
				public void run() {
					done();
				}
			});			
			return;
		}
		if (Log2.isBeta) {
			String key = myUrl.toString();
			LandscapeFileDownloadTask pendingTask = ourPendingDownloadTasks.get(key);
			if (pendingTask != null) {
				Log2.warnWithDetails("BETA. LandscapeFileDownloadTask.doStart(), file is already being downloaded"
					, "url=" + key  + ", myCreateTrace...\n" + CoreUtil.stackTraceToString(myCreateTrace) + ", pendingTask.myCreateTrace...\n" + CoreUtil.stackTraceToString(pendingTask.myCreateTrace));
			}
			ourPendingDownloadTasks.put(key, this);
		}
		final File finalFile = new File(appDir, file.getName() + ".download");
		// A leftover temp file from an earlier interrupted download is removed first.
		if (finalFile.exists()) finalFile.delete();
		// Each network download sends one analytics event labelled with the file name.
		AppContext.geti().tracker.send(new HitBuilders.EventBuilder()
	    	.setCategory("download")
	    	.setAction("landscape file")
			.setLabel(file.getName())
			.build());
		
		if (Log2.verbose) Log2.log("Download landscape file, " + myUrl.toString());
		myDownloadRequest = AndroidNetworking.download(myUrl.toString(), finalFile.getParent(), finalFile.getName()).
    		a(myUrl.toString()).
    		setPriority(Priority.MEDIUM).
    		a();
		myDownloadRequest.setDownloadProgressListener(new DownloadProgressListener() {
			@Override
			public void onProgress(final long bytesDownloaded, final long totalBytes) {
				// An unknown total size or an already finished task skips the update; for example,
				// 512 of 2048 bytes reports 25 of 100.
				if (totalBytes<=0 || myIsFinished) return;
				
				// A disposing thread controller throws in beta builds and silently drops the
				// update otherwise.
				if (getThreadController().isDisposing()) {
					if (Log2.isBeta) {
						throw new RuntimeException("[BETA] thread controller is disposing, myUrl=" + myUrl
								+ ", landscapeId=" + myShortId
								+ ", myCreateTrace...\n" + CoreUtil.stackTraceToString(myCreateTrace));
						
					}
					return;
				}
				
				int progress = Math.round(100f*bytesDownloaded/totalBytes);
				progress(progress, 100);
			}
		});
		Log2.log("LandscapeFileDownloadTask, startDownload(), url=" + myUrl);
		myDownloadRequest.startDownload(new DownloadListener() {
			@Override
			public void onDownloadComplete() {
				myDownloadRequest.setDownloadProgressListener(null);
				log("downloadFile: %s onDownloadComplete", myUrl);
				// After cancellation the temp file is not renamed and no result is set.
				if (isCancelled()) return;
				boolean result = finalFile.renameTo(file);
				if (result) {
					myResult = resultUri;
					myThreadController.post(new Runnable() {
						@Override
						public void run() {
							done();
						}
					});
					
				}
				else {
					// A failed rename posts an error finish, and the myIsFinished check skips it
					// if the task has already ended when the runnable runs.
					log("downloadFile: ERROR renaming %s to %s", finalFile.getAbsolutePath(), file.getAbsolutePath());
					myThreadController.post(new Runnable() {
						@Override
						public void run() {
							if (myIsFinished) return;
							myDownloadRequest = null;
							errorFinish(new RsError(new RuntimeException("Error saving download file as landscape file")));
						}
					});
					
				}
			}
			
			@Override
			public void onError(ANError anError) {
				myDownloadRequest.setDownloadProgressListener(null);
				// The code stays 0 unless the error object provides one, and it is used only in
				// the log line.
				int code = 0;
				if (anError.a() != null) {
					code = anError.a().b();
				}
				log("downloadFile: %s , code=%d ", myUrl, code);
				// The error shown to the user carries the localised network error text along with
				// the original error.
				String msg = RsLocale.translate("Network error");
				final RsError error = new RsError(anError, msg);
				myThreadController.post(new Runnable() {
					@Override
					public void run() {
						// A task that has already finished, for example by cancellation, ignores
						// the late error.
						if (myIsFinished) {
							if (Log2.isBeta) {
							}
							return;
						}
						myDownloadRequest = null;
						errorFinish(error);								
					}
				});
				
			}
		});		
	}
	
	@Override
	protected void doFinish(TaskEvent e) {
		// Pairs with onDownloadTaskStarted in doStart, so the manager sees this task end.
		LandscapeManager.geti().onDownloadTaskFinish(this);
		if (Log2.isBeta) {
			String key = myUrl.toString();
			ourPendingDownloadTasks.remove(key);
		}
		// A request still referenced here has its progress listener removed before the further
		// calls on it.
		if (myDownloadRequest != null) {
			myDownloadRequest.setDownloadProgressListener(null);
			myDownloadRequest.a(true);
			myDownloadRequest.r();
		}
	}
	
	/*
	 * Root download dir.
	 */
	public static File getDownloadDir(Context context) {
		// The external cache is preferred, and the internal cache is used when getExternalCacheDir
		// returns null.
		File ROOT = context.getExternalCacheDir();
		if (ROOT == null) {
			ROOT = context.getCacheDir();
		}
		File root = new File(ROOT, YoApp.downloadDirName);
		return root;
	}
	
	/*
	 * Download dir of a single landscape.
	 */
	public static File getLandscapeDownloadDir(Context context, String landscapeId) {
		File root = getDownloadDir(context);
		File appDir = new File(root, landscapeId);
		return appDir;
	}


	/**
	 * Returns download uri
	 */
	public Uri getUrl() {
		return myUrl;
	}
	
	/**
	 * Returns local uri
	 */
	public Uri getLocalUri() {
		return myResult;
	}

	@Override
	public String toString() {
		String resName = myUrl.toString();
		// Image urls are shortened to their file name, so .../pic.jpg shows as pic.jpg, while
		// other urls are shown in full.
		if (resName.endsWith(".png") || resName.endsWith(".jpg")) resName = resName.substring(resName.lastIndexOf("/")+1);
		return super.toString() + ", resource=" + resName;
	}
	
	public String getShortId() {
		return myShortId;
	}
	
	@Override
	protected void log(String format, Object... args) {
		// Each message goes to the tagged app log as well as the base task log.
		Log2.logWithTag("Task", super.toString() + "::" + format, args);
		super.log(format, args);
	}
}
