/*
 * Deletes, on a background thread, the local file of each landscape gallery item set through
 * setItems, along with its thumbnail in the directory NameGenerator returns for 3; items must be
 * set before the loader starts, and the result is always null.
 */
package yo.lib.system.gallery;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.List;

import yo.lib.skyeraser.core.NameGenerator;

public class DeleteLandscapesLoader extends AsyncTaskLoader<Object> {

    private List<LandscapeGalleryItem> myItems;

    public DeleteLandscapesLoader(Context context) {
        super(context);
    }

    /**
     * Forcing a load on every start repeats the deletion over the current items.
     */
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Object loadInBackground() {

        NameGenerator generator = new NameGenerator(this.getContext());

        String thumbsDirPath = generator.getDirPath(3);

        for(LandscapeGalleryItem item: myItems) {
            File file = new File(item.getLandscapeInfo().getLocalPath());
            file.delete();

            // The thumbnail name is the landscape file name plus ".thumb_new"; neither delete
            // result is checked.
            File thumbFile = new File(thumbsDirPath, file.getName() + ".thumb_new");
            thumbFile.delete();
        }

        return null;
    }

    public void setItems(List<LandscapeGalleryItem> value) {
        myItems = value;
    }

    public List<LandscapeGalleryItem> getItems() {
        return myItems;
    }

}
