/*
 * Loads a depth image for a landscape as a single-channel texture. The landscape path may be a zip
 * archive or a directory, and entries are opened from whichever was found. doStart decodes on a
 * new thread: it reads the image bounds to choose a sample size, decodes as ALPHA_8, applies the
 * EXIF rotation and converts the result to a pixel buffer. It retries with coarser sampling after
 * out-of-memory errors. The outcome is posted to the task's controller thread, and doFinish
 * uploads the buffer to the base texture. Builder creates a fresh task from a texture, landscape
 * and file name.
 */
package yo.lib.stage.landscape.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.WorkerThread;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.bitmap.BitmapUtil;
import rs.lib.bitmap.ByteBitmap;
import rs.lib.gl.TextureUtil;
import rs.lib.render.BaseTexture;
import rs.lib.render.TextureWrapper;
import rs.lib.task.TaskEvent;
import rs.lib.util.CoreUtil;
import rs.lib.util.DeviceUtil;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

class DepthTextureLoadTask extends TextureWrapper {
    private final String myFileName;
    private LandscapeInfo myLandscapeInfo;
    private Bitmap myBitmap;
    private ByteBitmap myPixelBuffer;
    /**
     * Decode downsampling factor; it is also written to the texture's levels on success.
     */
    private int mySampleSize;
    private File myLandscapeDir;
    private ZipFile myZipFile;

    public DepthTextureLoadTask(BaseTexture texture, LandscapeInfo landscapeInfo, String name) {
        super(texture);
        myLandscapeInfo = landscapeInfo;
        myFileName = name;
    }

    protected void doStart() {
        new Thread(new Runnable() {
            public void run() {
                loadBitmaps();
            }
        }).start();
    }

    protected void doFinish(TaskEvent event) {
        super.doFinish(event);
        // The pixel buffer is uploaded only on a clean finish, and the sample size is stored in
        // levels.
        if (isCancelled()) return;
        if (myError != null) return;
        myBaseTexture.reload(myPixelBuffer);
        myBaseTexture.levels = mySampleSize;
    }

    @WorkerThread
    private void loadBitmaps() {
        String path = myLandscapeInfo.getLocalPath();
        File file = new File(path);
        try {
            // A regular file is opened as a zip archive; any other path is used as a directory for
            // openInputStream.
            if (file.isFile()) {
                if (!file.exists()) {
                    onBitmapsThreadError(new RsError("error", "file" + " NOT found " + path));
                    return;
                }
                myZipFile = new ZipFile(file.getAbsolutePath());
            } else {
                myLandscapeDir = file;
            }
        } catch (FileNotFoundException e) {
            onBitmapsThreadError(new RsError(e));
            return;
        } catch (IOException e) {
            onBitmapsThreadError(new RsError(e));
            return;
        }
        mySampleSize = 1;

        InputStream is = null;

        try {
            is = openInputStream(myFileName);
            if (is == null) {
                onBitmapsThreadError(new RsError("error", "Can't open " + myFileName));
                return;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decode reads the image size without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);

            int requiredW = Constants2.getScreenWidth();
            int requiredH = Constants2.getScreenHeight();
            int w = options.outWidth;
            int h = options.outHeight;
            int size = Math.max(requiredW, requiredH);
            // Sample size comes from image width over the larger screen side, e.g. width 4000 on a
            // 1080x1920 screen gives floor(2.08) = 2, passed to previousPowerOfTwo.
            mySampleSize = CoreUtil.previousPowerOfTwo((int) Math.floor(w / (float) size));

        } catch (IOException e) {
            IoUtils.closeSilently(is);
            onBitmapsThreadError(new RsError(e));
            return;
        }

        // Retry with a doubled sample size after each out-of-memory failure
        while (true) {
            try {
                // Sampling doubles after each out-of-memory error and the task gives up once it
                // exceeds 16, e.g. 2, 4, 8, 16, then 32 fails.
                if (mySampleSize > 16) {
                    onBitmapsThreadError(new RsError("error", "Can't load landscape"));
                    return;
                }
                myBitmap = readBitmap();
                long t = System.currentTimeMillis();
                int channel = myBitmap.getConfig() == Bitmap.Config.ALPHA_8 ? TextureUtil.CHANNEL_ALPHA : TextureUtil.CHANNEL_COLOR;
                // The channel is alpha only when the decoder honoured the ALPHA_8 request;
                // otherwise colour data is converted.
                myPixelBuffer = TextureUtil.createPixelBuffer(myBitmap, channel);
                t = System.currentTimeMillis() - t;
                Log2.log("channel buffer time=" + t / 1000f + " sec");
                break;
            } catch (IOException e) {
                onBitmapsThreadError(new RsError(e));
                return;
            } catch (OutOfMemoryError e) {
                mySampleSize *= 2;
            } finally {
                // The bitmap is recycled on every pass, including success, because only the pixel
                // buffer is needed afterwards.
                recycleBitmaps();
            }
        }
        Log2.log("Depth texture loaded, mySampleSize=" + mySampleSize + ", myFileName=" + myFileName);

        onBitmapsThreadSuccess();
    }

    private void onBitmapsThreadError(final RsError e) {
        // Results are handed to the controller thread, which decrements the active task count and
        // ends the task.
        myThreadController.post(new Runnable() {
            public void run() {
                Log2.activeTaskCount--;
                errorFinish(e);
            }
        });
    }

    private void onBitmapsThreadSuccess() {
        // No success is posted once the controller is disposed.
        if (myThreadController.isDisposed()) return;
        myThreadController.post(new Runnable() {
            public void run() {
                Log2.activeTaskCount--;
                finish();
            }
        });
    }

    private void recycleBitmaps() {
        if (myBitmap != null) {
            myBitmap.recycle();
            myBitmap = null;
        }
    }

    /**
     * Returns null when the zip entry or file does not exist, so callers must check before use.
     */
    private InputStream openInputStream(String s) throws IOException {
        InputStream is = null;
        if (myZipFile != null) {
            ZipEntry en = myZipFile.getEntry(s);
            if (en != null) {
                is = myZipFile.getInputStream(en);
            }
        } else {
            File file = new File(myLandscapeDir, s);
            if (file.exists()) {
                is = new FileInputStream(file);
            }
        }
        return is;
    }

    /**
     * If the stream cannot be reset to its start, it is closed and the entry is reopened.
     */
    private InputStream resetStream(InputStream is, String s) throws IOException {
        try {
            is.reset();
        } catch (IOException e) {
            IoUtils.closeSilently(is);
            is = openInputStream(s);
        }
        return is;
    }

    private Bitmap readBitmap() throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = mySampleSize;
        options.inMutable = true;
        // Requests 8-bit alpha at the current sample size, so memory is one byte per sampled
        // pixel.
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;

        InputStream is = null;
        Bitmap bm = null;

        try {
            is = openInputStream(myFileName);
            // EXIF reading consumes part of the stream, so a stream that can be reset is needed to
            // decode from the start.
            if (!is.markSupported()) {
                is = new BufferedInputStream(is);
            }

            int rotation = ExifUtils.getRotation(is);

            is = resetStream(is, myFileName);

            Log2.log("photo " + myFileName + ", before decodeStream(), availableMb=" + DeviceUtil.getUsedHeapMemory());
            bm = BitmapFactory.decodeStream(is, null, options);
            Log2.log("photo, after decodeStream(), availableMb=" + DeviceUtil.getUsedHeapMemory());

            if (bm == null) {
                // A failed decode becomes an IOException, which ends the task with an error rather
                // than triggering a retry.
                throw new IOException("Can't load photo");
            }

            bm = BitmapUtil.rotateBitmap2(bm, rotation);

            return bm;

        } catch (OutOfMemoryError e) {
            // A partly built bitmap is freed before rethrowing, so the retry loop starts with
            // memory released.
            if (bm != null) {
                bm.recycle();
            }
            throw e;
        } finally {
            IoUtils.closeSilently(is);
        }
    }

    /**
     * Captures the arguments so the texture can be reloaded by creating a new load task each time.
     */
    public static class Builder extends TextureWrapper.Factory {
        private final BaseTexture myTexture;
        private final LandscapeInfo myLandscapeInfo;
        private final String myFileName;

        public Builder(BaseTexture depthTexture, LandscapeInfo landscapeInfo, String name) {
            myTexture = depthTexture;
            myLandscapeInfo = landscapeInfo;
            myFileName = name;
        }

        public TextureWrapper create() {
            return new DepthTextureLoadTask(myTexture, myLandscapeInfo, myFileName);
        }
    }

}
