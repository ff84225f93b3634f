/*
 * Holds a LandscapeInfo together with an isCacheItem flag; both are set once in the constructor
 * and only read afterwards.
 */
package yo.lib.system.gallery;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Landscape gallery item
 */
public class LandscapeGalleryItem {
    private boolean myIsCacheItem;
    private LandscapeInfo myLandscapeInfo;

    public LandscapeGalleryItem(LandscapeInfo landscapeInfo, boolean isCacheItem) {
        myLandscapeInfo = landscapeInfo;
        myIsCacheItem = isCacheItem;
    }

    public LandscapeInfo getLandscapeInfo() {
        return myLandscapeInfo;
    }

    public boolean isCacheItem() {
        return myIsCacheItem;
    }
}
