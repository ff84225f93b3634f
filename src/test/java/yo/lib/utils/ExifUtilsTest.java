/*
 * Checks the mapping from EXIF orientation to rotation: 1, 3, 6 and 8 give 0, 180, 90 and 270
 * degrees, while 5 and 0 give 0.
 */
package yo.lib.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExifUtilsTest {

	@Test
	public void exifOrientationGivesClockwiseRotationAndNoneForMirroredOrUnknown() {
		assertEquals(0, ExifUtils.getRotationFromExifOrientation(1));
		assertEquals(180, ExifUtils.getRotationFromExifOrientation(3));
		assertEquals(90, ExifUtils.getRotationFromExifOrientation(6));
		assertEquals(270, ExifUtils.getRotationFromExifOrientation(8));
		// mirrored orientations (2, 4, 5, 7) and a missing tag (0) are not rotated
		assertEquals(0, ExifUtils.getRotationFromExifOrientation(5));
		assertEquals(0, ExifUtils.getRotationFromExifOrientation(0));
	}
}
