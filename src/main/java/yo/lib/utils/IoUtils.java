package yo.lib.utils;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {
    /**
     * Closes the stream, if any, and ignores what closing throws.
     */
    public static void closeSilently(Closeable closeable) {
        // A null argument is accepted and does nothing.
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do on a failed close
        }
    }
}
