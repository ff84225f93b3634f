/*
 * Reads a landscape manifest from a local file URI on a separate thread. A directory is expected
 * to hold landscape.ywlj, and any other path is opened as a zip archive. load runs off the task's
 * thread and reports back through loadFinished, which posts onLoadFinish to the thread controller.
 * There the task ends with an error, with done, or silently when cancelled. The parsed manifest is
 * kept for getResult.
 */
package yo.lib.stage.landscape;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

import rs.lib.RsError;
import rs.lib.Log2;
import rs.lib.task.Task2;
import rs.lib.util.CoreUtil;

import yo.lib.utils.IoUtils;

/**
 * Loads zipped or not zipped landscape.ywlj
 *
 */
public class LandscapeManifestDiskLoadTask extends Task2 {

	private final Uri myUrl;
	private LandscapeManifest myResult;

	public LandscapeManifestDiskLoadTask(Uri uri) {
		if (uri == null) {
			throw new RuntimeException("url is null");
		}
		myUrl = uri;
	}

	@Override
	protected void doStart() {
		log("doStart: %s", myUrl);
		// Both counters are raised here and the running one is lowered in onLoadFinish; this
		// method uses them only to build the OutOfMemoryError message below.
		Log2.totalDownloadThreadCount++;
		Log2.runningDownloadThreadCount++;
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					load();
				}
			}).start();
		}
		catch (OutOfMemoryError e) {
			throw new RuntimeException("Looks like too many download threads, running=" + Log2.runningDownloadThreadCount + ", total=" + Log2.totalDownloadThreadCount + "\ncaused by " + CoreUtil.stackTraceToString(e));
		}
	}

	private void load() {
		String manifestName = "landscape.ywlj";
		FileInputStream fis = null;
		try {
			String scheme = myUrl.getScheme();
			String path;
			// Only file URIs are handled; any other scheme finishes with an error without touching
			// the disk.
			if (!"file".equals(scheme)) {
				loadFinished(new RsError("error", "Unexpected scheme \"" + scheme + "\"\nurl: \"" + myUrl + "\""));
				return;
			}
			path = myUrl.getPath();
			File dir = new File(path);
			File inputFile;
			LandscapeManifest lm = null;
			if (dir.isDirectory()) {
					inputFile = new File(path, manifestName);
					fis = new FileInputStream(inputFile);
					lm = LandscapeManifest.loadJson(myUrl.toString(), fis);
			}
			else {
				inputFile = dir;
				fis = new FileInputStream(inputFile);
				ZipInputStream zip = new ZipInputStream(fis);
				// Stops at the first entry whose name ends in ywlj and parses it straight from the
				// zip stream; if no entry matches, the task fails.
				for (;;) {
					ZipEntry entry = zip.getNextEntry();
					if (entry == null) break;
					String name = entry.getName();
					if (name.endsWith("ywlj")) {
						lm = LandscapeManifest.loadJson(myUrl.toString(), zip);
						break;
					}
					zip.closeEntry();
				}
				if (lm == null) {
					loadFinished(new RsError("error", "Missing info zip entry"));
					return;
				}
			}
			myResult = lm;
		}
		catch (IOException ioe) {
			loadFinished(new RsError(ioe));
			return;
		}
		catch (JSONException jsone) {
			loadFinished(new RsError(jsone));
			return;
		}
		finally {
			// Closes the underlying file stream on every path, including early returns; success is
			// reported only after this, outside the try.
			IoUtils.closeSilently(fis);
		}
		loadFinished(null);
	}

	private void loadFinished(final RsError rsError) {
		myThreadController.post(new Runnable() {
			@Override
			public void run() {
				onLoadFinish(rsError);
			}
		});
	}

	private void onLoadFinish(RsError rsError) {
		Log2.runningDownloadThreadCount--;
		log("onLoadFinish: %s, ok=%b", myUrl, myResult != null);
        // A cancelled task still lowers the running count but reports neither an error nor done.
        if (myIsCancelled) {
            return;
        }
        if (rsError != null) {
            errorFinish(rsError);
            return;
        }
		done();
	}

	public LandscapeManifest getResult() {
		return myResult;
	}

	public Uri getUrl() {
		return myUrl;
	}

}
