/*
 * Builds a landscape archive on a background thread and publishes it into the gallery directory.
 * doInBackground writes a zip holding the manifest JSON, the photo and a PNG mask into a temporary
 * file. It then swaps that file in over any existing one via an interim ".old" copy and removes
 * the superseded file. The photo comes either from the request's source URI or from the previously
 * saved archive. The resulting path, or a null or empty value on failure, reaches handleResult,
 * which stores it in the request's landscape info and notifies the listener.
 */
package yo.lib.skyeraser.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import rs.lib.locale.RsLocale;

import yo.lib.skyeraser.core.image.ImageSource;
import yo.lib.skyeraser.core.image.UriImageSource;
import yo.lib.skyeraser.core.image.ZipEntryImageSource;
import yo.lib.skyeraser.util.Logger2;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.utils.IoUtils;

public class LandscapeSaveTask extends AsyncTask<String, Object, String> {
    private final Context context;
    private final NameGenerator fileHelper;
    private final PhotoData request;
    /**
     * When true, a successful save also deletes the photo behind request.sourcePhotoUri.
     */
    private boolean deleteSource;
    private NameGenerator.ActionCallback listener;

    public LandscapeSaveTask(Context context, PhotoData request, NameGenerator.ActionCallback listener) {
        this.request = request;
        this.listener = listener;

        this.context = context;
        fileHelper = new NameGenerator(this.context);
    }

    /**
     * Returns the absolute path of the saved archive. It returns null when a directory cannot be
     * created or a stale temp file cannot be removed, and an empty string when a rename fails or
     * any exception is thrown.
     */
    @Override
    @SuppressLint("NewApi")
    protected String doInBackground(String... params) {
        String outputPath = "";

        Logger2.logVerbose("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground");

        long t = System.currentTimeMillis();

        File tempNewFile = null;

        ZipOutputStream zos = null;
        ZipEntry maskJsonEntry;

        try {
            LandscapeInfo info = request.landscapeInfo;

            //temporary file in the private directory
            tempNewFile = fileHelper.getLandscapeFile(info, 5);

            //create the parent directory if it doesn't exist.
            if (!tempNewFile.getParentFile().exists() ) {
                Logger2.logVerbose("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: creating temp directory");

                boolean success = tempNewFile.getParentFile().mkdirs();
                if (!success) {
                    return null;
                }

            }

            //remove previous temp file if the file with the same entry is there
            if (tempNewFile.exists()) {
                Logger2.logVerbose("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: removing previous temp file");

                boolean success = tempNewFile.delete();
                if (!success) {
                    return null;
                }
                //get temp file again
                tempNewFile = fileHelper.getLandscapeFile(info, 5);
            }

            //target file in the gallery directory
            File fileWithName = fileHelper.getLandscapeFile(info, 1);

            File fileWithOlName = null;

            //create the parent directory if it doesn't exist. the gallery dir is special case,
            //as it may not exist at the first run
            if (!fileWithName.getParentFile().exists() && !fileWithName.getParentFile().mkdirs()) {
                Logger2.logVerbose("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: problem creating landscape gallery dir");
                return null;
            }

            //SPECIAL CASE - we are overwriting existing file. Delete its current .thumb_new thumbnail.
            String oldLocalPath = request.landscapeInfo.getLocalPath();
            if (oldLocalPath != null) {
                //compare old name and new, taking the file with the old name if new name doesn't coincide
                String oldName = Uri.parse("file://" + oldLocalPath).getLastPathSegment().replace(".yla", "");
                String newName = fileWithName.getName().replace(".yla", "");

                if (!newName.equals(oldName)) {
                    Logger2.logVerbose("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: file renamed from %s to %s", oldName, newName);
                    // A different name means the landscape is being renamed, so fileWithOlName
                    // points at the old archive; it can then serve as the photo source and be
                    // deleted once the new file is in place.
                    fileWithOlName = fileHelper.getLandscapeFile(oldName, 1);
                } else {
                    fileWithOlName = fileWithName;
                }

                // The thumbnail is named after the archive file plus ".thumb_new", so a stale one
                // would otherwise outlive the rewritten archive; a failed delete is only logged
                // and the save continues.
                File oldThumbFile = new File(fileHelper.getDirPath(3), fileWithOlName.getName() + ".thumb_new");
                if (oldThumbFile.exists()) {
                    Logger2.logVerbose("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: deleting thumb %s", oldThumbFile.getAbsolutePath());
                    if (!oldThumbFile.delete()) {
                        Logger2.logVerbose("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: Can't delete existing thumbnail!");
                    }
                }
            }

            //use the default if the horizon level was not set yet
            int horizonLevel = info.getManifest().getHorizonLevel() != -1 ? info.getManifest().getHorizonLevel() : 500;
            // -1 marks an unset horizon level, which is replaced by 500 and written back so the
            // saved manifest always carries a value: -1 becomes 500, while 320 stays 320.
            info.getManifest().setHorizonLevel(horizonLevel);

            Logger2.logVerbose("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: writing landscape file ...");

            //output stream from the temporary file
            OutputStream outputStream = new FileOutputStream(tempNewFile);
            //buffered output stream
            OutputStream buffOutputStream = new BufferedOutputStream(outputStream);

            //set up output stream to use for the whole operation
            zos = new ZipOutputStream(buffOutputStream);
            // ZipOutputStream.STORED equals 0, so used as a level it turns off compression for the
            // default-method manifest entry; the photo and mask entries use the STORED method
            // outright.
            zos.setLevel(ZipOutputStream.STORED);

            //write json data
            ZipEntry entry = new ZipEntry("landscape.ywlj");
            zos.putNextEntry(entry);
            // The manifest entry keeps the default method, so ZipOutputStream computes its size
            // and CRC itself.
            info.getManifest().saveJson(zos);
            zos.closeEntry();

            CRC32 crc32 = new CRC32();
            byte[] imageBytes;

            //write photo data

            entry = new ZipEntry("photo.jpg");
            entry.setMethod(ZipOutputStream.STORED);

            Logger2.logVerbose("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: writing photo blob entry ...");

            ImageSource photoSource;

            // Without a source URI the photo is copied out of the existing archive at
            // fileWithOlName, so this read must happen before the later rename and delete steps
            // touch that file.
            if (request.hasSourceUri()) {
                photoSource = new UriImageSource(context, request.sourcePhotoUri);
            } else {
                ZipFile zf = new ZipFile(fileWithOlName.getAbsolutePath());
                ZipEntry zipEntry = zf.getEntry("photo.jpg");
                photoSource = new ZipEntryImageSource(zipEntry, zf);
            }

            // A STORED entry must carry its size, compressed size and CRC before putNextEntry, so
            // the entry is prepared from photoSource first, and the same source is then streamed
            // by copyPhotoBlob.
            fileHelper.prepareEntry(photoSource, entry);

            zos.putNextEntry(entry);
            fileHelper.copyPhotoBlob(zos, photoSource);
            zos.closeEntry();

            //write mask data

            maskJsonEntry = new ZipEntry("mask.png");

            //stored entries need size and crc set before writing
            maskJsonEntry.setMethod(ZipOutputStream.STORED);

            Bitmap maskBitmap = request.previewBitmap;
            if (maskBitmap == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                // With no preview mask, a fully transparent mask of the full bitmap's size is
                // written, e.g. 4000x3000 pixels, so every archive contains mask.png.
                maskBitmap = Bitmap.createBitmap(request.fullBitmap.getWidth(), request.fullBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                maskBitmap.eraseColor(Color.TRANSPARENT);
            }

            maskBitmap.setHasAlpha(true);

            ByteArrayOutputStream maskStream = new ByteArrayOutputStream();
            maskBitmap.compress(Bitmap.CompressFormat.PNG, 100, maskStream);

            // Only the blank mask created here is recycled; request.previewBitmap still belongs to
            // the request.
            if (maskBitmap != request.previewBitmap)
                maskBitmap.recycle();

            // For a STORED entry the size and compressed size both equal the PNG byte count, and
            // the CRC below is taken over exactly those bytes.
            maskJsonEntry.setSize(maskStream.size());
            maskJsonEntry.setCompressedSize(maskStream.size());

            imageBytes = maskStream.toByteArray();

            crc32.reset();
            crc32.update(imageBytes);
            maskJsonEntry.setCrc(crc32.getValue());

            zos.putNextEntry(maskJsonEntry);
            zos.write(imageBytes, 0, imageBytes.length);
            zos.closeEntry();

            //if file with that name exists, move it to an interim file (.old - suffix)
            if (fileWithName.exists()) {
                // The existing target is moved aside rather than deleted so it can be restored if
                // the final rename fails; fileWithOlName now names this interim file.
                fileWithOlName = new File(fileWithName.getAbsolutePath() + ".old");
                boolean success = fileWithName.renameTo(fileWithOlName);
                if (!success) {
                    Logger2.logVerbose("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: Can't save old file: " + fileWithName);
                    return "";
                }
                //get expected file name again
                fileWithName = fileHelper.getLandscapeFile(info, 1);
            }

            Logger2.logVerbose("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: saving to gallery landscape file");

            //rename temp file to the future landscape file
            boolean success = tempNewFile.renameTo(fileWithName);

            // On failure the ".old" interim is renamed back only when fileWithOlName is that
            // interim, checked by its name; a differently named old archive from a rename is left
            // untouched.
            if (!success) {
                Logger2.logError("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: moving temp new file to gallery FAILED!!!");
                //put the interim file back in place
                if (fileWithOlName != null && fileWithOlName.getName().equals(fileWithName.getName() + ".old")) {
                    fileWithOlName.renameTo(fileWithName);
                }
                return "";
            }

            //clean up old file
            if (fileWithOlName != null && !fileWithOlName.equals(fileWithName)) {
                // This removes either the ".old" interim (a.yla.old after a.yla was rewritten) or,
                // after a rename, the archive under the old name (a.yla once b.yla is saved).
                Logger2.logVerbose("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: removing previous file");
                fileWithOlName.delete();
            }
            Logger2.logVerbose("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: finished in %d ms", System.currentTimeMillis() - t);

            if (deleteSource) {
                boolean result = false;

                // Only "file" and "content" URIs are deleted, by path or through the
                // ContentResolver; the outcome is only logged and does not change the returned
                // path.
                if (request.sourcePhotoUri.getScheme().startsWith("file")) {
                    String path = request.sourcePhotoUri.getPath();
                    File file = new File(path);

                    result = file.delete();

                } else if (request.sourcePhotoUri.getScheme().startsWith("content")) {
                    result = context.getContentResolver().delete(request.sourcePhotoUri, null, null) > 0;
                }

                Logger2.logVerbose("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: removing source %s success=%b", request.sourcePhotoUri, result);
            }

            outputPath = fileWithName.getAbsolutePath();

        } catch (Exception e) {
            Logger2.logVerbose("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: error " + e);
            e.printStackTrace();

            outputPath = "";

        } finally {
            // Runs on every path, including the early returns taken after the zip stream on the
            // temp file was opened.
            IoUtils.closeSilently(zos);
        }

        return outputPath;
    }

    /**
     * AsyncTask calls this on the main thread, which the Toast in handleResult needs.
     */
    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    /**
     * Null and empty both count as failure and show a translated error toast. The result is stored
     * as the local path in every case, and the listener, if set, is then told the task completed.
     */
    protected void handleResult(String result) {
        Logger2.logVerbose("PhotoLandscapeHelper::SaveLandscapeTask", "onPostExecute: result=%s", result);
        if (TextUtils.isEmpty(result)) {
            String errorStr = RsLocale.translate("Error");
            Toast.makeText(context, errorStr, Toast.LENGTH_SHORT).show();
        }

        //set the result path for future reference
        request.landscapeInfo.setLocalPath(result);
        if (listener != null)
            listener.onComplete();
    }

    /**
     * Read in doInBackground, so it must be set before the task is executed.
     */
    public void setDeleteSource(boolean deleteSource) {
        this.deleteSource = deleteSource;
    }

    public void setListener(NameGenerator.ActionCallback listener) {
        this.listener = listener;
    }
}
