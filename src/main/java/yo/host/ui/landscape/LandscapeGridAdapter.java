/*
 * Shows landscape entries in a grid, sizing each cell from a width and a fixed aspect ratio and
 * loading its thumbnail into the cell through Picasso. Built-in entries take their thumbnail from
 * app assets, and other entries from a thumbnail cache folder or a remote address. `setItemWidth`
 * must be called before the first `getView`, because cell sizes and the rounded-corner
 * transformation are only set there. Each URL gets a completion callback, and finished URLs are
 * counted in `loadingUrls`; the second distinct finish fires `loader`.
 */
package yo.host.ui.landscape;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rs.lib.event.Event;
import rs.lib.event.Signal;

import yo.app.R;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.core.NameGenerator;
import yo.lib.ui.RoundedTransformation;

public class LandscapeGridAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	/**
	 * Zero until `setItemWidth` runs; `itemHeight` is always derived from it.
	 */
	private int itemWidth;
	private int itemHeight;

	private final float aspectRatio;
	/**
	 * Starts at 0, so the first cell shows as selected until `setSelectedPosition` is called.
	 */
	private int selectedPosition;
	private final int noneValue;
	private final NameGenerator cacheStore;
	/**
	 * Null until `setItemWidth` builds it.
	 */
	private RoundedTransformation transformation;
	private final int cornerRadius;
	private final int selectionStrokeWidth;
	private List<LandscapeOrganizerActivity.LandscapeItem> items;

	/**
	 * Dispatched with a null event from `onThumbLoadFinished`.
	 */
	public Signal loader = new Signal();

	/**
	 * URLs whose thumbnail load has completed (success or error); nothing here ever removes an
	 * entry.
	 */
	private Set<String> loadingUrls = new HashSet<String>();
	/**
	 * One Picasso callback per thumbnail URL, reused across rebinds of the same URL.
	 */
	private Map<String, ImageLoadCallback> callbacks = new HashMap<String, ImageLoadCallback>();

	private int maxConcurrentLoads = 2;

	public LandscapeGridAdapter(Context context, List<LandscapeOrganizerActivity.LandscapeItem> items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.aspectRatio = 1.41f;
		this.cacheStore = new NameGenerator(context);
		this.noneValue = -1;
		this.cornerRadius = LayoutUtils.convertDipToPixels(context, 5);
		this.selectionStrokeWidth = context.getResources().getDimensionPixelSize(R.dimen.gallery_item_selection_stroke_width);
	}

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LandscapeOrganizerActivity.LandscapeItem item = (LandscapeOrganizerActivity.LandscapeItem)getItem(position);
		// The picture is inset by the selection stroke on every side: a 300x212 cell with a 4 px
		// stroke gives a 292x204 picture.
		int pictureWidth = itemWidth - selectionStrokeWidth * 2;
		int pictureHeight = itemHeight - selectionStrokeWidth * 2;

		ImageView pictureView;
		// Sizes are applied only to newly inflated views; recycled views keep the sizes they were
		// created with.
		if (convertView == null) {
            convertView = inflater.inflate(R.layout.landscape_organizer_grid_item, parent, false);
			convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
			pictureView = (ImageView)convertView.findViewById(R.id.picture);
			ViewGroup.LayoutParams params = pictureView.getLayoutParams();
			params.width = pictureWidth;
			params.height = pictureHeight;
			pictureView.setLayoutParams(params);
        }
        else {
			pictureView = (ImageView)convertView.findViewById(R.id.picture);
        }
		convertView.findViewById(R.id.selector).setActivated(position == selectedPosition);

		String url = item.id;
		if (item.isBuiltIn()) {
			// Takes the text after the last dot of the id; for an id ending ".sky" this gives
			// "sky" and the asset thumbnail landscape_thumb_sky.jpg.
			String format = url.substring(url.lastIndexOf(".") + 1, url.length());
			String fileUrl = "file:///android_asset/landscape/thumb/landscape_thumb_" + format + ".jpg";
			loadThumbnail(parent.getContext(), fileUrl, pictureView);
		} else {
			String thumbDir = cacheStore.getDirPath(3);
			Uri uri = Uri.parse(url);

            String id = uri.getLastPathSegment();

			// Local thumbnails are named after the last path segment of the id, with the
			// ".thumb_new" extension, inside cache folder 3.
			String path = thumbDir + File.separator + id + ".thumb_new";
			String url2 = "file://" + new File(path).getAbsolutePath();

            // Remote ids bypass the local file and load a "/thumb.jpg" under the id itself.
            if (url.startsWith("http") || url.startsWith("https"))
            {
                url2 = url + "/thumb.jpg";
            }

			loadThumbnail(parent.getContext(), url2, pictureView);
		}

		TextView textView = (TextView)convertView.findViewById(R.id.text);
        textView.setText(item.name);

        return convertView;
    }

    private void loadThumbnail(Context context, String url, ImageView view) {
        // New callback for urls never requested before or whose previous load has finished
        if (!callbacks.containsKey(url) || loadingUrls.contains(url)) {
            ImageLoadCallback callback = new ImageLoadCallback(url);
			callbacks.put(url, callback);
        }
		Picasso picasso = Picasso.with(context);
		picasso.load(url)
				.placeholder(R.drawable.landscape_thumb_placeholder)
				.fit()
				.transform(transformation)
				.into(view, callbacks.get(url));
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

	public void setItemWidth(int itemWidth) {
		this.itemWidth = itemWidth;
		// Height is the width divided by 1.41, truncated: 300 gives 212.
		this.itemHeight = (int)(this.itemWidth / this.aspectRatio);
		this.transformation = new RoundedTransformation(cornerRadius, 0);
	}

    private class ImageLoadCallback implements Callback {
        private final String url;

        public ImageLoadCallback(String url) {
            this.url = url;
        }

        @Override
        public void onSuccess() {
            onThumbLoadFinished(url);
        }

        @Override
        public void onError() {
            onThumbLoadFinished(url);
        }
    }

    /**
     * Counts distinct finished URLs up to `maxConcurrentLoads`: the first finish is added with no
     * dispatch, the second is added and fires `loader`, and after that the set is full, so later
     * finishes return early.
     */
    private void onThumbLoadFinished(String url) {
        // A URL that already finished is not counted twice, for example when a rebind loads it
        // again.
        if (loadingUrls.contains(url)) return;

        int availableCount = maxConcurrentLoads - loadingUrls.size();
        if (availableCount == 0) return;

        boolean isCompleteToLoadNext = availableCount == 1;

        loadingUrls.add(url);

        if (isCompleteToLoadNext) {
            loader.dispatch((Event) null);
        }
    }
}
