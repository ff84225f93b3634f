/*
 * Backs a grid of landscape thumbnails in which each cell shows a rounded thumbnail, the manifest
 * name, a selector for the current landscape and a tint for multi-selection. Thumbnails are made
 * lazily. getView shows a placeholder, and the first time a landscape is seen it starts one
 * LandscapeThumbLoadTask keyed by the landscape's local path. When that task reports a file, the
 * path is recorded as loaded and the grid is refreshed, so the next getView loads the file through
 * Picasso. Selection lives in a SparseBooleanArray keyed by position, apart from the item list.
 * setPicasso must be called before any thumbnail is reported ready, and dispose makes later task
 * results be ignored.
 */
package yo.lib.system.gallery;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import yo.lib.R;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.core.NameGenerator;
import yo.lib.skyeraser.util.Logger2;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.ui.RoundedTransformation;

class LandscapeGalleryAdapter extends BaseAdapter {
    private static final String LOG_TAG = "LandscapeGalleryAdapter";
    private final int myColumnHeight;
    private final int myColumnWidth;
    private final int myMargin;
    private final Transformation myTransformation;
    private final int myRadius;
    private final ArrayList<String> myThumbList;
    private final NameGenerator myPhotoLandscapeHelper;
    private int myCurrentLandscapeIndex;
    private List<LandscapeGalleryItem> myItems;
    private SparseBooleanArray mySelectedItems = new SparseBooleanArray();
    private boolean myIsDisposed;
    private int myImageWidth;
    private int myImageHeight;
    private LayoutInflater myInflater;
    /**
     * Maps a landscape's local path to its thumbnail task; an entry blocks a second task for the
     * same path until resetItem removes it.
     */
    private Map<String, LandscapeThumbLoadTask> myTaskMap = new ConcurrentHashMap<>();
    /**
     * Absolute paths of thumbnail files reported ready; lazyImageLoad takes the Picasso branch
     * only for paths found here.
     */
    private List<String> myLoadedThumbs = new ArrayList<>();
    private Picasso myPicasso;

    public LandscapeGalleryAdapter(Context context, LandscapeGalleryItem[] items, int columnWidth, int imageWidth) {
        myPhotoLandscapeHelper = new NameGenerator(context);
        myInflater = LayoutInflater.from(context);
        myItems = new ArrayList<>(Arrays.asList(items));
        // Corner radius of 5 dp in pixels, used by the rounded transformation.
        myRadius = LayoutUtils.convertDipToPixels(context, 5);
        myMargin = context.getResources().getDimensionPixelSize(R.dimen.gallery_item_selection_stroke_width);
        myTransformation = new RoundedTransformation(myRadius, 0);
        myColumnWidth = columnWidth;
        // Cells keep a 1.41 width-to-height ratio, e.g. a 282 px column gives (int)(282 / 1.41) =
        // 200 px height.
        myColumnHeight = (int) (myColumnWidth / 1.41f);
        myImageWidth = imageWidth;
        myImageHeight = (int) (myImageWidth / 1.41f);
        myThumbList = new ArrayList<>(myItems.size());
        makeThumbDirs();
    }

    private void makeThumbDirs() {
        File dir = new File(myPhotoLandscapeHelper.getThumbnailDirectory());
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
    }

    public int getSelectedCount() {
        int selectedCount = 0;
        // Counts only positions inside the current item range, so flags left at positions past the
        // end are not counted.
        for (int j = 0; j < myItems.size(); j++) {
            boolean isSelected = mySelectedItems.get(j);
            if (isSelected) {
                selectedCount++;
            }
        }
        return selectedCount;
    }

    @Override
    public int getCount() {
        return myItems.size();
    }

    @Override
    public LandscapeGalleryItem getItem(int position) {
        return myItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            convertView = myInflater.inflate(R.layout.gallery_item, parent, false);
            // Only freshly inflated cells are sized; a recycled view already carries the column
            // size and the inset image params.
            convertView.setLayoutParams(new AbsListView.LayoutParams(myColumnWidth, myColumnHeight));

            imageView = (ImageView) convertView.findViewById(R.id.picture);
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            // The image is inset by the selection stroke width on each side, e.g. a 200 px high
            // column with a 4 px stroke gives a 192 px high image.
            params.width = myColumnWidth - (myMargin * 2);
            params.height = myColumnHeight - (myMargin * 2);
            imageView.setLayoutParams(params);
        } else {
            imageView = (ImageView) convertView.findViewById(R.id.picture);
        }


        TextView title = (TextView) convertView.findViewById(R.id.gallery_picture_text);
        LandscapeInfo info = getItem(position).getLandscapeInfo();

        View selector = convertView.findViewById(R.id.selector);
        // Selector and tint are both set on every call because a recycled convertView may still
        // show another position's state.
        boolean isCurrent = position == myCurrentLandscapeIndex;
        selector.setSelected(isCurrent);

        View tint = convertView.findViewById(R.id.tint);
        boolean isSelected = mySelectedItems.get(position, false);
        if (isSelected) {
            tint.setVisibility(View.VISIBLE);
        } else {
            tint.setVisibility(View.INVISIBLE);
        }

        // Passing the stored size leaves myImageWidth and myImageHeight unchanged, since
        // lazyImageLoad writes its arguments back into them.
        lazyImageLoad(imageView, info, myImageWidth, myImageHeight);
        title.setText(info.getManifest().getName());
        return convertView;
    }

    /**
     * Shows the placeholder, then either loads an already generated thumbnail through Picasso or
     * starts the generation task; the Picasso branch is reached only after a task callback has
     * added the file to myLoadedThumbs and refreshed the grid.
     */
    public void lazyImageLoad(final ImageView img, final LandscapeInfo info, final int imageWidth, final int imageHeight) {
        myImageWidth = imageWidth;
        myImageHeight = imageHeight;

        String uri = info.getLocalPath();
        File thumbFile = myPhotoLandscapeHelper.getThumbnailFile(info);
        Logger2.logVerbose(LOG_TAG, "lazyImageLoad: " + thumbFile.getAbsolutePath());
        final String thumbFileName = "file://" + thumbFile.getAbsolutePath();
        ViewGroup.LayoutParams params = img.getLayoutParams();
        img.setImageResource(R.drawable.landscape_thumb_placeholder);

        // Records each distinct thumbnail path once, in first-seen order, for getThumbs.
        if (myThumbList.indexOf(thumbFile.getAbsolutePath()) == -1) {
            myThumbList.add(thumbFile.getAbsolutePath());
        }
        boolean isLoaded = myLoadedThumbs.indexOf(thumbFile.getAbsolutePath()) != -1;
        if (isLoaded) {
            Logger2.logVerbose(LOG_TAG, "lazyImageLoad: loading from cache: %s", thumbFileName);
            // Resizes to the ImageView layout size set in getView and rounds the corners; both
            // placeholder and error show the placeholder drawable.
            myPicasso
                    .load(thumbFileName)
                    .placeholder(R.drawable.landscape_thumb_placeholder)
                    .error(R.drawable.landscape_thumb_placeholder)
                    .resize(params.width, params.height)
                    .transform(myTransformation)
                    .into(img);
        } else {
            Logger2.logVerbose(LOG_TAG, "lazyImageLoad: NOT loaded yet");
            // Tasks are keyed by the landscape's local path, which is also the task's first
            // parameter.
            LandscapeThumbLoadTask task = myTaskMap.get(uri);
            if (task == null) {
                Logger2.logVerbose(LOG_TAG, "lazyImageLoad: initiating task ...");
                task = new LandscapeThumbLoadTask();
                task.setLandscapeInfo(info);
                task.setThumbResultListener(new LandscapeThumbLoadTask.OnThumbResultListener() {
                    @Override
                    public void onThumbFileReady(File thumb) {
                        Logger2.logVerbose(LOG_TAG, "onThumbFileReady: %s", thumb);
                        // Runs on the UI thread through onPostExecute; after dispose, nothing is
                        // recorded and no refresh happens.
                        if (!myIsDisposed) {
                            if (thumb != null) {
                                myLoadedThumbs.add(thumb.getAbsolutePath());
                                // The refresh re-runs getView, which now finds the path in
                                // myLoadedThumbs and loads the file.
                                notifyDataSetChanged();
                            }
                        }
                    }
                });

                task.setThumbDir(myPhotoLandscapeHelper.getThumbnailDirectory());
                // Registered before execute so a getView during generation sees the task and does
                // not start another.
                myTaskMap.put(uri, task);
                // Parameters are path, width and height as strings; the task parses the last two
                // with Integer.parseInt.
                task.execute(new String[]{uri, String.valueOf(imageWidth), String.valueOf(imageHeight)});
            } else {
                Logger2.logVerbose(LOG_TAG, "lazyImageLoad: load task already exists. Skipping");
            }
        }
    }

    /**
     * Returns the selected items in position order, skipping flags at positions past the current
     * list.
     */
    public List<LandscapeGalleryItem> getSelectedItems() {
        List<LandscapeGalleryItem> selectedItems = new ArrayList<>();
        for (int j = 0; j < myItems.size(); j++) {
            boolean isSelected = mySelectedItems.get(j, false);
            if (isSelected) {
                LandscapeGalleryItem item = myItems.get(j);
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    public void setCurrentLandscapeIndex(int landscapeIndex) {
        // Takes effect on the next getView; no refresh is triggered here.
        myCurrentLandscapeIndex = landscapeIndex;
    }

    public void clearSelection() {
        mySelectedItems.clear();
        notifyDataSetChanged();
    }

    public boolean isSelected(int position) {
        return mySelectedItems.get(position, false);
    }

    public void setSelectedPosition(int position, boolean selected) {
        // No refresh here either, so the tint changes only when the grid is redrawn.
        mySelectedItems.put(position, selected);
    }

    public void setItems(LandscapeGalleryItem[] items) {
        // Replaces the list without touching the selection flags, which stay tied to positions.
        myItems = new ArrayList<>(Arrays.asList(items));
        notifyDataSetChanged();
    }

    public List<String> getThumbs() {
        return myThumbList;
    }

    public void setPicasso(Picasso picasso) {
        myPicasso = picasso;
    }

    public void dispose() {
        myIsDisposed = true;
    }

    /**
     * Forgets a landscape's loaded state and its task so the next getView starts a new task; no
     * file is deleted here, and the task returns at once if its output file already exists.
     */
    public void resetItem(LandscapeInfo landscapeInfo) {
        File thumbFile = myPhotoLandscapeHelper.getThumbnailFile(landscapeInfo);
        String uri = landscapeInfo.getLocalPath();
        String thumbFileName = thumbFile.getAbsolutePath();
        myLoadedThumbs.remove(thumbFileName);
        myTaskMap.remove(uri);
    }

    public void delete(List<LandscapeGalleryItem> items) {
        // Removes by equals, which LandscapeGalleryItem does not override, so only these exact
        // instances go; selection flags are not shifted.
        myItems.removeAll(items);
    }
}
