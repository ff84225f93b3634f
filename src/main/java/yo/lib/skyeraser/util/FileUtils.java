/*
 * Stateless file helpers. They create a temp file in the cache, delete a directory tree, and copy
 * a stream into a file, logging through Log2 or Logger2.
 */
package yo.lib.skyeraser.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import rs.lib.Log2;

public final class FileUtils {


    /**
     * Creates a temporary file in the "camera" directory of the cache dir.
     * Returns null if the file could not be created.
     */
    public static File createCacheTempFile(Context context, String filePrefix, String fileSuffix) {
        File storageDir = new File(context.getCacheDir(), "camera");
        // The result of mkdirs is ignored. If the directory still does not exist, createTempFile
        // throws, and that is caught below so the method returns null.
        if(!storageDir.exists()) storageDir.mkdirs();

        File image = null;
        try {
            // createTempFile throws IllegalArgumentException when the prefix is shorter than three
            // characters, and this catch does not handle it.
            image = File.createTempFile(
                    filePrefix,  /* prefix */
                    fileSuffix,         /* suffix */
                    storageDir      /* directory */
            );
        } catch (IOException e) {
            Log2.logException(e);
        }
        return image;
    }

    /**
     * Children are deleted first so the directory is empty when it is deleted. Only the final
     * delete decides the return value, so a child that cannot be deleted just makes it return
     * false.
     */
    public static boolean deleteRecursively(File dir) {
        if (dir.exists()) {
            // listFiles returns null for a plain file or on an I/O error. In that case the code
            // goes straight to deleting the path itself.
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteRecursively(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        return dir.delete();
    }

    /**
     * Save contents of InputStream to file.
     * @param inputStream Source
     * @param dir Destination dir
     * @param fileName output file name
     * @return true if successful
     */
    public static boolean saveToFile(InputStream inputStream, File dir, String fileName) {
        Logger2.logVerbose("FileUtils", "saveToFile: %s", fileName);
        File file = new File(dir, fileName);
        // Any existing file is removed so the copy always starts from an empty file.
        if(file.exists())file.delete();
        Logger2.logVerbose("FileUtils", "saveToFile: path %s", file.getAbsolutePath());
        FileOutputStream fileOutputStream = null;
        try
        {
            fileOutputStream = new FileOutputStream(file);

            int read = 0;
            byte[] bytes = new byte[1024];
            // The stream is copied in 1 KB chunks until read returns -1 at the end of the stream.
            while ((read = inputStream.read(bytes, 0, bytes.length)) != -1)
            {
                fileOutputStream.write(bytes, 0, read);
            }
            fileOutputStream.flush();
            Logger2.logVerbose("FileUtils", "saveToFile: finished");
            return true;
        }
        catch (IOException e)
        {
            Logger2.logError("FileUtils", "saveToFile: error " + e);

        }
        finally
        {
            // Only the output stream is closed here. The input stream stays open for the caller to
            // close.
            if (fileOutputStream != null)
            {
                try
                {
                    fileOutputStream.close();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
        }
        return false;
    }
}
