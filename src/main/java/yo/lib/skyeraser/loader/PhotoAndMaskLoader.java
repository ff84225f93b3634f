/*
 * Background loader that reloads a photo through NameGenerator and attaches a mask to the result
 * as its previewBitmap. The mask comes either from the current PhotoData or from a backup stored
 * under "mask". Setters for photoData, scaleFactor and useMaskBackup must be called before
 * loading. The loaded PhotoData is returned, or null on failure; a caught IOException or
 * OutOfMemoryError is kept in error.
 */
package yo.lib.skyeraser.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.support.v4.content.AsyncTaskLoader;

import java.io.IOException;

import rs.lib.render.Vec2;

import yo.lib.skyeraser.core.BitmapBackupManager;
import yo.lib.skyeraser.core.NameGenerator;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.util.Logger2;

public class PhotoAndMaskLoader extends AsyncTaskLoader {
    private PhotoData photoData;

    public void setUseMaskBackup(boolean useMaskBackup) {
        this.useMaskBackup = useMaskBackup;
    }

    /**
     * When true, a result without a previewBitmap counts as a failure.
     */
    private boolean useMaskBackup;

    public void setScaleFactor(int scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    /**
     * Zero attaches the mask unchanged. Any other value is passed to rotateBitmap, and the
     * original mask is recycled afterward.
     */
    private int scaleFactor = 0;

    public PhotoAndMaskLoader(Context context) {
        super(context);
    }

    /**
     * Holds the last caught error and is never cleared by a later successful load.
     */
    private Throwable error;

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Object loadInBackground() {

        return loadPhotoAndMask();
    }

    /**
     * Changes the caller's photoData: either hasMaskBackup is cleared, or previewBitmap is nulled
     * and recycleBitmaps is called on it.
     */
    public PhotoData loadPhotoAndMask() {
        // must be called in the background

        Logger2.logVerbose("PhotoAndMaskLoader", "loadInBackground: hasBackup=%b", photoData.hasMaskBackup);

        boolean success = false;

        NameGenerator nameGenerator = new NameGenerator(getContext());
        PhotoData galleryPhotoData = null;
        Bitmap mask = null;

        try {

            // The copy is built before the originals' bitmaps are nulled and recycled below, so it
            // still holds the fields needed by loadPhotoData.
            PhotoData photoDataCopy = new PhotoData(photoData);

            // With no bitmaps in memory and hasMaskBackup set, the mask is taken from the backup
            // store. hasMaskBackup is cleared first so the backup is read only once.
            if (photoData.fullBitmap == null && photoData.previewBitmap == null && photoData.hasMaskBackup) {

                photoData.hasMaskBackup = false;
                photoDataCopy.hasMaskBackup = false;

                Logger2.logVerbose("PhotoAndMaskLoader", "loadInBackground: restoring mask from backup ...");
                BitmapBackupManager bitmapBackupManager = BitmapBackupManager.getInstance(getContext().getApplicationContext());
                mask = bitmapBackupManager.restore("mask");

                if (mask == null) {
                    Logger2.logError("PhotoAndMaskLoader", "loadInBackground: problem restoring mask!!!");
                    // Returns before the success log. hasMaskBackup is already false, so a retry
                    // will not try the backup again.
                    return null;
                }

                Vec2 size = new Vec2();
                size.x = mask.getWidth();
                size.y = mask.getHeight();
                nameGenerator.setSize(size);
                int exifRotation = ExifInterface.ORIENTATION_ROTATE_90;
                nameGenerator.setMemoryFactor(exifRotation);

                Logger2.logVerbose("PhotoAndMaskLoader", "loadInBackground: restoring mask from backup ok");

            } else {

                // Also taken when a backup exists but a bitmap is still in memory. previewBitmap
                // is cleared on both objects before recycleBitmaps, so neither object still refers
                // to the mask taken here.
                mask = photoDataCopy.previewBitmap;

                photoData.previewBitmap = null;
                photoDataCopy.previewBitmap = null;
                photoData.recycleBitmaps();
                photoDataCopy.recycleBitmaps();
            }

            Logger2.logVerbose("PhotoAndMaskLoader", "loadInBackground: invoking GC ...");
            Runtime.getRuntime().gc();

            Logger2.logVerbose("PhotoAndMaskLoader", "loadInBackground: loading photoData ...");
            galleryPhotoData = nameGenerator.loadPhotoData(photoDataCopy);


            // With a nonzero scaleFactor and a source URI, the output of rotateBitmap becomes the
            // preview and the mask is recycled. Otherwise the mask itself replaces any existing
            // preview, which is recycled first.
            if (scaleFactor != 0 && galleryPhotoData.fullBitmap != null && mask != null && galleryPhotoData.hasSourceUri()) {
                galleryPhotoData.previewBitmap = nameGenerator.rotateBitmap(mask, scaleFactor);
                mask.recycle();
            } else if (galleryPhotoData.fullBitmap != null && mask != null) {
                if (galleryPhotoData.previewBitmap != null) {
                    galleryPhotoData.previewBitmap.recycle();
                }
                galleryPhotoData.previewBitmap = mask;
            }

            // Success needs a fullBitmap, plus a previewBitmap when useMaskBackup is set;
            // otherwise null is returned below.
            success = galleryPhotoData != null && galleryPhotoData.fullBitmap != null && (!useMaskBackup || galleryPhotoData.previewBitmap != null);

        } catch (IOException | OutOfMemoryError e) {

            Logger2.logError("PhotoAndMaskLoader", "loadInBackground: error " + e.toString());
            error = e;
            e.printStackTrace();

            // free bitmaps
            if (mask != null) {
                mask.recycle();
            }
        }

        Logger2.logVerbose("PhotoAndMaskLoader", "loadInBackground: success=%b", success);

        if (!success) {
            galleryPhotoData = null;
        }

        return galleryPhotoData;
    }

    public void setPhotoData(PhotoData photoData) {
        this.photoData = photoData;
    }
}
