/*
 * Keeps bitmaps alive under a name while a background thread writes each one as a PNG file into
 * the app cache, so they can be restored later either straight from memory or from disk. backup()
 * records the bitmap in a shared map and posts the write to a worker thread that is created on
 * demand. When the write ends, the worker recycles the bitmap if the entry is still present, and
 * quits itself once the map is empty. restore() takes the in-memory bitmap if the write has not
 * finished; otherwise it decodes the file and deletes it.
 */
package yo.lib.skyeraser.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import yo.lib.skyeraser.util.Logger2;

public class BitmapBackupManager {
	private Context context;
	/**
	 * Only the Context passed on the first getInstance call is kept; contexts passed to later
	 * calls are ignored.
	 */
	private static BitmapBackupManager instance;
	/**
	 * Holds bitmaps whose write is still pending, keyed by name; guarded by this object's monitor
	 * and shared with the worker's finally block.
	 */
	private Map<String, Bitmap> backups = new HashMap<String, Bitmap>();
	/**
	 * Null whenever no worker thread is running; recreated by ensureHandler and cleared by
	 * stopHandler.
	 */
	private Handler handler;

	public synchronized static BitmapBackupManager getInstance(Context context) {
		if (instance == null) {
			synchronized (BitmapBackupManager.class) {
				if (instance == null) {
					instance = new BitmapBackupManager(context);
				}
			}
		}
		return instance;
	}
	
	private BitmapBackupManager(Context context) {
		this.context = context;
	}
	
	public synchronized void backup(final String name, final Bitmap bitmap) {
		Logger2.logVerbose("BitmapBackupManager", "backup: name=%s, bmp=%s", name, bitmap);
		// A second backup under a name that is still pending is dropped, so the first bitmap is
		// the one written.
		if (backups.containsKey(name)) {
			Logger2.logVerbose("BitmapBackupManager", "backup: bitmap with this name is already being processed");
			return;
		}
		
		backups.put(name, bitmap);
		
		ensureHandler();
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					writeBackupFile(name, bitmap);
				} catch (IOException e) {
					Logger2.logVerbose("BitmapBackupManager", "backup: error occured " + e);
					e.printStackTrace();
				} finally {
					// Entries are checked under the same lock as restore(). If restore() already
					// took the bitmap, the entry is gone, and the bitmap is not recycled because
					// the caller now owns it.
					synchronized (BitmapBackupManager.this) {
						if (backups.containsKey(name)) {
							backups.remove(name);
							Logger2.logVerbose("BitmapBackupManager", "backup: recycling %s %s ", name, bitmap);
							bitmap.recycle();
						}
						// Stopping here means the next backup() starts a fresh thread through
						// ensureHandler().
						if (backups.isEmpty()) {
							stopHandler();
						}
					}
				}
			}
		});
	}
	
	private void stopHandler() {
		Logger2.logVerbose("BitmapBackupManager", "recycleHandler: no tasks to do");
		if (handler != null) { // stop the worker thread
			handler.getLooper().quit();
			handler = null;
		}
	}
	
	private void writeBackupFile(String name, Bitmap bitmap) throws IOException {
		Logger2.logVerbose("BitmapBackupManager", "onBackup: name=%s, bmp=%s", name, bitmap);
		
		// Files go to <cacheDir>/photo_backup/<name>.bak, the same path that readBackupFile reads.
		File saveDir = new File(context.getCacheDir(), "photo_backup");
		if (!saveDir.exists()) {
			boolean created = saveDir.mkdirs();
			if (!created) {
				Logger2.logVerbose("BitmapBackupManager", "onBackup: can't create backup dir");
				return;
			}
		}
		File saveFile = new File(saveDir, name + ".bak");
		// An older file with the same name is deleted first; if that fails, nothing is written for
		// this name.
		if (saveFile.exists()) {
			boolean deleted = saveFile.delete();
			if (!deleted) {
				Logger2.logVerbose("BitmapBackupManager", "onBackup: can't remove previous file");
				return;
			}
		}
		
		Logger2.logVerbose("BitmapBackupManager", "onBackup: compressing ...");
		// The bitmap may already be recycled elsewhere, and compressing it then would fail, so the
		// write is skipped.
		if (bitmap.isRecycled()) {
			Logger2.logVerbose("BitmapBackupManager", "onBackup: bitmap has been recycled!!! Skipping backup");	
			return;
		}
		FileOutputStream out = new FileOutputStream(saveFile.getAbsolutePath());
		try {
			boolean result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			Logger2.logVerbose("BitmapBackupManager", "onBackup: compressed=%b", result);
		} finally {
			// Closed in finally so the stream is released even if compress throws.
			out.close();
		}
	}

	private void ensureHandler() {
		if (handler == null) {
			Logger2.logVerbose("BitmapBackupManager", "initHandler: creating thread handler");
			HandlerThread ht = new HandlerThread("BitmapBackupManager thread");
			ht.start();
			Looper looper = ht.getLooper();
			handler = new Handler(looper);
		}
	}
	
	public synchronized Bitmap restore(String name) {
		Logger2.logVerbose("BitmapBackupManager", "restore: name=%s", name);
		// A memory hit means the write has not finished yet; removing the entry hands the bitmap
		// to the caller and keeps the worker from recycling it.
		Bitmap bitmap = backups.get(name);
		if (bitmap != null) {
			Logger2.logVerbose("BitmapBackupManager", "restore: cache hit", name);
			backups.remove(name);
		} else {
			bitmap = readBackupFile(name);
			Logger2.logVerbose("BitmapBackupManager", "restore: finished ok=%b", bitmap != null);
		}
		return bitmap;
	}
	
	private Bitmap readBackupFile(String name) {
		Bitmap result = null;
		Logger2.logVerbose("BitmapBackupManager", "onRestore: name=%s", name);

		File saveDir = new File(context.getCacheDir(), "photo_backup");
		if (!saveDir.exists()) {
			Logger2.logVerbose("BitmapBackupManager", "onRestore: backup dir does NOT exist");
			return result;
		}

		File saveFile = new File(saveDir, name + ".bak");
		if (!saveFile.exists()) {
			Logger2.logVerbose("BitmapBackupManager", "onRestore: backup file does NOT exist!");
			return result;
		}
		Logger2.logVerbose("BitmapBackupManager", "onRestore: decoding ...");
		try {
			result = BitmapFactory.decodeFile(saveFile.getAbsolutePath());
		} finally {
			Logger2.logVerbose("BitmapBackupManager", "onRestore: removing backup file");
			// The file is deleted whether or not decoding succeeded, so each backup can be
			// restored from disk only once.
			saveFile.delete();
		}
		return result;
	}
}
