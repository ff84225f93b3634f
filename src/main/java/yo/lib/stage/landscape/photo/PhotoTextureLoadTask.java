/*
 * Loads a landscape photo and its optional mask from a zip archive or a plain directory, and turns
 * them into pixel data for a texture. doStart runs loadBitmaps on a new thread, which picks a
 * sample size, decodes and rotates photo.jpg, cuts it with mask.png, and can blur the cut edges.
 * On OutOfMemoryError the decode is retried with double the sample size. The result is posted back
 * through myThreadController, and doFinish then uploads myPixelBuffer into the texture or disposes
 * it.
 */
package yo.lib.stage.landscape.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.RsError;
import rs.lib.Log2;
import rs.lib.Constants2;
import rs.lib.AppContext;
import rs.lib.bitmap.BitmapUtil;
import rs.lib.bitmap.IntBitmap;
import rs.lib.gl.TextureUtil;
import rs.lib.render.BaseTexture;
import rs.lib.render.TextureWrapper;
import rs.lib.util.CoreUtil;
import rs.lib.util.DeviceUtil;
import rs.lib.util.DisplayUtil;
import rs.lib.task.TaskEvent;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

class PhotoTextureLoadTask extends TextureWrapper {
	/**
	 * Largest sample size tried; with a start of 1 the tries are 1, 2, 4, 8 and 16, and the next
	 * doubling fails the load.
	 */
	public static final int MAX_SAMPLE_SIZE = 16;
	/**
	 * Factor by which the cut photo is shrunk and then enlarged again to soften its outline.
	 */
	private static final int BLUR_FACTOR = 2;
	private LandscapeInfo myLandscapeInfo;
    /**
     * Set only when the local path is a file; otherwise myLandscapeDir is used and this stays
     * null.
     */
    private ZipFile myZipFile;
    private File myLandscapeDir;
    /**
     * Picture.
     */
    private Bitmap myPictureBitmap;
    private Bitmap myMaskBitmap;
    /**
     * Filled on the worker thread, read in doFinish on the controller thread, and cleared once the
     * texture takes it or it is disposed.
     */
    private IntBitmap myPixelBuffer;
	/**
	 * When true, the top row of pixels is zeroed after decoding, which makes it fully transparent.
	 */
	private boolean myCleanAlphaForFirstPixelRow = false;
	/**
	 * Doubles after each OutOfMemoryError and is also stored as the texture's levels.
	 */
	private int mySampleSize;

	public PhotoTextureLoadTask(BaseTexture t, LandscapeInfo info) {
		super(t);
		myLandscapeInfo = info;
	}
	
	@Override
	protected void doStart() {
        // The zip is closed in finally however loadBitmaps ends, since the pixel buffer no longer
        // needs it.
        new Thread(new Runnable() {
            @Override
            public void run() {
            	try {
            		loadBitmaps();
            	} finally {
            		IoUtils.closeSilently(myZipFile);
            	}
            }
        }).start();
	}	
	
	@Override
	protected void doFinish(TaskEvent event) {
		super.doFinish(event);
		// A cancelled or failed load may still have built a buffer, so it is disposed here rather
		// than uploaded.
		if (isCancelled() || myError != null) {
			if (myPixelBuffer != null) {
				myPixelBuffer.dispose();
				myPixelBuffer = null;
			}		
			return;
		}
		// create texture
		myBaseTexture.reload(myPixelBuffer);
		// The field is cleared after the reload so a later call cannot dispose the buffer the
		// texture now uses.
		myPixelBuffer = null;
		myBaseTexture.levels = mySampleSize;
	}
	
	@WorkerThread
	private void loadBitmaps() {
		InputStream stream = null;
		String landscapeLocalPath = myLandscapeInfo.getLocalPath();
		File file = new File(landscapeLocalPath);
		try {
			// A regular file is read as a zip archive; any other path is read as a directory of
			// loose files.
			if (file.isFile()) {
				if (!file.exists()) {
                    onBitmapsThreadError(new RsError("error", "file NOT found " + landscapeLocalPath));
                    return;
                }
                myZipFile = new ZipFile(file.getAbsolutePath());
			}
			else {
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
		try {
            stream = openInputStream("photo.jpg");
            if (stream == null) {
                onBitmapsThreadError(new RsError("error", "Can't open photo.jpg"));
				return;
			}
			
			// calculate scale factor
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the image bounds are read here, so the photo is not decoded into memory yet.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(stream, null, options);
			int screenWidth = Constants2.getDisplayWidth();
			int screenHeight = Constants2.getDisplayHeight();
			int imageWidth = options.outWidth;
			int imageHeight = options.outHeight;
			// The width ratio is floored before the power-of-two step: a 4000 pixel wide photo on
			// a 1920 by 1080 screen gives 2.08, which floors to 2.
			mySampleSize = CoreUtil.previousPowerOfTwo((int) Math.floor(((float) imageWidth) / Math.max(screenWidth, screenHeight)));
			IoUtils.closeSilently(stream);
		}
		catch (IOException e) {
			IoUtils.closeSilently(stream);
            onBitmapsThreadError(new RsError(e));
            return;
		}
		// Each pass decodes at the current sample size; only an OutOfMemoryError falls through to
		// the doubling, while an IOException or success leaves the loop.
		while (true) {
			if (mySampleSize <= MAX_SAMPLE_SIZE) {
                try {
                    myPictureBitmap = readPhoto();

                    // read mask
                    myMaskBitmap = readMask(myPictureBitmap, 0);

                    if (myPictureBitmap == null) throw new RuntimeException("myPictureBitmap is null");

                    // apply mask
                    Bitmap landscapeBitmap = renderLandscapeBitmap();

                    if (landscapeBitmap == null) {
                        throw new RuntimeException("landscapeBitmap is null, landscape.url=" + myLandscapeInfo.getUrl());
                    }

                    myPixelBuffer = TextureUtil.createPixelBuffer(landscapeBitmap);
                    landscapeBitmap.recycle();

                    Log2.log("PhotoTextureLoadTask, new PixelBuffer"
                                + ", Display: " + Constants2.getDisplayWidth() + " : " + Constants2.getDisplayHeight()
                                + ", Image: "
                                + landscapeBitmap.getWidth() + " : " + landscapeBitmap.getHeight()
                                + ", mySampleSize=" + mySampleSize
                );

                    break;
                } catch (IOException e) {
                    onBitmapsThreadError(new RsError(e));
                    return;
				}
				catch (OutOfMemoryError e) {
					// retry with a larger sample size
				}
				finally {
					// Runs on success as well, freeing the source bitmaps left over after the
					// pixel buffer is built.
					recycleBitmaps();
				}
				mySampleSize *= 2;
			}
			else {
                onBitmapsThreadError(new RsError("error", "Can't load landscape"));
                return;
            }
		}
		
		// The buffer's backing array is changed in place, so this happens before success is
		// posted.
		if (myCleanAlphaForFirstPixelRow) {
			int c = myPixelBuffer.getWidth();
			IntBuffer intBuffer = (IntBuffer) myPixelBuffer.getBuffer();
			int[] pixels = intBuffer.array();
			for (int i = 0; i < c; i++) {
				pixels[i] = 0;
			}
		}
		
		onBitmapsThreadSuccess();
	}
	
	/**
	 * Both callbacks run on the controller thread and decrement Log2.threadCount, which pairs with
	 * the worker thread ending.
	 */
	private void onBitmapsThreadError(final RsError error) {
        myThreadController.invokeLater(new Runnable() {
            @Override
            public void run() {
                Log2.threadCount--;
                errorFinish(error);
            }
        });
    }

    private void onBitmapsThreadSuccess() {
        // Success is not posted once the controller is disposed, so finish never runs in that
        // case.
        if (myThreadController.isDisposed()) return;
        myThreadController.invokeLater(new Runnable() {
            @Override
            public void run() {
                Log2.threadCount--;
                finish();
            }
        });
    }

    private void recycleBitmaps() {
		if (myPictureBitmap != null) {
            myPictureBitmap.recycle();
            myPictureBitmap = null;
        }

        if (myMaskBitmap != null) {
            myMaskBitmap.recycle();
            myMaskBitmap = null;
        }
	}
		
	@Nullable
    private InputStream openInputStream(String relPath) throws IOException {
		InputStream stream = null;
		if (myZipFile != null) {
            ZipEntry entry = myZipFile.getEntry(relPath);
            if (entry != null) {
				stream = myZipFile.getInputStream(entry);
			}
        }
        else {
            File file = new File(myLandscapeDir, relPath);
            if (file.exists()) {
				stream = new FileInputStream(file);
			}
        }
        return stream;
    }
	
	/**
	 * Cuts the picture with the mask and returns the result; without a mask the picture itself is
	 * returned. When a mask is applied, myPictureBitmap is cleared so recycleBitmaps does not
	 * recycle the returned bitmap.
	 */
	private Bitmap renderLandscapeBitmap() {
		final Bitmap bitmap = myPictureBitmap;
        String landscapeLocalPath = myLandscapeInfo.getLocalPath();
        if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            throw new RuntimeException("Unexpected bitmap dimensions, width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight()
                    + ", landscapeLocalPath=" + landscapeLocalPath
            );
        }
		boolean hasMask = myMaskBitmap != null;
		if (hasMask) {
			bitmap.setHasAlpha(true);
			Canvas canvas = new Canvas();
			canvas.setBitmap(bitmap);
			Paint portDuffPaint = new Paint();
			// DST_OUT clears the picture's alpha wherever the mask is opaque, so masked areas
			// become transparent.
			portDuffPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			canvas.drawBitmap(myMaskBitmap, 0, 0, portDuffPaint);
			myMaskBitmap.recycle();
			myMaskBitmap = null;

            Bitmap bitmap2 = bitmap;
			// optional edge blur
			if (myLandscapeInfo.getManifest().isOutlineBlurRequired()) {
                Bitmap bitmap1 = null;
                try {
                    int w = bitmap.getWidth() / BLUR_FACTOR;
                    int h = bitmap.getHeight() / BLUR_FACTOR;
                    bitmap1 = Bitmap.createScaledBitmap(bitmap, w, h, true);
                    if (bitmap1 == null) throw new OutOfMemoryError("blur1 is null");

                    bitmap2 = Bitmap.createScaledBitmap(bitmap1, bitmap.getWidth(), bitmap.getHeight(), true);
                    bitmap1.recycle();
                    bitmap1 = null;
                } catch (OutOfMemoryError e) {
                    if (bitmap1 != null) bitmap1.recycle();
                    throw e;
                }

                Canvas canvas2 = new Canvas();
                Paint portDuffPaint2 = new Paint();
                canvas2.setBitmap(bitmap2);
                // SRC_ATOP draws the sharp picture only where the blurred copy has alpha, so the
                // inside stays sharp and the edges keep the blurred alpha.
                portDuffPaint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                canvas2.drawBitmap(bitmap, 0, 0, portDuffPaint2);
                bitmap.recycle();
            }

            myPictureBitmap = null;
            return bitmap2;
		}
        return bitmap;
	}
	
	/**
	 * Rewinds the stream to its mark; if reset throws, the stream is closed and reopened from the
	 * start. Callers must use the returned stream, which can be a new object or null.
	 */
	private InputStream resetStream(InputStream stream, String relPath) throws IOException {
		try {
			stream.reset();
		}
		catch (IOException e) {
			IoUtils.closeSilently(stream);
			// reopen stream
			stream = openInputStream(relPath);
		}
        return stream;
	}
	
	/**
	 * Decodes photo.jpg at mySampleSize as a mutable bitmap and applies its EXIF rotation. The
	 * stream is read twice, once for EXIF and once for pixels, so it is wrapped for mark support
	 * and rewound in between.
	 */
	private Bitmap readPhoto() throws IOException {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = mySampleSize;
		options.inMutable = true;
		InputStream stream = null;
		try {
			try {
				stream = openInputStream("photo.jpg");
				if (stream == null) {
                    throw new IOException("Error opening stream for photo.jpg");
                }
				
				// work around for mark/reset operations 
				int rotation;
				if (!stream.markSupported()) {
                    stream = new BufferedInputStream(stream);
                }

                rotation = ExifUtils.getRotation(stream);

                stream = resetStream(stream, "photo.jpg");

                bitmap = BitmapFactory.decodeStream(stream, null, options);
                if (bitmap == null) {
                    throw new IOException("Can't load photo");
                }

                // rotate
                Bitmap bitmap2 = BitmapUtil.rotateBitmap2(bitmap, rotation);
                return bitmap2;
			}
			catch (OutOfMemoryError e) {
				if (bitmap != null) {
					bitmap.recycle();
				}
				throw e;
			}
		}
		catch(IOException e) {
			throw e;
		}
		finally {
			IoUtils.closeSilently(stream);
		}
	}
	
	/**
	 * Decodes mask.png at a size close to the picture. A mask at least as large in both sides is
	 * subsampled by a power of two, and a smaller one is decoded whole and enlarged by the width
	 * ratio.
	 */
	public Bitmap readMask(Bitmap pictureBitmap, int rotation) throws IOException {
        try {
            Bitmap bitmap = null;
            InputStream stream = null;
            try {
                stream = openInputStream("mask.png");
                if (stream == null) {
                    throw new IOException("Error opening stream for mask.png");
                }
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                if (!stream.markSupported()) stream = new BufferedInputStream(stream);
                // The read limit covers the bytes available, so the bounds decode can usually be
                // undone by reset without reopening.
                stream.mark(stream.available());
                BitmapFactory.decodeStream(stream, null, opt);
                int mw = opt.outWidth;
                int mh = opt.outHeight;
                stream = resetStream(stream, "mask.png");
                opt = new BitmapFactory.Options();
                boolean scalePattern = false;
                if (mh >= pictureBitmap.getHeight() && mw >= pictureBitmap.getWidth()) {
                    // For a 6000 pixel wide mask and a 2000 pixel picture the ratio is 3, which
                    // toNearestPower2 rounds down to 2, giving a 3000 pixel wide mask.
                    float scale = (float) mw / pictureBitmap.getWidth();
                    int powerOf2 = Math.round(scale);
                    opt.inSampleSize = toNearestPower2(powerOf2, false);
                }
                else {
                    opt.inSampleSize = 1;
                    scalePattern = true;
                }

                stream = resetStream(stream, "mask.png");
                bitmap = BitmapFactory.decodeStream(stream, null, opt);
                float scale = 1;
                if (bitmap == null) {
                    throw new RuntimeException("BitmapFactory.decodeStream() produced null, inputStream=" + stream + ", opt=" + opt);
                }

                if (scalePattern) {
                    scale = (float) pictureBitmap.getWidth() / mw;
                }

                // A new bitmap is made only for a rotation or an enlargement; masks that were
                // subsampled keep scale 1 and are returned as decoded.
                if (rotation != 0 || scale > 1) {
                    try {
                        Matrix m = new Matrix();
                        m.setRotate(rotation);
                        m.setScale(scale, scale);
                        Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
                        bitmap.recycle();
                        bitmap = bitmap2;
                    } catch (NullPointerException e) {
                        double availableMemory = DeviceUtil.getUsedHeapMemory();
                        int[] displaySize = DisplayUtil.getScreenSize(AppContext.getInstance().getContext());
                        Log2.error(
                                "NPE in readMask 2",
                                "available memory: " + availableMemory + ";" +
                                        "display: w=" + displaySize[0] + "h=" + displaySize[1] + ";" +
                                        String.format("mySampleSize: %d", mySampleSize) + ";" +
                                        String.format("photo: w=%d, h=%d", pictureBitmap.getWidth(), pictureBitmap.getHeight()) + ";" +
                                        String.format("mask: w=%d, h=%d", bitmap.getWidth(), bitmap.getHeight()) + ";" +
                                        String.format("orientation: %d", rotation) + ";"
                        );
                        throw new OutOfMemoryError("NPE in read mask");
                    }
                }

                return bitmap;
            } catch (OutOfMemoryError e) {
                if (bitmap != null) bitmap.recycle();
                throw e;
            } finally {
                IoUtils.closeSilently(stream);
            }
        }
        catch (OutOfMemoryError e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Returns the power of two at or below i, or at or above it when roundUp is true; for example
     * 3 gives 2 or 4, 1 gives 1, and zero or negative input gives 1.
     */
    public static int toNearestPower2(int i, boolean roundUp) {
        if (i <= 0) return 1;

        double power = Math.log(i) / Math.log(2);
        if (roundUp) {
            power = Math.ceil(power);
        }
        else {
            power = Math.floor(power);
        }
        int n = (int) Math.pow(2, power);

        return n;
    }
	
	/**
	 * Must be called before the task starts, since loadBitmaps reads the flag on the worker
	 * thread.
	 */
	public void setCleanAlphaForFirstPixelRow(boolean value) {
		myCleanAlphaForFirstPixelRow = value;
	}
	
	/**
	 * Factory that makes a new load task for one texture and landscape, and passes on the public
	 * first-row flag.
	 */
	public static class Builder extends TextureWrapper.Factory {
		private final BaseTexture myTexture;
		private final LandscapeInfo myLandscapeInfo;
		public boolean cleanAlphaForFirstPixelRow = false;

		public Builder(BaseTexture t, LandscapeInfo info) {
			myTexture = t;
			myLandscapeInfo = info;
		}
		
		@Override
		public TextureWrapper create() {
			PhotoTextureLoadTask task = new PhotoTextureLoadTask(myTexture, myLandscapeInfo);
			task.setCleanAlphaForFirstPixelRow(cleanAlphaForFirstPixelRow);
			return task;
		}
	}

}
