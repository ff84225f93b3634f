/*
 * Chooses how to load a landscape from its id: URLs and absolute paths become archive loads from a
 * URI, and anything else becomes a class-based load.
 */
package yo.lib.stage.landscape;

import android.net.Uri;

import rs.lib.util.UriUtil;

import yo.lib.stage.YoStage;

public class LandscapeLoadTaskFactory {

    public static LandscapeLoadTask build(YoStage stage, String landscapeId) {
        boolean isPath = landscapeId.startsWith("/");
        Uri uri;
        if (UriUtil.isUrl(landscapeId)) {
            uri = Uri.parse(landscapeId);
        }
        else if (isPath) {
            uri = Uri.parse("file://" + landscapeId);
        }
        else
        {
            uri = null;
        }

        // no url or path means a class based landscape
        return uri != null ? new LandscapeArchiveLoadTask(stage, uri) : new LandscapeClassLoadTask(stage, landscapeId);
    }
}
