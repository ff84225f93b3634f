/*
 * Loads gallery items on a background thread. It lists one directory given by NameGenerator and
 * orders the files newest first. Each .yla zip archive that holds a landscape.ywlj manifest
 * becomes a LandscapeGalleryItem. Other files, archives without the manifest, and archives that
 * fail to open or parse are skipped, so one bad file does not stop the rest. Each start rescans
 * the disk, because onStartLoading always forces a load.
 */
package yo.lib.system.gallery;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;

import rs.lib.Log2;

import yo.lib.skyeraser.core.NameGenerator;
import yo.lib.skyeraser.util.Logger2;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeManifest;
import yo.lib.utils.IoUtils;

public class LandscapeGalleryItemLoader extends AsyncTaskLoader<List<LandscapeGalleryItem>> {
    private static final String LOG_TAG = "LandscapeGalleryItemLoader";

    public LandscapeGalleryItemLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public List<LandscapeGalleryItem> loadInBackground() {
        Logger2.logVerbose(LOG_TAG, "loadInBackground");
        NameGenerator generator = new NameGenerator(getContext());
        File cameraDir = new File(generator.getDirPath(1));
        // Items from this directory are all marked as non-cache items.
        List<LandscapeGalleryItem> items = loadItems(cameraDir, false);
        Logger2.logVerbose(LOG_TAG, "loadInBackground: finished %d items", items.size());
        return items;
    }

    private List<LandscapeGalleryItem> loadItems(File dir, boolean isCacheItem) {
        List<LandscapeGalleryItem> items = new LinkedList<>();
        List<File> malformed = new LinkedList<>();

        File[] files = dir.listFiles();
        // listFiles gives null when the path is not a readable directory, and this case returns an
        // empty, immutable list.
        if (files == null) {
            return Collections.emptyList();
        }

        Logger2.logVerbose(LOG_TAG, "loadItems: files %d", files.length);

        // Each lastModified is read once here, so the sort compares fixed values instead of
        // querying the file system per comparison.
        List<FileWrapper> fileWrappers = new ArrayList<>(files.length);
        for (int i = 0; i < files.length; i++) {
            FileWrapper fileWrapper = new FileWrapper();
            fileWrapper.file = files[i];
            fileWrapper.lastModifiedDate = files[i].lastModified();
            fileWrappers.add(fileWrapper);
        }

        Collections.sort(fileWrappers, new Comparator<FileWrapper>() {
            public int compare(FileWrapper file1, FileWrapper file2) {
                // Descending by modification time: the older file sorts after, so the newest
                // archive comes first and equal times keep their listing order.
                return ((file1.lastModifiedDate < file2.lastModifiedDate) ? 1 : ((file1.lastModifiedDate == file2.lastModifiedDate) ? 0 : -1));
            }
        });

        for (FileWrapper fileWrapper : fileWrappers) {
            File child = fileWrapper.file;
            Logger2.logVerbose(LOG_TAG, "loadItems: reading %s", child.getAbsolutePath());
            InputStream is = null;
            ZipFile zipFile = null;
            try {
                // Only .yla archives are read; any other file is skipped by continue.
                if (child.getName().endsWith(".yla")) {
                    zipFile = new ZipFile(child);
                    ZipEntry entry = zipFile.getEntry("landscape.ywlj");
                    if (entry != null) {
                        is = zipFile.getInputStream(entry);
                    } else {
                        Log2.log("manifest missing, name=" + child.getName() + ", skipped");
                        // This continue still runs the finally block, so the zip is closed before
                        // the next file.
                        continue;
                    }
                } else {
                    continue;
                }

                if (is != null) {
                    String uri = "file://" + child.getAbsolutePath();
                    LandscapeManifest manifest = LandscapeManifest.loadJson(uri, is);
                    LandscapeInfo landscapeInfo = new LandscapeInfo(Uri.parse(uri));
                    landscapeInfo.setManifest(manifest);
                    items.add(new LandscapeGalleryItem(landscapeInfo, isCacheItem));
                } else {
                    Logger2.logVerbose(LOG_TAG, "loadItems: problem reading %s", "landscape.ywlj");
                }
            } catch (IOException e) {
                // A read or parse failure drops only this file, and the loop goes on.
                Logger2.logVerbose(LOG_TAG, "loadItems: error %s", e);
                e.printStackTrace();
            } catch (JSONException e) {
                Logger2.logVerbose(LOG_TAG, "loadItems: error %s", e);
                e.printStackTrace();
            } finally {
                IoUtils.closeSilently(is);
                IoUtils.closeSilently(zipFile);
            }
        }

        // delete malformed items
        for (File malformedFile : malformed) {
            if (!malformedFile.delete()) {
                Log.wtf(getClass().getCanonicalName(), "Can't delete file: " + malformedFile);
            } else {
                Log.d(getClass().getCanonicalName(), "Deleted malformed file: " + malformedFile);
            }
        }

        return items;
    }

    private class FileWrapper {
        public File file;
        public long lastModifiedDate;
    }
}
