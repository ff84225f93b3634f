/*
 * Opens an input stream for a URI according to its scheme. It returns null rather than throwing
 * for an unsupported scheme or a denied content URI, so callers must check the result.
 */
package yo.lib.skyeraser.core.image;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import rs.lib.loader.OkHttpUtil;
import yo.lib.skyeraser.util.Logger2;

public class InputStreamHelper {

    public static InputStream openInputStream2(Context context, Uri uri) throws FileNotFoundException {
        InputStream is = null;

        // A URI without a scheme is treated as a plain file path.
        if (uri.getScheme() == null) {
            Logger2.logVerbose("InputStreamHelper", "getInputStream: uri scheme null!!!");
            is = new FileInputStream(uri.getPath());

        } else switch (uri.getScheme()) {
            case "http":
            case "https":
                is = OkHttpUtil.openStream(uri);
                break;
            case "content":
                // A SecurityException, such as for a content URI without read permission, is
                // logged and swallowed, leaving null.
                try {
                    is = context.getContentResolver().openInputStream(uri);
                } catch (SecurityException se) {
                    Logger2.logVerbose("InputStreamHelper", "getInputStream: error opening stream " + se);
                    se.printStackTrace();
                }
                break;

            case "file":
                is = new FileInputStream(uri.getPath());
                break;

            // This scheme carries a file path and is read from disk just like "file".
            case "yowindow":
                is = new FileInputStream(uri.getPath());
                break;

            default:
                Logger2.logVerbose("InputStreamHelper", "getInputStream: unsupported scheme %s", uri.getScheme());
                break;
        }

        return is;
    }
}
