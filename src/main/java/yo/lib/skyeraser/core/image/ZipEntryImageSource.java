/*
 * Image source that reads a single entry from an already opened ZipFile; the zip file has to stay
 * open for as long as streams from openStream are being read.
 */
package yo.lib.skyeraser.core.image;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipEntryImageSource extends ImageSource {
    private final ZipEntry entry;
    private final ZipFile zipFile;

    public ZipEntryImageSource(@NonNull ZipEntry entry, @NonNull ZipFile zipFile) {
        this.entry = entry;
        this.zipFile = zipFile;
    }

    @Override
    public InputStream openStream() throws IOException {
        return zipFile.getInputStream(entry);
    }
}
