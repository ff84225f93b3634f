package yo.host.model;

/**
 * Build settings that Host sets in its constructor: the store the build is made for and whether it
 * is a release build.
 */
public class StoreConfig {
    /**
     * HostModel's constructor reads this, so it must be set before HostModel is created.
     */
    public static HostModel.Store store = HostModel.Store.PLAY_STORE;
    public static boolean debugFlag = true;
}
