/*
 * Image source backed by a URI. openStream delegates to InputStreamHelper and turns a missing URI
 * or a null stream into an IOException, so callers never receive null.
 */
package yo.lib.skyeraser.core.image;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

public class UriImageSource extends ImageSource {

    private final Context context;
    private Uri uri;

    public UriImageSource(@NonNull Context context, @NonNull Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public InputStream openStream() throws IOException {
        if (uri == null) {
            throw new IOException("No image has been loaded yet.");
        }

        InputStream is = InputStreamHelper.openInputStream2(context, uri);
        if (is == null) {
            throw new IOException("Problem opening input stream for " + uri.toString());
        }

        return is;
    }
}
