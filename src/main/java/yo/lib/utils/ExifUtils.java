/*
 * Turns an image's EXIF orientation tag into a clockwise rotation in degrees, either from a raw
 * tag value or by reading the tag from a stream.
 */
package yo.lib.utils;

import android.support.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class ExifUtils {
    /**
     * Only 3, 6 and 8 rotate; for example 6 gives 90. Mirrored and unknown values give 0.
     */
    public static int getRotationFromExifOrientation(int orientation) {
        int rotation;
        switch (orientation) {
            case 3:
                rotation = 180;
                break;
            case 6:
                rotation = 90;
                break;
            case 8:
                rotation = 270;
                break;
            default:
                rotation = 0;
                break;
        }
        return rotation;
    }

    public static int getRotation(InputStream is) throws IOException {
        // A missing tag reads as 0 and so maps to 0 degrees.
        return getRotationFromExifOrientation(new ExifInterface(is).getAttributeInt("Orientation", 0));
    }
}
