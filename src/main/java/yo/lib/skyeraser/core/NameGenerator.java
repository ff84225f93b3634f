/*
 * Turns an incoming photo or landscape archive, from a picker result, a view intent or a camera
 * capture, into a PhotoSourceResult, then loads its pixels for editing. handleActivityResult and
 * parseIntent send each Uri either to buildLandscapeFromPhoto, which wraps a plain image in a new
 * "picture" manifest, or to loadLandscapeFromZip, which reads the manifest from the archive and
 * caches it in LandscapeInfoCollection. loadPhotoData then decodes the full bitmap through
 * readPhoto, which picks a power-of-two sample size by probing heap allocations, and reads or
 * builds the mask bitmap. createChooserIntent must run before a camera result is handled, because
 * it sets the captureUri that applyCaptureUri returns. Other helpers resolve storage folders and
 * free file names, and measure size and CRC for archive entries.
 */
package yo.lib.skyeraser.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import rs.lib.Log2;
import rs.lib.locale.RsLocale;
import rs.lib.render.Vec2;
import rs.lib.util.DeviceUtil;
import rs.lib.util.DisplayUtil;

import yo.lib.YoApp;
import yo.lib.skyeraser.core.image.ImageSource;
import yo.lib.skyeraser.core.image.InputStreamHelper;
import yo.lib.skyeraser.core.image.UriImageSource;
import yo.lib.skyeraser.core.image.ZipEntryImageSource;
import yo.lib.skyeraser.util.Logger2;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeManifest;
import yo.lib.system.gallery.LandscapeGallery;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

public class NameGenerator {

    /**
     * Column read by getExifOrientation from the content resolver row; if the column is absent,
     * the orientation stays 0.
     */
    private static final String ORIENTATION_COLUMN = "orientation";


    private final Context context;
    /**
     * Set by createChooserIntent and null until then, so a capture result handled before that call
     * carries a null uri.
     */
    private Uri captureUri;
    /**
     * When set, readPhoto sizes the sample against this instead of the screen, and a failed memory
     * probe throws instead of sampling down further.
     */
    private Vec2 targetSize;
    /**
     * Multiplier on one ARGB buffer in estimateMemoryBytes, so the memory probe asks for this many
     * bitmap-sized blocks (7 by default).
     */
    private int memoryFactor = 7;

    public NameGenerator(Context context) {
        this.context = context;
    }


    /**
     * Accepts only types that start with "image" and mention jpeg or png; "image/jpeg" passes,
     * while "image/gif" and a null type fail.
     */
    public boolean isImageMimeType(Intent intent) {
        String type = intent.getType();
        return type != null && type.startsWith("image") && (type.contains("jpeg") || type.contains("png"));
    }

    /**
     * A null data intent counts as a capture result, so the result falls back to captureUri.
     */
    private boolean isCaptureIntent(Intent intent) {
        return intent == null || MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction());
    }

    public interface ActionCallback {
        void onComplete();
    }

    /**
     * The fields are private but written directly by the enclosing class; success starts false, so
     * any path that sets nothing reports failure. cropEnabled is set only by applyCaptureUri and
     * has no getter here.
     */
    public class PhotoSourceResult  {
        private boolean success;
        private boolean cropEnabled;
        private boolean maskEditable;
        private LandscapeInfo landscapeInfo;
        public Uri uri;

        public PhotoSourceResult() {
            maskEditable = cropEnabled = success = false;
            landscapeInfo = null;
        }
        public boolean isSuccess() {
            return success;
        }

        public boolean isMaskEditable() {
            return maskEditable;
        }
        public LandscapeInfo getLandscapeInfo() { return landscapeInfo;}
    }

    /**
     * Only request code 100 with RESULT_OK is handled; any other pair returns a result with
     * success false. Archives are recognized by a "yla" path suffix, and every other Uri is
     * treated as a photo.
     */
    public PhotoSourceResult handleActivityResult(int requestCode, int resultCode, Intent data) {
        PhotoSourceResult res = new PhotoSourceResult();

        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            res.success = true;
            if (isCaptureIntent(data)) {
                applyCaptureUri(res);
            } else {
                // data is non-null here, since isCaptureIntent returns true for null.
                Uri uri = data.getData();
                if (uri == null) {
                    res.success = false;
                } else if (uri.getPath().endsWith("yla")) {
                    loadLandscapeFromZip(res, uri);
                } else {
                    buildLandscapeFromPhoto(uri, res);
                }
            }
        }

        return res;
    }

    /**
     * Unlike handleActivityResult, routing goes by MIME type or file extension; anything not seen
     * as an image is opened as an archive, and loadLandscapeFromZip sets success back to false if
     * it finds no manifest.
     */
    public PhotoSourceResult parseIntent(Intent intent) {
        PhotoSourceResult res = new PhotoSourceResult();

        final Uri uri = intent.getData();
        if (uri == null) {
            res.success = false;
        } else {
            res.success = true;
            if (isImageMimeType(intent) || hasImageExtension(intent)) {
                buildLandscapeFromPhoto(uri, res);
            } else {
                loadLandscapeFromZip(res, uri);
            }
        }

        return res;
    }

    private boolean hasImageExtension(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            // Lower-casing makes the match case-insensitive, so "Photo.JPG" matches; ".jpeg" does
            // not.
            String path = uri.getLastPathSegment().toLowerCase();
            return (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".png"));
        }
        return false;
    }

    /**
     * No landscapeInfo is set, so getLandscapeInfo returns null for camera captures.
     */
    private void applyCaptureUri(PhotoSourceResult res) {
        res.uri = captureUri;
        res.cropEnabled = res.maskEditable = true;
    }

    /**
     * Nothing is read here; the manifest only marks the source as a picture that needs outline
     * blur, and the mask stays editable. Pixels are loaded later by loadPhotoData.
     */
    private void buildLandscapeFromPhoto(Uri uri, PhotoSourceResult res) {
        LandscapeInfo info = new LandscapeInfo();
        LandscapeManifest manifest = new LandscapeManifest();
        manifest.setType("picture");
        manifest.setOutlineBlurRequired(true);
        info.setManifest(manifest);
        res.maskEditable = true;
        res.landscapeInfo = info;
        res.uri =uri;
    }

    /**
     * Returns defaultName when the query is denied (queryUri gives null), the cursor is empty or
     * there is no TITLE column.
     */
    public static String getFileName(Context context, Uri uri, String defaultName) {
        Cursor cursor = queryUri(context, uri);
        String name = defaultName;
        if (cursor != null) {
            if(cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.TITLE)>=0) {
                name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
            }
            cursor.close();
        }
        return name;
    }

    /**
     * Scans entries in order until a name ends in "ywlj", then parses the manifest JSON from that
     * entry's stream. The Uri string is the cache key, so loading the same Uri again reuses the
     * cached LandscapeInfo without parsing. Any exception is logged and sets success false.
     */
    public void loadLandscapeFromZip(PhotoSourceResult res, Uri uri) {
        try {
            InputStream is = InputStreamHelper.openInputStream2(context, uri);
            // If no stream opens, nothing changes and success keeps the value the caller set.
            if(is != null) {
                ZipInputStream zis = new ZipInputStream(is);
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    if (ze.getName().endsWith("ywlj")) {
                        String id = uri.toString();
                        res.landscapeInfo = LandscapeInfoCollection.geti().get(id);
                        if (res.landscapeInfo == null) {
                            res.landscapeInfo = new LandscapeInfo(uri);
                            LandscapeManifest manifest = LandscapeManifest.loadJson(id, zis);
                            res.landscapeInfo.setManifest(manifest);
                            LandscapeInfoCollection.geti().put(res.landscapeInfo);
                        }
                        break;
                    } else {
                        // Skips the unread data of entries that are not the manifest.
                        zis.closeEntry();
                    }
                }
                // An archive with no manifest entry fails.
                if (res.landscapeInfo == null) {
                    res.success = false;
                    return;
                }
                // An archive brings its finished mask, so mask editing is off.
                res.maskEditable = false;
            }

        } catch (Exception e) {
            Log2.logException(e);
            res.success = false;
        }
    }

    /**
     * A photo with a source Uri is decoded from that Uri, where PNG transparency also yields the
     * mask. Otherwise the local archive supplies "mask.png" as previewBitmap, unless one is
     * already set, and "photo.jpg" as fullBitmap. Returns the same object it was given.
     */
    public PhotoData loadPhotoData(PhotoData photoData) throws IOException {
        InputStream mapStream = null;
        Logger2.logVerbose("PhotoLandscapeHelper", "loadPhotoOrLandscape: photoData=%s", photoData);
        if (photoData.sourcePhotoUri != null) {
            loadDataFromSource(photoData);
        } else  {
            try {
                ZipFile zipFile = new ZipFile(photoData.landscapeInfo.getLocalPath());

                if (photoData.previewBitmap == null) {
                    Logger2.logVerbose("PhotoLandscapeHelper", "loadPhotoOrLandscape: reading mask ...");
                    ZipEntry zipEntry = zipFile.getEntry("mask.png");
                    if (zipEntry == null) {
                        throw new IOException(String.format("loadPhotoOrLandscape: problem getting zip entry %s", "mask.png"));
                    }
                    photoData.previewBitmap = decodeZipEntryBitmap(zipEntry, zipFile);
                    Logger2.logVerbose("PhotoLandscapeHelper", "loadPhotoOrLandscape: loaded mask %d x %d", photoData.previewBitmap.getWidth(), photoData.previewBitmap.getHeight());
                }

                ZipEntry zeSrc = zipFile.getEntry("photo.jpg");
                if (zeSrc == null) {
                    throw new IOException(String.format("loadPhotoOrLandscape: problem getting zip entry %s", "photo.jpg"));
                }
                mapStream = zipFile.getInputStream(zeSrc);
                ImageSource imageSource = new ZipEntryImageSource(zeSrc, zipFile);
                // With no source Uri, readPhoto runs in editing mode and sizes the decode to
                // previewBitmap, which is why the mask is loaded first.
                photoData.fullBitmap = readPhoto(photoData, imageSource, 0);
            } catch (Throwable e) {
                // On any failure the preview bitmap, whether decoded here or passed in, is
                // recycled and cleared before the error is rethrown.
                if (photoData.previewBitmap != null) {
                    photoData.previewBitmap.recycle();
                    photoData.previewBitmap = null;
                }
                throw e;
            } finally {
                IoUtils.closeSilently(mapStream);
            }
        }

        return photoData;
    }

    @NonNull
    private Bitmap decodeZipEntryBitmap(@NonNull ZipEntry zipEntry, @NonNull ZipFile zipFile) throws IOException {
        Bitmap bitmap;
        InputStream stream = null;
        try {
            stream = zipFile.getInputStream(zipEntry);
            bitmap = BitmapFactory.decodeStream(stream);
            if (bitmap == null) {
                throw new IOException("Problem decoding stream for " + zipEntry.getName());
            }
        } finally {
            if (stream != null) {
                IoUtils.closeSilently(stream);
            }
        }
        return bitmap;
    }

    /**
     * Reads the whole source once to get its byte count and CRC32, and sets the compressed size
     * equal to the size. These are the values ZipOutputStream needs up front for an entry using
     * the STORED method. copyPhotoBlob then writes the same bytes.
     */
    public void prepareEntry(ImageSource source, ZipEntry zipEntry) throws IOException {
        Logger2.logVerbose("PhotoLandscapeHelper", "configurePhotoBlobZipEntry");
        InputStream photoStream = null;
        CRC32 crc = new CRC32();
        long size = 0;
        byte[] bytes = new byte[8192];
        try {
            photoStream = source.openStream();
            if (photoStream == null) {
                throw new IOException("configurePhotoBlobZipEntry: problem opennig stream");
            }
            int length = 0;
            // A 20000-byte photo takes reads of 8192, 8192 and 3616 bytes, so size ends at 20000.
            while ((length = photoStream.read(bytes)) != -1) {
                size += length;
                crc.update(bytes, 0, length);
            }
        } finally {
            IoUtils.closeSilently(photoStream);
        }
        zipEntry.setSize(size);
        zipEntry.setCompressedSize(size);
        zipEntry.setCrc(crc.getValue());
    }

    /**
     * Opens the source a second time, so each openStream must yield the same bytes that
     * prepareEntry measured.
     */
    public void copyPhotoBlob(OutputStream os, ImageSource source) throws IOException {
        Logger2.logVerbose("PhotoLandscapeHelper", "writePhotoBlob");
        InputStream photoStream = null;
        byte[] bytes = new byte[8192];
        int length = 0;
        try {
            photoStream = source.openStream();
            if (photoStream == null) {
                throw new IOException("writePhotoBlob: problem openning stream");
            }

            // os is written to but not closed; the caller owns it.
            while ((length = photoStream.read(bytes)) != -1) {
                os.write(bytes, 0, length);
            }
            Logger2.logVerbose("PhotoLandscapeHelper", "writePhotoBlob: %d bytes written", length);
        } finally {
            IoUtils.closeSilently(photoStream);
        }
    }



    /**
     * PNG sources take a path that also builds the mask from transparency; other types decode only
     * the full bitmap and leave previewBitmap as set by the caller. The type looked up here only
     * feeds the log.
     */
    private void loadDataFromSource(PhotoData photoData) throws IOException {
        String type = context.getContentResolver().getType(photoData.sourcePhotoUri);
        Logger2.logVerbose("PhotoLandscapeHelper", "loadDataFromSource: dataType=%s", type);

        if (isPngSource(photoData)) {
            loadDataFromPngSource(photoData);
        } else {
            InputStream photoStream = null;
            try {
                photoData.fullBitmap = readPhoto(photoData, new UriImageSource(context, photoData.sourcePhotoUri), 0);
            } finally {
                if (photoStream != null) {
                    IoUtils.closeSilently(photoStream);
                }
            }
        }
    }

    /**
     * The resolver's MIME type is checked first; if it does not say png, the last path segment
     * decides, so "sky.PNG" counts as PNG.
     */
    private boolean isPngSource(PhotoData photoData) {
        String type = context.getContentResolver().getType(photoData.sourcePhotoUri);
        if (type != null && type.toLowerCase().contains("png")) {
            return true;
        }

        if (photoData.sourcePhotoUri != null) {
            String path = photoData.sourcePhotoUri.getLastPathSegment();
            if (path != null) {
                return path.toLowerCase().endsWith(".png");
            }
        }
        return false;
    }

    /**
     * Decodes the photo, then builds a mask of the same size: each pixel with alpha below 255
     * becomes opaque red, and each opaque pixel becomes fully transparent. readPhoto sees a source
     * Uri here, so it does not run in editing mode.
     */
    private void loadDataFromPngSource(PhotoData photoData) throws IOException {
        try {
            Logger2.logVerbose("PhotoLandscapeHelper", "loadDataFromPngSource: reading image ...");
            Bitmap photo = readPhoto(photoData, new UriImageSource(context, photoData.sourcePhotoUri), 0);
            photoData.fullBitmap = photo;

            Logger2.logVerbose("PhotoLandscapeHelper", "loadDataFromPngSource: generating mask and horizon level detection");
            // copy gives a mutable ARGB_8888 bitmap of the photo's size that setPixels can
            // overwrite.
            Bitmap mask = photo.copy(Bitmap.Config.ARGB_8888, true);
            int n = photo.getHeight() * photo.getWidth();
            int[] px = new int[n];
            int[] maskPixels = new int[n];
            photo.getPixels(px, 0, photo.getWidth(), 0, 0, photo.getWidth(), photo.getHeight());

            int horizonLevel = -1;
            for (int i = 0; i < n; i++) {
                if (Color.alpha(px[i]) < 255) {
                    maskPixels[i] = 0xFFFF0000;

                    // Index i lies in row i / width, so the horizon is the lowest row that holds
                    // any transparent pixel; with width 100, i = 4250 gives row 42.
                    horizonLevel = Math.max(horizonLevel, i / photo.getWidth());
                } else {
                    maskPixels[i] = 0x00000000;
                }
            }
            // A fully opaque image leaves horizonLevel at -1 and the manifest untouched; otherwise
            // landscapeInfo and its manifest must be non-null.
            if (horizonLevel >= 0) {
                photoData.landscapeInfo.getManifest().setHorizonLevel(horizonLevel);
            }
            mask.setPixels(maskPixels, 0, mask.getWidth(), 0, 0, mask.getWidth(), mask.getHeight());
            photoData.previewBitmap = mask;
        } finally {

        }
        Logger2.logVerbose("PhotoLandscapeHelper", "loadDataFromPngSource: finished");
    }

    /**
     * Adds the extra degrees to the MediaStore orientation: 270 + 180 = 450, which becomes 90.
     */
    private int getRotationDegrees(PhotoData photoData, int extraDegrees) {
        return (getExifOrientation(photoData.sourcePhotoUri) + extraDegrees) % 360;
    }

    /**
     * Decodes the bounds first, then picks a power-of-two inSampleSize from the upright size and
     * the target size, probes whether the heap can hold the decode, and finally decodes and
     * rotates. The target is previewBitmap's size when editing (no source Uri), else targetSize
     * when set, else the screen size.
     */
    private Bitmap readPhoto(PhotoData photoData, ImageSource photoSource, int extraDegrees) throws IOException {
        boolean editing = !photoData.hasSourceUri();
        boolean strictSize = targetSize != null;
        Logger2.logVerbose("PhotoLandscapeHelper", "readPhoto: rotation=%d, editing=%b, strictSize=%b, provider=%s, photo=%s", extraDegrees, editing, strictSize, photoSource, photoData);
        int rotation = getRotationDegrees(photoData, extraDegrees);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream inputStream = photoSource.openStream();

        // mark and reset let one stream serve the bounds decode, the EXIF read and the full
        // decode; the wrapper adds mark support.
        if (!inputStream.markSupported()) {
            inputStream = new BufferedInputStream(inputStream);
        }

        // The mark limit is available(); if the decoder reads past it, reset fails and resetStream
        // reopens the source.
        inputStream.mark(inputStream.available());
        BitmapFactory.decodeStream(inputStream, null, options);

        int[] screenSize = DisplayUtil.getScreenSize(context);
        int dstWidth = screenSize[0];
        int dstHeight = screenSize[1];

        if (editing) {
            // Editing needs previewBitmap to be non-null; loadPhotoData loads the mask before this
            // call.
            dstWidth = photoData.previewBitmap.getWidth();
            dstHeight = photoData.previewBitmap.getHeight();
        } else if (strictSize) {
            dstWidth = (int) targetSize.x;
            dstHeight = (int) targetSize.y;
        }

        Logger2.logVerbose("PhotoLandscapeHelper", "readPhoto: destination width=%d, height=%d", dstWidth, dstHeight);

        int width = options.outWidth;
        int height = options.outHeight;
        Logger2.logVerbose("PhotoLandscapeHelper", "readPhoto: raw image width=%d, height=%d ", width, height);

        // Raw width goes into photoWidth and raw height into photoHeight. They are swapped below for
        // 90 and 270 degrees, so all later math uses the upright size.
        photoData.photoWidth = options.outWidth;
        photoData.photoHeight = options.outHeight;



        inputStream = resetStream(inputStream, photoSource);

        // EXIF data from the stream is read only when MediaStore reported no rotation and the
        // source is not http or https.
        if (rotation == 0 &&
                !(photoData.sourcePhotoUri != null &&
                        (photoData.sourcePhotoUri.getScheme().equalsIgnoreCase("http") ||
                                photoData.sourcePhotoUri.getScheme().equalsIgnoreCase("https")))) {
            rotation = ExifUtils.getRotation(inputStream);
        }

        if (rotation % 180 != 0) {
            int t = photoData.photoWidth;
            photoData.photoWidth = photoData.photoHeight;
            photoData.photoHeight = t;
        }

        // An upright 4000x3000 photo on a 1080x1920 screen gives 4000 / 1080 = 3.7, floored to 3
        // and rounded down to 2. Ratios below 1 floor to 0 and become 1.
        int sampleSize = roundToPowerOfTwo((int) (Math.round(Math.floor((float) Math.max(photoData.photoWidth, photoData.photoHeight) / Math.min(dstWidth, dstHeight)))), false);
        // When not editing and no targetSize is set, each failed probe doubles the sample size, up
        // to 16. In editing mode a failed probe keeps the size and turns off features instead.
        while (sampleSize <= 16) {
            Logger2.logVerbose("PhotoLandscapeHelper", "readPhoto: sample size %d", sampleSize);

            // At 2000x1500 after sampling: 2000*1500*4*7 bytes truncates to 80 Mb, and adding 20%
            // rounded up requires 96 Mb.
            int estimatedMemory = estimateMemoryBytes(photoData.photoWidth / sampleSize, photoData.photoHeight / sampleSize);
            int requiredMemory = estimatedMemory + (int) Math.round(Math.ceil(estimatedMemory * 0.2f));
            long availableMemory = Math.round(DeviceUtil.getUsedHeapMemory());
            Logger2.logVerbose("PhotoLandscapeHelper", "readPhoto: testing memory capability. Required %d Mb, available %d Mb", requiredMemory, availableMemory);

            try {
                // Allocates the whole estimate as one byte array; OutOfMemoryError means the heap
                // cannot hold it.
                testMemoryAllocation(requiredMemory * 1024L * 1024L);
            } catch (OutOfMemoryError e) {
                Logger2.logVerbose("PhotoLandscapeHelper", "testMemoryAllocation: testing FAILED");
                if (!editing) {
                    if (strictSize) {
                        Logger2.logError("PhotoLandscapeHelper", "readPhoto: not enough memory for strict size photo and all needed buffers");
                        throw new NotEnoughMemoryException("Not enough memory");
                    }
                    sampleSize *= 2;
                    continue;
                }
                // Mask erasing is turned off; horizon and crop editing stay on only if
                // hasMemoryFor allows three bitmaps, or two bitmaps plus 4 Mb.
                photoData.setMemoryForErase(false);
                // size of one ARGB bitmap in Mb
                long m1 = photoData.photoWidth / sampleSize * (photoData.photoHeight / sampleSize) * 4 / 1024 / 1024;
                // With m1 = 11 (2000x1500), horizon asks for 33 Mb and crop for 26 Mb, before
                // hasMemoryFor adds its 20%.
                photoData.setMemoryForHorizon(hasMemoryFor(m1 * 3));
                photoData.setMemoryForCrop(hasMemoryFor(m1 * 2 + 4));
                Logger2.logError("PhotoLandscapeHelper", "readPhoto: disabling mask edit, cropEdit=%b, horizonEdit=%b", photoData.hasMemoryForCrop(), photoData.hasMemoryForHorizon());

            }

            // A passing probe, or editing mode, ends the loop at the current sample size.
            break;
        }

        // Reached only when doubling went past 16, from 16 to 32.
        if (sampleSize > 16) {
            Logger2.logError("PhotoLandscapeHelper", "readPhoto: max sample size reached!!!");
            throw new NotEnoughMemoryException("Not enough memory");
        }

        BitmapFactory.Options finalOptions = new BitmapFactory.Options();
        finalOptions.inSampleSize = sampleSize;
        photoData.sampleSize = finalOptions.inSampleSize;
        Bitmap bitmap = null;
        try {
            // The EXIF read moved the stream, so it is reset or reopened before the full decode.
            inputStream = resetStream(inputStream, photoSource);
            bitmap = BitmapFactory.decodeStream(inputStream, null, finalOptions);
            if (bitmap == null) {
                throw new IOException("Can't load photo");
            }
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotation);
                Bitmap oldBitmap = bitmap;
                // Rotating creates a new bitmap; the unrotated one is recycled to free its pixels.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                oldBitmap.recycle();
            }
        } catch (OutOfMemoryError e) {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            throw e;
        } finally {
            IoUtils.closeSilently(inputStream);
        }
        Logger2.logVerbose("PhotoLandscapeHelper", "readPhoto: result width=%d, height=%d rotate=%d, sampleSize=%d", bitmap.getWidth(), bitmap.getHeight(), rotation, photoData.sampleSize);
        return bitmap;

    }

    /**
     * Adds 20% rounded up, then compares the result with DeviceUtil.getUsedHeapMemory; 26 becomes
     * 26 + ceil(5.2) = 32.
     */
    private boolean hasMemoryFor(long requiredMemory) {
        requiredMemory = requiredMemory + Math.round(Math.ceil(requiredMemory * 0.2f));
        long availableMemory = Math.round(DeviceUtil.getUsedHeapMemory());
        return availableMemory >= requiredMemory;
    }

    /**
     * The array becomes unreachable when the method returns, and gc is requested so the probe's
     * memory is freed before the real decode.
     */
    private void testMemoryAllocation(long bytes) {
        byte[] bytes1 = new byte[(int) bytes];
        Logger2.logVerbose("PhotoLandscapeHelper", "testMemoryAllocation: testing OK.");
        Runtime.getRuntime().gc();
    }

    /**
     * Rewinds to the mark when it can; if reset throws, the old stream is closed and a new one
     * opened from the source, so callers must use the returned stream.
     */
    public static InputStream resetStream(InputStream stream, ImageSource photoSource) throws IOException {
        try {
            stream.reset();
        } catch (IOException e) {
            Logger2.logVerbose("PhotoLandscapeHelper", "resetStream: reset error %s. Reopening stream.", e);
            IoUtils.closeSilently(stream);
            stream = photoSource.openStream();
        }
        return stream;
    }

    /**
     * Integer math truncates to whole megabytes, so small images can estimate 0.
     */
    private int estimateMemoryBytes(int width, int height) {
        return width * height * 4 * memoryFactor / 1024 / 1024;
    }


    /**
     * Returns 0 for a null Uri, a denied query, an empty cursor or a missing orientation column;
     * otherwise it returns the orientation in degrees.
     */
    public int getExifOrientation(@Nullable Uri uri) {
        int orientation = 0;
        if (uri != null) {
            Cursor cursor = queryUri(context, uri);
            if (cursor != null) {
                if(cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(ORIENTATION_COLUMN);
                    if (columnIndex != -1) {
                        orientation = cursor.getInt(columnIndex);
                    }
                }
                cursor.close();
            }
        }
        return orientation;
    }

    /**
     * A denied query yields null instead of throwing; callers must close any cursor they get.
     */
    public static Cursor queryUri(@NonNull Context context, @NonNull Uri uri) {
        try {
            return context.getContentResolver().query(uri, null, null, null, null);
        } catch (SecurityException ex) {
            return null;
        }
    }
    /**
     * Input of 0 or less gives 1; 5 rounds down to 4 and up to 8, and 8 stays 8 either way.
     */
    public static int roundToPowerOfTwo(int i, boolean roundUp) {
        if (i <= 0)
            return 1;
        double exp = (Math.log(i) / Math.log(2));
        return (int) Math.pow(2, roundUp ? Math.ceil(exp) : Math.floor(exp));
    }

    /**
     * The gallery picker is the chooser's main intent. Its extra initial intents are one capture
     * intent per camera activity, each bound to its component and told to write to captureUri,
     * plus the landscape gallery if any archive exists. Each call makes a new random file name and
     * replaces the previous captureUri.
     */
    public Intent createChooserIntent() throws Exception {
        // Determine Uri of camera image to save.
        File photoFolder = new File(Environment.getExternalStorageDirectory() + File.separator + YoApp.appName + "/camera" + File.separator);
        // Creates any missing folders on the path; an existing folder is left as is.
        photoFolder.mkdirs();

        String fileName = UUID.randomUUID().toString() + ".jpg";
        captureUri = Uri.fromFile(new File(photoFolder, fileName));

        final List<Intent> cameraIntents = new ArrayList<>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {

            throw new Exception("Can't find package manager");
        }
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            if (res.activityInfo != null) {
                final String packageName = res.activityInfo.packageName;
                final Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                cameraIntents.add(intent);
            }
        }

        // Filesystem.
        final Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, RsLocale.translate("Select source"));

        // The library is offered only when the public folder holds at least one .yla file.
        if (hasLandscapeFiles()) {
            Intent libraryIntent = new Intent(context, LandscapeGallery.class);
            cameraIntents.add(libraryIntent);
        }
        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        return chooserIntent;

    }

    /**
     * Checks the folder used by getDirPath's default case; a missing folder or a failed listing
     * gives false.
     */
    public boolean hasLandscapeFiles() {
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + YoApp.appDataPath);
        if (folder.exists()) {
            String[] yisFiles = folder.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".yla");
                }
            });
            return yisFiles != null && yisFiles.length > 0;
        }
        return false;
    }

    /**
     * type picks the folder as in getDirPath.
     */
    public boolean landscapeExists(PhotoData photoData, int type) {
        File file = getLandscapeFile(photoData.landscapeInfo, type);
        return file != null && file.exists();
    }


    @NonNull
    public File getLandscapeFile(LandscapeInfo info, int type) {
        return getLandscapeFile(info.getManifest().getName(), type);
    }

    @NonNull
    public File getLandscapeFile(String name, int type) {
        // Nothing checks whether the name is taken; findFreeFile does that.
        String fileName =  name + ".yla";
        return new File(getDirPath(type) + File.separator + fileName);
    }

    // 3: thumbnails, 4: internal landscapes, 5: temporary landscapes, anything else: public storage
    @NonNull
    public String getDirPath(int type) {
        String path;
        switch (type) {
            case 5:
                path = new File(context.getExternalCacheDir(), ".landscapes_temp").getAbsolutePath();
                break;
            case 4:
                path = new File(context.getFilesDir(), YoApp.landscapeDir).getAbsolutePath();
                break;
            case 3:
                path = new File(context.getCacheDir().getAbsolutePath(), ".thumbnails").getAbsolutePath();
                break;
            default:
                path = Environment.getExternalStorageDirectory() + File.separator + YoApp.appDataPath;
        }
        return path;
    }


    /**
     * The first free name wins: "sky.yla", then "sky_1.yla", "sky_2.yla" and so on.
     */
    public File findFreeFile(String name, int type) {
        File file = new File(getDirPath(type), name + ".yla");
        int i = 0;
        while (file.exists()) {
            i++;
            file = new File(getDirPath(type), name + "_" + i + ".yla");
        }
        return file;
    }
    /**
     * Unlike findFreeFile, this returns the name without its extension, and suffixes start at 2:
     * "sky", then "sky_2", "sky_3".
     */
    public String createUniqueName(String name, int type) {
        File file = new File(getDirPath(type), name + ".yla");
        int i = 1;
        String n = name;
        while (file.exists()) {
            i++;
            n = name + "_" + i;
            file = new File(getDirPath(type), n + ".yla");
        }

        return n;
    }

    /**
     * Returns a new bitmap and does not recycle the input, so the caller owns both.
     */
    public Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        Matrix matrix = new Matrix();
        matrix.setRotate(rotation % 360);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /**
     * Setting null sends readPhoto back to screen-size targeting.
     */
    public void setSize(Vec2 size) {
        targetSize = size;
    }

    public void setMemoryFactor(int factor) {
        memoryFactor = factor;
    }

    /**
     * Uses the landscape's local file name plus ".thumb_new" in the thumbnail folder, so "sky.yla"
     * maps to "sky.yla.thumb_new".
     */
    public File getThumbnailFile(LandscapeInfo info) {
        String path = info.getLocalPath();
        File localFile = new File(path);
        File thumbnailFile = new File(getThumbnailDirectory() + File.separator + localFile.getName() + ".thumb_new");
        return thumbnailFile;
    }


    /**
     * Folder type 3 in getDirPath.
     */
    public String getThumbnailDirectory() {
        return getDirPath(3);
    }

}
