/*
 * Background loader that estimates a horizon level from the preview mask and writes it to the
 * landscape manifest, scaled to full-size pixels by sampleSize. setPhotoData must be called before
 * loading starts. loadInBackground runs the mask scan first. If the scan finds nothing and the
 * manifest has no level yet, half the bitmap height is used instead.
 */
package yo.lib.skyeraser.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.v4.content.AsyncTaskLoader;

import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.util.Logger2;

public class HorizonLevelFromMaskLoader extends AsyncTaskLoader {

    public HorizonLevelFromMaskLoader(Context context) {
        super(context);
    }

    private PhotoData photoData;

    @Override
    protected void onStartLoading() {
        // Loads again on every start; no earlier result is reused.
        forceLoad();
    }

    // must be run in the background
    @Override
    public Object loadInBackground() {

        boolean horizonSet = detectHorizonLevel();

        Logger2.logVerbose("HorizonLevelFromMaskLoader", "loadInBackground: detected=%b", horizonSet);

        if (!horizonSet) {

            // An existing level is kept. Integer division comes first: a 999-pixel-high bitmap
            // with sampleSize 2 gives 499 * 2 = 998.
            if (!photoData.landscapeInfo.getManifest().isHorizonLevelSet()) {
                photoData.landscapeInfo.getManifest().setHorizonLevel(photoData.fullBitmap.getHeight() / 2 * photoData.sampleSize);
            }
        }

        return null;
    }

    // must be run in the background
    private boolean detectHorizonLevel() {

        // Without a mask there is nothing to scan, and the caller falls back to the default level.
        if (photoData.previewBitmap == null) {
            return false;
        }

        Logger2.logVerbose("HorizonLevelFromMaskLoader", "detectHorizonLevel:");

        // scan the preview mask line by line for the first non-transparent pixel,
        // each line is only scanned up to the position found on the previous line

        int rotation = photoData.landscapeInfo.getManifest().getRotation();

        Bitmap previewBitmap = photoData.previewBitmap;
        int maskWidth = previewBitmap.getWidth();
        int maskHeight = previewBitmap.getHeight();
        // Pixel (x, y) sits at index x + y * maskWidth. Any nonzero value counts as masked, even
        // one with zero alpha.
        int[] pixels = new int[maskWidth * maskHeight];
        previewBitmap.getPixels(pixels, 0, maskWidth, 0, 0, maskWidth, maskHeight);

        // Starts at (0, 0); the loops treat a zero coordinate as no hit yet.
        Point horizonPoint = new Point();
        boolean horizonDetected = false;

        // For 0 and 180 degrees every tenth column is sampled; for 90 and 270 every tenth row is
        // sampled with xStep 1. A mask under 10 pixels in the sampled dimension uses a step of 1,
        // so every line is scanned.
        int xStep = Math.max(1, maskWidth / 10);
        int yStep;
        if (rotation / 90 % 2 != 0) {
            yStep = Math.max(1, maskHeight / 10);
            xStep = 1;
        } else {
            // yStep is read only by the 90 and 270 branches, so this zero is never used as a loop
            // step.
            yStep = 0;
        }

        int iterationCount = 0;

        // Each sampled row is scanned from the right edge down to xLimit, and a hit becomes the
        // new xLimit, so a later row only counts if its masked pixel lies further right. The
        // result is the rightmost masked pixel over the sampled rows; column 0 is never checked.
        if (rotation == 90) {

            int xLimit = 0;
            for (int y = 0; y < maskHeight; y += yStep) {

                // scan x from the right side towards the limit
                int x = maskWidth - 1;
                while (x > xLimit) {
                    iterationCount++;
                    int color = pixels[x + y * maskWidth];
                    if (color != 0) {
                        horizonPoint.y = y;
                        horizonPoint.x = x;
                        horizonDetected = true;
                        break;
                    }
                    if (horizonPoint.x != 0 && horizonPoint.x == x) {
                        x = xLimit;
                        break;
                    }
                    x--;
                }
                xLimit = x;
            }
        } else if (rotation == 180) {

            // Same scheme per sampled column, starting from the top: the result is the topmost
            // masked pixel.
            int yLimit = maskHeight;
            for (int x = 0; x < maskWidth; x += xStep) {

                // scan y from the top towards the limit
                int y = 0;
                while (y < yLimit) {
                    iterationCount++;
                    int color = pixels[x + y * maskWidth];
                    if (color != 0) {
                        horizonPoint.y = y;
                        horizonPoint.x = x;
                        horizonDetected = true;
                        break;
                    }
                    if (horizonPoint.y != 0 && horizonPoint.y == y) {
                        y = yLimit;
                        break;
                    }
                    y++;
                }
                yLimit = y;
            }
        } else if (rotation == 270) {

            // Scanning starts from the left edge: the result is the leftmost masked pixel over the
            // sampled rows.
            int xLimit = maskWidth;
            for (int y = 0; y < maskHeight; y += yStep) {

                // scan x from the left side towards the limit
                int x = 0;
                while (x < xLimit) {
                    iterationCount++;
                    int color = pixels[x + y * maskWidth];
                    if (color != 0) {
                        horizonPoint.y = y;
                        horizonPoint.x = x;
                        horizonDetected = true;
                        break;
                    }
                    if (horizonPoint.x != 0 && horizonPoint.x == x) {
                        x = xLimit;
                        break;
                    }
                    x++;
                }
                xLimit = x;
            }
        } else {

            // Rotation 0 and any unlisted angle scan each sampled column upward from the bottom.
            // The result is the lowest masked pixel, and row 0 is never checked.
            int yLimit = 0;
            for (int x = 0; x < maskWidth; x += xStep) {

                // scan y from the bottom towards the limit
                int y = maskHeight - 1;
                while (y > yLimit) {
                    iterationCount++;
                    int color = pixels[x + y * maskWidth];
                    if (color != 0) {
                        horizonPoint.y = y;
                        horizonPoint.x = x;
                        horizonDetected = true;
                        break;
                    }
                    if (horizonPoint.y != 0 && horizonPoint.y == y) {
                        y = yLimit;
                        break;
                    }
                    y--;
                }
                yLimit = y;
            }
        }

        Logger2.logVerbose("HorizonLevelFromMaskLoader", "detectHorizonLevel: horizonDetected=%b, iterations=%d instead of %d", horizonDetected, iterationCount, maskWidth * maskHeight);

        if (!horizonDetected) {
            return false;
        }

        // Rotation 0 keeps this y-based level; the three rotated cases overwrite it below.
        photoData.landscapeInfo.getManifest().setHorizonLevel(horizonPoint.y * photoData.sampleSize);


        if (rotation == 90) {
            // For example, x 299 in a 300-wide mask gives min(300, 299) = 299, times sampleSize.
            photoData.landscapeInfo.getManifest().setHorizonLevel(Math.min(horizonPoint.x + 1, maskWidth - 1) * photoData.sampleSize);
        } else if (rotation == 180) {
            // Counted from the bottom edge: height 400 and y 100 give 400 - 99 = 301, times
            // sampleSize.
            photoData.landscapeInfo.getManifest().setHorizonLevel((maskHeight - Math.max(0, horizonPoint.y - 1)) * photoData.sampleSize);
        } else if (rotation == 270) {
            // Counted from the right edge: width 300 and x 50 give 300 - 49 = 251, times
            // sampleSize.
            photoData.landscapeInfo.getManifest().setHorizonLevel((maskWidth - Math.max(0, horizonPoint.x - 1)) * photoData.sampleSize);
        }

        return true;
    }

    public void setPhotoData(PhotoData photoData) {
        this.photoData = photoData;
    }


}
