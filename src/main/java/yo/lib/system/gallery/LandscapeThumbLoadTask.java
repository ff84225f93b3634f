/*
 * Renders one landscape thumbnail in the background and stores it as a JPEG. From the archive path
 * given as the first parameter, it reads photo.jpg and mask.png, each downsampled, cropped to the
 * requested size and turned by its EXIF rotation. It then tints the mask in one color, draws both
 * through the manifest's rotation into a new bitmap, and writes it to myThumbDir under the
 * archive's name plus ".thumb_new". If that file already exists, the rendering is skipped and the
 * file is returned at once. setThumbDir and setLandscapeInfo must be called before execute, and
 * the listener hears only non-null results, on the UI thread.
 */
package yo.lib.system.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.AppContext;
import rs.lib.bitmap.BitmapUtil;
import rs.lib.util.DisplayUtil;

import yo.lib.skyeraser.colorkill.ColorKillerPreview;
import yo.lib.skyeraser.util.Logger2;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

public class LandscapeThumbLoadTask extends AsyncTask<String, Void, File> {
    public static final String LOG_TAG = "LandscapeThumbLoadTask";
    private static Paint ourMaskPaint = new Paint();
    private static Paint ourMaskConvertPaint;

    static {
        // The mask overlays at alpha 180 of 255, so the photo shows through it.
        ourMaskPaint.setAlpha(180);

        ourMaskConvertPaint = new Paint();
        // SRC_IN keeps the mask's alpha but replaces its color with this constant, giving a
        // one-colored overlay.
        ourMaskConvertPaint.setColorFilter(new PorterDuffColorFilter(0xff84c2ff, PorterDuff.Mode.SRC_IN));
    }

    private OnThumbResultListener myThumbResultListener;
    private String myThumbDir;
    private WeakReference<Activity> myActivity;
    private LandscapeInfo myLandscapeInfo;
    private boolean myIsFinished;
    private Bitmap myPhoto;
    private Bitmap myMask;

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);
        // Set on the UI thread after the background work, whatever its result.
        myIsFinished = true;
        if (file != null && myThumbResultListener != null)
            myThumbResultListener.onThumbFileReady(file);
    }

    @Override
    protected File doInBackground(String... params) {
        long startTime = System.currentTimeMillis();

        String uri = params[0];
        Logger2.logVerbose(LOG_TAG, "doInBackground: processing %s", uri);
        File src = new File(uri);

        int desWidth = Integer.parseInt(params[1]);
        int desHeight = Integer.parseInt(params[2]);

        File thumb = new File(myThumbDir + File.separator + src.getName() + ".thumb_new");
        File parent = thumb.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }

        // An existing file is returned as is, so each name is rendered only once until that file
        // is removed.
        if (thumb.exists()) {
            Logger2.logVerbose(LOG_TAG, "doInBackground: thumbnail file found. Loading from %s ...", thumb.getAbsolutePath());
        } else {
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(src.getAbsolutePath());
                Enumeration<? extends ZipEntry> entries = zipFile.entries();

                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // Both entries are decoded with the same target size so they can be laid over
                    // each other; other entries are ignored.
                    switch (entry.getName()) {
                        case "photo.jpg":
                            myPhoto = readImage(zipFile, entry, desWidth, desHeight);
                            break;
                        case "mask.png":
                            myMask = readImage(zipFile, entry, desWidth, desHeight);
                            break;
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                // Frees any bitmap decoded before the error, then gives up with null.
                recycleBitmaps();
                return null;
            } finally {
                IoUtils.closeSilently(zipFile);
            }

            boolean isPhotoReady = myPhoto != null;
            boolean isMaskReady = myMask != null;
            // Both images are needed; if either is missing, nothing is written and the listener is
            // not called.
            if (!isMaskReady || !isPhotoReady) {
                recycleBitmaps();
                return null;
            }

            // Canvas needs a mutable bitmap, so an immutable decode is replaced by an ARGB_8888
            // copy.
            if (!myMask.isMutable()) {
                Bitmap copy = myMask.copy(Bitmap.Config.ARGB_8888, true);
                if (copy == null) {
                    recycleBitmaps();
                    return null;
                }
                myMask.recycle();
                myMask = copy;
            }

            Canvas canvas = new Canvas(myMask);
            // Draws the mask onto itself through the SRC_IN filter, tinting it in place while
            // keeping its shape.
            canvas.drawBitmap(myMask, 0, 0, ourMaskConvertPaint);
            // The composite takes the photo's size, and the mask is drawn at the same origin on
            // top.
            Bitmap bitmap = Bitmap.createBitmap(myPhoto.getWidth(), myPhoto.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);

            Matrix matrix = new Matrix();

            // The manifest rotation goes into one canvas matrix used for both photo and mask, so
            // they stay aligned.
            if (myLandscapeInfo.getManifest().getRotation() != 0) {
                ColorKillerPreview.applyRotation(matrix, myLandscapeInfo.getManifest().getRotation(), myPhoto.getWidth(), myPhoto.getHeight());
            }

            canvas.save();
            canvas.concat(matrix);

            canvas.drawBitmap(myPhoto, 0, 0, null);

            canvas.drawBitmap(myMask, 0, 0, ourMaskPaint);

            canvas.restore();

            // Sources are freed once drawn; only the composite is still needed.
            recycleBitmaps();

            try {
                Logger2.logVerbose(LOG_TAG, "doInBackground: saving thumbnail to %s ...", thumb.getAbsolutePath());
                FileOutputStream saveFos = new FileOutputStream(thumb);
                // JPEG at quality 100; it keeps no alpha channel.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, saveFos);
                saveFos.flush();
                saveFos.close();
            } catch (IOException e) {
                String errorMsg = "doInBackground: saving thumbnail error: ";
                Logger2.logError(LOG_TAG, errorMsg + e.toString());
                e.printStackTrace();
            }

            long resultTime = System.currentTimeMillis() - startTime;
            Logger2.logVerbose(LOG_TAG, "doInBackground: %d ms", resultTime);

            bitmap.recycle();
        }
        return thumb;
    }

    private void recycleBitmaps() {
        if (myMask != null) {
            myMask.recycle();
            myMask = null;
        }

        if (myPhoto != null) {
            myPhoto.recycle();
            myPhoto = null;
        }
    }

    /**
     * Rounds up to a power of two: 3 gives 4, 4 gives 4, 5 gives 8; zero or less gives 1.
     */
    private static int toNearestPower2(int x) {
        return x <= 0 ? 1 : (int) Math.pow(2, Math.ceil(Math.log(x) / Math.log(2)));
    }

    /**
     * Reads one zip entry in three passes over one stream: bounds first, then a downsampled
     * bitmap, then the EXIF rotation, with resetStream rewinding or reopening the entry between
     * passes. The result is center-cropped to the requested size, with the sides swapped for a 90
     * or 270 degree rotation, and then rotated; it is null when decoding fails.
     */
    public static Bitmap readImage(ZipFile zipFile, ZipEntry entry, int desWidth, int desHeight) throws IOException {
        InputStream is = zipFile.getInputStream(entry);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // mark/reset is needed to read the same entry several times
        if (!is.markSupported()) {
            is = new BufferedInputStream(is);
        }

        // reset works only if no more than 1 MiB was read since this mark; past that, resetStream
        // reopens the entry.
        is.mark(1 * 1024 * 1024);

        BitmapFactory.decodeStream(is, null, options);

        int[] screenSize = DisplayUtil.getScreenSize(AppContext.getInstance().getContext());
        float screenShortSide = Math.min(screenSize[0], screenSize[1]);

        int srcWidth = options.outWidth;
        int srcHeight = options.outHeight;
        // Compares the longer source side with the screen's shorter side, e.g. 4000x3000 on a 1080
        // px short side gives 3.70, floor 3, rounded up to 4, so decoding yields 1000x750; a
        // source smaller than the screen gives 0 and so 1.
        float srcRatio = Math.max(srcWidth, srcHeight) / screenShortSide;
        int sampleSize = (int) Math.round(Math.floor(srcRatio));
        sampleSize = toNearestPower2(sampleSize);

        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;

        is = resetStream(is, zipFile, entry);

        Bitmap scaled = BitmapFactory.decodeStream(is, null, options);
        if (scaled == null) {
            IoUtils.closeSilently(is);
            return null;
        }

        is = resetStream(is, zipFile, entry);

        int rotation = ExifUtils.getRotation(is);
        // True for 0 and 180 degrees; for 90 or 270 the crop size is swapped, because the bitmap
        // is rotated afterwards.
        boolean isPortrait = rotation / 90 % 2 == 0;

        int width = isPortrait ? desWidth : desHeight;
        int height = isPortrait ? desHeight : desWidth;

        Bitmap thumbBitmap = ThumbnailUtils.extractThumbnail(scaled, width, height);
        scaled.recycle();
        // The stream is rewound or reopened here only so that it can be closed.
        IoUtils.closeSilently(resetStream(is, zipFile, entry));
        Bitmap bitmap = BitmapUtil.rotateBitmap2(thumbBitmap, rotation);

        return bitmap;
    }

    /**
     * Rewinds to the mark when possible, otherwise closes the stream and opens a fresh one for the
     * same entry, so callers must go on with the returned stream.
     */
    private static InputStream resetStream(InputStream is, ZipFile zipFile, ZipEntry entry) throws IOException {
        try {
            is.reset();
        } catch (IOException e) {
            IoUtils.closeSilently(is);
            is = zipFile.getInputStream(entry);
        }
        return is;
    }

    public void setThumbResultListener(OnThumbResultListener thumbResultListener) {
        myThumbResultListener = thumbResultListener;
    }

    public void setThumbDir(String thumbDir) {
        myThumbDir = thumbDir;
    }

    public void setActivity(Activity currentActivity) {
        myActivity = new WeakReference<>(currentActivity);
    }

    public void setLandscapeInfo(LandscapeInfo landscapeInfo) {
        myLandscapeInfo = landscapeInfo;
    }

    public boolean isFinished() {
        return myIsFinished;
    }

    /**
     * Called from onPostExecute with the thumbnail file, never with null.
     */
    public interface OnThumbResultListener {
        void onThumbFileReady(File thumb);
    }
}
