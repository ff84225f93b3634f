/*
 * Holds static tile sizes and a dp-to-pixel helper. TILE_SIZE and TILE_DPI start at a raw 256 and
 * become pixel values only after updateTileSize runs with a Context.
 */
package yo.lib.radar.utils;

import android.content.Context;
import android.util.TypedValue;

/**
 * Provides constants.
 */
public class Constants {
    // Logging
    public static String LOG_TAG = "YoRadar";

    // Tile sizes
    public static int BETTER_TILE_SIZE = 512;
    public static int DEFAULT_TILE_SIZE = 256;

    // Dimensions
    public static int TILE_DPI = DEFAULT_TILE_SIZE;
    public static int TILE_SIZE = DEFAULT_TILE_SIZE;

    /**
     * Computed once at class load from the initial 256, giving 64, and updateTileSize does not
     * recompute it.
     */
    public static int TILE_BUTTON_OFFSET = TILE_SIZE / 4;

    public static final int BYTES_PER_PIXEL = 4;
    public static final long MEGABYTE_IN_BYTES = 1024 * 1024;

    public static void updateTileSize(Context context) {
        TILE_DPI = TILE_SIZE = convertDipToPixels(context, DEFAULT_TILE_SIZE);
    }

    public static int convertDipToPixels(Context context, int size) {
        // The float result is truncated by the cast: 256 dp at density 1.5 gives 384.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, size, context.getResources().getDisplayMetrics());
    }
}
