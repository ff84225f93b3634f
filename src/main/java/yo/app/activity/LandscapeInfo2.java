package yo.app.activity;

/**
 * A landscape that the app offers: its id, the app version code that brought it and its preview
 * picture.
 */
public class LandscapeInfo2 {
    public final String id;
    public final int versionCode;
    public final int imageId;

    /**
     * All fields are final, so a changed landscape needs a new object.
     */
    public LandscapeInfo2(String id, int versionCode, int imageId) {
        this.id = id;
        this.versionCode = versionCode;
        this.imageId = imageId;
    }
}
