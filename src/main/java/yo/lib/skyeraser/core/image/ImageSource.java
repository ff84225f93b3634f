/*
 * Abstracts where image bytes come from; callers open a stream whenever they need to read them.
 */
package yo.lib.skyeraser.core.image;

import java.io.IOException;
import java.io.InputStream;

public abstract class ImageSource {

    public abstract InputStream openStream() throws IOException;

}
