/*
 * Static helper that Request.run calls to turn a tile URL into image bytes.
 */
package yo.lib.radar.tile.utils;

import yo.lib.radar.utils.Constants;

public class NetworkUtils {

    private static final String LOG_TAG = Constants.LOG_TAG + "::NetworkUtils";
    private static final byte[] myBuffer = new byte[8192];

    public static byte[] getTileImage(String url) {
        return null;
    }

}
