/*
 * Classifies URIs, file names, MIME types and path strings as image, URL or local by suffix and
 * prefix tests on the text alone.
 */
package rs.lib.util;

import android.net.Uri;

public class UriUtil {

    public static boolean isImageUri(Uri uri) {
        boolean isImage = false;
        if (uri != null) {
            String tail = uri.getLastPathSegment();
            if (tail != null) {
                // Lower-casing lets ".PNG" match, while isImageFileName compares with case kept.
                tail = tail.toLowerCase();
                isImage = (tail.endsWith(".png") || tail.endsWith(".jpg"));
            }
        }
        return isImage;
    }

    public static boolean isImageFileName(String fileName) {
        return (fileName.endsWith(".png") || fileName.endsWith(".jpg"));
    }

    public static boolean isImageMimeType(String mimeType) {
        boolean isImage = mimeType != null && (mimeType.startsWith("image") && (mimeType.contains("jpeg") || mimeType.contains("png")) || mimeType.equals("image/*"));
        return isImage;
    }

    public static boolean isUrl(String url) {
        return url != null && url.indexOf("://") != -1;
    }

    public static boolean isLocalPath(String path) {
        return path.indexOf("file://") == 0 || path.indexOf("/") == 0;
    }
}
