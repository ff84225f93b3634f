/*
 * Writes a JSONObject to a file on a separate thread. The existing file is replaced in steps: the
 * text goes to a sibling ".newFile", the current file is renamed to ".oldFile" as a backup, the
 * new file is renamed into place, and then the backup is deleted. The writer reports each outcome
 * through postFinish, which posts onWriteFinished to myThreadController, so done() or
 * errorFinish() runs there and not on the writer thread. Log2's thread counters go up in doStart,
 * and runningThreads goes down when the result is handled.
 */
package rs.lib.json;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.task.Task2;
import rs.lib.util.CoreUtil;

public class JsonFileSaveTask extends Task2 {

	protected JSONObject json;
	private String path;
	private SafeFileWriter writer;

	public JsonFileSaveTask(String path, JSONObject json) {
        this.path = path;
        this.json = json;
    }
	
	
	
	@Override
	protected void doStart() {
		// The JSON is turned into text before the thread starts, so the writer thread works only
		// on that string.
		String fileContent = json.toString();
		writer = new SafeFileWriter(path, fileContent);		
		Log2.totalThreads++;
		Log2.runningThreads++;
		try {
			new Thread(writer).start();
		} catch (OutOfMemoryError e) {
			throw new RuntimeException("Looks like too many download threads, running=" + Log2.runningThreads + ", total=" + Log2.totalThreads + "\ncaused by " + CoreUtil.stackTraceToString(e));
		}
	}
	
	/**
	 * Runs on the controller thread and balances the runningThreads increment made in doStart.
	 */
	private void onWriteFinished (RsError error) {
		Log2.runningThreads--;
		if (error != null)
			errorFinish(error);
		else
			done();
	}
	
	private void postFinish (final RsError error) {
		myThreadController.post(new Runnable() {
			@Override
			public void run() {
				onWriteFinished(error);
			}
		});
	}
	
	private class SafeFileWriter implements Runnable {

		private String content;
		private String fileName;

		public SafeFileWriter(String fileName, String content) {
			this.fileName = fileName;
			this.content = content;
		}
		
		@Override
		public void run() {
			OutputStream os = null;
			RsError error = null;
			try {
				// create a new file
				File file = new File(fileName + ".newFile");
				// A leftover temporary file from an earlier attempt is deleted before writing.
				if (file.exists()) file.delete();
				os = new FileOutputStream(file);
				// getBytes() without a charset encodes with the platform default.
				byte[] bytes = content.toString().getBytes();
				os.write(bytes);
				os.flush();
				os.close();
				os = null;
				
				// move the old file to a backup, then move the new file in its place
				File oldFile = null;
				File currentFile = new File(fileName);
				boolean copied = false;
				if (currentFile.exists()) {
					// A stale backup is removed first. If that removal or the rename fails, the
					// task errors out with the target untouched and the ".newFile" left on disk.
					File oldFile1 = new File(fileName + ".oldFile");
					if (oldFile1.exists()) {
						boolean deleted = oldFile1.delete();
						if (!deleted) {
							error = new RsError("error", "Problem removing old backup file " + oldFile1.getAbsolutePath());
							postFinish(error);
							return;
						}
					}
					if (!currentFile.renameTo(oldFile1)) {
						error = new RsError("error", "Problem creating backup file " + oldFile1.getAbsolutePath());
						postFinish(error);
						return;
					}
					oldFile = oldFile1;
				}
				File newFile1 = new File(fileName);
					// renaming to newFile1
				copied = file.renameTo(newFile1);
				// If the new file cannot be moved in, the backup is renamed back to the target
				// name; if that also fails, a RuntimeException is thrown on the writer thread.
				if (!copied) {
					if (oldFile != null) {
						copied = oldFile.renameTo(newFile1);
						if (!copied) {
							throw new RuntimeException("Problem restoring from old file " + oldFile.getAbsolutePath());
						}
					}
					error = new RsError("error", "Problem renaming new file " + file.getAbsolutePath());
					postFinish(error);
					return;
				}
				// The backup is deleted only after the new file is in place.
				if (oldFile != null)
					oldFile.delete();

								
			} catch (IOException e) {
				error = new RsError(e);
				Log2.warn("Failed saving dom, path: " + fileName + ", e...\n" + e);
			} finally {
				if (os != null) try { os.close(); } catch (IOException e1) {}
			}
			// Reached on success with a null error, or after an IOException with its wrapped
			// error.
			JsonFileSaveTask.this.postFinish(error);
			
			
		}
		
		
		
	}
	
	
	@Override
	public String toString() {
		return super.toString() + ", path=" + path;
	}
	
	
}
