package yo.widget;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implements;

/**
 * Robolectric 4.18.1's own WallpaperManager shadow names android.app.wallpaper classes that the
 * SDK 35 jar lacks, so WallpaperManager can't load with it; this empty shadow lets the framework's
 * own WallpaperManager code run instead.
 */
@Implements(WallpaperManager.class)
public class WallpaperManagerShadow {
}
