/*
 * Single-method callback that hands a chosen LandscapeInfo to its implementer.
 */
package yo.lib.system.gallery;

import yo.lib.stage.landscape.LandscapeInfo;

public interface OnLandscapeSelectedListener {
    void onLandscapeSelected(LandscapeInfo selectedLandscape);
}
