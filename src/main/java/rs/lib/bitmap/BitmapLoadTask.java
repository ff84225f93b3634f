/*
 * Decodes one bitmap on a new thread and hands the result to BitmapManager. doStart attaches the
 * task to the manager's cache entry and starts a BitmapDecoder, which reads PNG assets through
 * their header or uses the Android decoder. The decoder queues onLoadFinished back onto the task's
 * thread controller. There the bitmap is either freed, when the task was cancelled, or exposed
 * through getBitmap while the manager stores it and the task finishes.
 */
package rs.lib.bitmap;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.gl.TextureUtil;
import rs.lib.task.Task2;
import rs.lib.util.CoreUtil;

/********************************************
 * Bitmap decoding task with cancel support
 * 
 */
public class BitmapLoadTask extends Task2 {
    /**
     * When true, paths ending in ".png" go through decodePng instead of BitmapFactory.
     */
    public static boolean useFastPngDecode = true;
    private static long idCounter = 0;

    private String path;
    private boolean fromAssets;
    private BitmapData bitmap;
    private BitmapDecoder loader;

    public BitmapLoadTask(String path, boolean fromAssets) {
        this.path = path;
        this.fromAssets = fromAssets;
        setName(path);
    }

    @Override
    protected void doStart() {
        // Fails the task instead of throwing, since the manager supplies both the Context for
        // assets and the cache entry.
        if (BitmapManager.getInstance() == null) {
            errorFinish(new RsError("error", "BitmapManager is not initialized yet"));
            return;
        }
        // Attaching the task lets getTask make later requests for the same key wait on it instead
        // of decoding again.
        BitmapManager.getInstance().onLoadTaskStart(this);

        AssetManager assets = BitmapManager.getInstance().getContext().getAssets();
        loader = new BitmapDecoder(assets, path);
        Log2.totalThreadCount++;
        Log2.runningThreadCount++;
        try {
            new Thread(loader).start();
        } catch (OutOfMemoryError e) {
            String stackTrace = CoreUtil.stackTraceToString(e);
            throw new RuntimeException("Looks like too many download threads, running=" + Log2.runningThreadCount + ", total=" + Log2.totalThreadCount + "\n" + Log2.getThreadsInfo() + "\ncaused by " + stackTrace);
        }
    }

    private void onLoadFinished(BitmapData bitmap, RsError error) {
        Log2.runningThreadCount--;
        // A cancelled task drops its result: the bitmap is freed here and this.bitmap stays null,
        // so no one else receives it.
        if (myIsCancelled) {
            if (bitmap != null) {
                bitmap.release();
                if (Log2.debug) {
                    // The MB figure uses 4 bytes per pixel with integer division, e.g. 1024x1024
                    // gives 4194304 / 1000 / 1000 = 4.
                    Log2.log("bitmap released " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", " + bitmap.getWidth() * bitmap.getHeight() * 4 / 1000 / 1000 + " MB, path=" + path);
                }
            }
            this.bitmap = null;

            BitmapManager.getInstance().onLoadTaskFinish(this);
        }
        else {
            // this.bitmap is non-null only across onLoadTaskFinish and done(), so the manager and
            // finish listeners must read getBitmap() during those calls; it is cleared afterwards
            // so the task keeps no reference.
            this.bitmap = bitmap;
            BitmapManager.getInstance().onLoadTaskFinish(this);
            if (bitmap == null) {
                errorFinish(error);
                this.bitmap = null;
            }
            else {
                done();
                this.bitmap = null;
            }
        }
    }

    public String getPath() {
        return path;
    }

    public boolean isFromAssets() {
        return fromAssets;
    }

    public BitmapData getBitmap() {
        return bitmap;
    }

    private class BitmapDecoder implements Runnable {

        private AssetManager assets;
        private String path;
        private BitmapData bitmap;

        public BitmapDecoder(AssetManager assets, String path) {
            this.assets = assets;
            this.path = path;
        }

        public void run() {

            boolean isPngFile = path.endsWith(".png");
			if (useFastPngDecode && isPngFile) {
				bitmap = decodePng();
			}
			else {
				bitmap = decodeBitmap();
			}
            // Hands control back to the task's thread, so onLoadFinished and the manager callbacks
            // never run on the decode thread.
            myThreadController.queueEvent(new Runnable() {
                public void run() {
                    RsError error = null;
                    if (bitmap == null) {
                        error = new RsError("error", "Unknown error");
                    }
                    onLoadFinished(bitmap, error);
                }
            });
        }

        /**
         * Decodes from assets or the file system according to fromAssets, converts to an IntBitmap
         * and recycles the Android bitmap; an IOException yields null, which run reports as
         * "Unknown error".
         */
        private BitmapData decodeBitmap() {
            Bitmap textureBitmap;
            try {
                if (fromAssets) {
                     textureBitmap = BitmapFactory.decodeStream(assets.open(path));
                } else {
                    textureBitmap = BitmapFactory.decodeFile(path);
                }
                IntBitmap result = TextureUtil.createIntBitmap(textureBitmap);
                textureBitmap.recycle();
                return result;
            } catch (IOException e) {
                Log2.log("bitmap not found, path: \"" + path + "\"", e);
            }
            return null;
        }

        /**
         * Reads only the first 24 bytes, closes the stream whenever it was opened, and parses the
         * header only when neither open nor read threw.
         */
        private BitmapData decodePng() {
            byte[] header = new byte[24];
            InputStream is = null;
            IOException ioError = null; 
            try {
                is = assets.open(path);
                is.read(header, 0, header.length);
            } catch (IOException e) {
                ioError  = e;
                Log2.error("PNG load error, path=" + path + ", e...\n" + e.getMessage());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log2.error("PNG load error, path=" + path + ", e...\n" + e.getMessage());
                    }
                }
            }
            BitmapData result = null;
            if (ioError == null) {
                result = parsePng(assets, path, header);
            }
            return result;
        }
        
        // Width and height are read from the PNG header, the pixels are loaded into a new IntBitmap
        private BitmapData parsePng(AssetManager assets, String path, byte[] header) {
            // A PNG starts with an 8-byte signature and the IHDR chunk's length and type, so the
            // width sits big-endian in bytes 16-19 and the height in bytes 20-23; bytes 00 00 01
            // 00 give 256.
            int width = ((header[16] & 0xff) << 24) | ((header[17] & 0xff) << 16) | ((header[18] & 0xff) << 8) | (header[19] & 0xff);
            int height = ((header[20] & 0xff) << 24) | ((header[21] & 0xff) << 16) | ((header[22] & 0xff) << 8) | (header[23] & 0xff);
            BitmapData result = null;
            try {
                // Allocates width*height*4 bytes; running out of memory makes the load yield null
                // instead of throwing.
                result = IntBitmap.create(width, height);
            } catch (OutOfMemoryError e) {
                Log2.error("PNG load error, path=" + path + ", e...\n" + e.getMessage());
                return null;
            }
            if (Log2.debug) {
            }
            result.load(assets, path);
            return result;
        }
    }

}
