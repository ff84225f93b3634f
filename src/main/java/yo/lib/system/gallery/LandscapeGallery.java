/*
 * Shows the stored landscapes in a grid and returns the one the user taps to the caller as a data
 * URI built from its id. Items come from a loader, and any landscape info not yet in the shared
 * LandscapeInfoCollection is registered there. A long press starts a multi-choice action mode with
 * four actions: delete (run through a second loader), share, edit and properties. Edit and
 * properties go to SkyEraserActivity, and their results trigger a reload. A document picker can
 * also return a chosen .yla or image file. When the activity is destroyed, a static timer is left
 * behind to invalidate the Picasso thumbnails later, and the next instance cancels that timer in
 * onCreate.
 */
package yo.lib.system.gallery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.util.DisplayUtil;
import rs.lib.util.Timer;

import yo.lib.R;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.NameGenerator;
import yo.lib.skyeraser.util.Logger2;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * The activity serves as its own callbacks in four roles: LoaderCallbacks for the delete loader,
 * click listener for the browse button, multi-choice listener for the action mode and item click
 * listener for the grid.
 */
public class LandscapeGallery extends AppCompatActivity implements LoaderCallbacks<Object>, OnClickListener, MultiChoiceModeListener,
		OnItemClickListener {
	public static final String EXTRA_LANDSAPE_PROVIDER_ATHORITY = "extra_landsape_provider_athority";
	/**
	 * FileProvider authority used to build share URIs on API 24 and later; when it is absent, the
	 * share action is hidden.
	 */
	public static final String EXTRA_FILE_PROVIDER_AUTHORITY = "extra_file_provider_authority";
	/**
	 * Id of the landscape currently in use. It is matched case-insensitively to mark the current
	 * item and is sent back as result data after that landscape is edited.
	 */
	public static final String EXTRA_SELECTED_LANDSCAPE = "extra_selected_landscape";
	/**
	 * Result extra that setResult puts in only when the edited landscape is the selected one.
	 */
	public static final String EXTRA_CURRENT_LANDSCAPE_UPDATED = "extra_current_landscape_updated";
	/**
	 * Result extra telling the caller whether the browsed file was accepted because of an image
	 * extension rather than .yla.
	 */
	public static final String EXTRA_IS_IMAGE = "extra_is_image";
	public static final String YOWINDOW_SCHEMA = "yowindow";
	/**
	 * Bundle key that keeps the id of the landscape sent for editing across recreation, so the
	 * edit result can still be applied to it.
	 */
	private static final String EXTRA_LAST_SELECTED_ITEM_ID = "extra_last_selected_item_id";

	private static final String LOG_TAG = "LandscapeGallery";
	/**
	 * LOADER_DELETE is handled by this activity's own LoaderCallbacks, while LOADER_LOAD_ITEMS
	 * uses the anonymous callbacks in loadItems.
	 */
	private static final int LOADER_DELETE = 1;
	private static final int LOADER_LOAD_ITEMS = 2;
	/**
	 * Request codes, told apart in onActivityResult.
	 */
	private static final int RC_SHARE_FILES = 10;
	private static final int RC_LANDSCAPE_PROPERTIES = 12;
	private static final int RC_BROWSE_FILE = 13;
	private static final int RC_EDIT_LANDSCAPE = 14;

	private GridView myGridview;
	private ActionMode myActionMode;
	/**
	 * True from onCreateActionMode until onDestroyActionMode; while set, a tap toggles selection
	 * instead of returning a result.
	 */
	private boolean myIsSelecting;
	private LandscapeGalleryAdapter myAdapter;
	private ProgressDialog myProgressDialog;
	private String mySelectedLandscape;
	/**
	 * Landscape handed to the editor. It is read when the edit result arrives and cleared once a
	 * change has been applied.
	 */
	private LandscapeInfo myLastSelectedItem;
	private Picasso myPicasso;
	private View myProgressView;
	private View myContentSection;
	private boolean myCurrentLandscapeUpdated;
	private String myFileProviderAuthority;
	private EventListener onTimerTick;
	/**
	 * Static, so it outlives the instance that created it; a new gallery created within the delay
	 * cancels it and keeps the cached thumbnails.
	 */
	private static Timer ourDisposeTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(RsLocale.translate("Landscapes"));
		getSupportActionBar().setElevation(0);
		setContentView(R.layout.image_gallery);
		myProgressView = findViewById(R.id.progress_bar);
		myContentSection = findViewById(R.id.content_section);
		
		mySelectedLandscape = getIntent().getStringExtra(EXTRA_SELECTED_LANDSCAPE);
		myFileProviderAuthority = getIntent().getStringExtra(EXTRA_FILE_PROVIDER_AUTHORITY);
		myGridview = (GridView)findViewById(R.id.image_gridview);
		myGridview.setEmptyView(findViewById(R.id.emptyResults));
		// Column count and item size for both orientations; the leftover width is spread over the columns
		int[] size = DisplayUtil.getScreenSize(this);
		int si = Math.min(size[0], size[1]);
		int ti = LayoutUtils.convertDipToPixels(getApplicationContext(), 148);
		int verticalSpacing = LayoutUtils.convertDipToPixels(getApplicationContext(), 8);
		// Example: a 1080x1920 px screen with ti 444 and spacing 24 gives 1032 / 456 = 2 columns,
		// and the remainder 120 shared over 2 columns makes to = 444 + 60 = 504.
		int to = ti + (((si - 2 * verticalSpacing) % (ti + verticalSpacing / 2)) / ((si - 2 * verticalSpacing) / (ti + verticalSpacing / 2)));
		int so = Math.max(size[0], size[1]);
		// For the same screen the long side gives 1872 / 456 = 4 columns with remainder 48, so lo
		// = 444 + 12 = 456.
		int listColumns = (so - 2 * verticalSpacing) / (ti + verticalSpacing / 2);
		int lo = ti + (((so - 2 * verticalSpacing) % (ti + verticalSpacing / 2)) / ((so - 2 * verticalSpacing) / (ti + verticalSpacing / 2)));

		// When size[0] equals the longer side (landscape, or a square screen) lo and listColumns
		// are used; in the portrait example the grid gets 2 columns of 504.
		int v = size[0] == so ? lo : to;
		int columns = size[0] == so ? listColumns : (si - 2 * verticalSpacing) / (ti + verticalSpacing / 2);
		myGridview.setNumColumns(columns);
		myPicasso = Picasso.with(this);
		// The adapter starts empty and receives its items in onItemsLoaded; its last argument is
		// the larger of the two item sizes.
		myAdapter = new LandscapeGalleryAdapter(this, new LandscapeGalleryItem[0], v, Math.max(lo, to));
		myAdapter.setPicasso(myPicasso);
		myGridview.setAdapter(myAdapter);
		myGridview.setOnItemClickListener(this);
		myGridview.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
		myGridview.setMultiChoiceModeListener(this);
		
		// The spinner stays visible and the content section stays hidden until onItemsLoaded swaps
		// them.
		loadItems();
		// ACTION_OPEN_DOCUMENT exists from API 19, and the button is shown only if some activity
		// can handle the intent.
		if(android.os.Build.VERSION.SDK_INT >= 19 && isAvailable(getBrowseFileIntent()))
		{
			Button browseButton = (Button)findViewById(R.id.browse);
			browseButton.setOnClickListener(this);
			browseButton.setText(RsLocale.translate("Browse"));
			findViewById(R.id.top_section).setVisibility(View.VISIBLE);
		}
		// Cancels the timer a destroyed gallery left behind, so the thumbnails it would invalidate
		// stay cached for this instance.
		if(ourDisposeTimer != null)
		{
			Log2.log(LOG_TAG, "onCreate: removing dispose timer");
			ourDisposeTimer.reset();
			ourDisposeTimer = null;
		}
		if(savedInstanceState != null)
		{
			restoreSavedState(savedInstanceState);
		}
	}
	
	@Override
	protected void onDestroy() {
		Log2.log(LOG_TAG, "onDestroy: setting up dispose timer");
		// The thumbnail paths are captured now because the adapter is disposed; ten minutes later
		// the timer invalidates them in Picasso unless a new gallery cancels it first.
		myAdapter.dispose();
		final List<String> loadedThumbs = myAdapter.getThumbs();
		ourDisposeTimer = new Timer(TimeUnit.MINUTES.toMillis(10), 1);
		ourDisposeTimer.tickDispatcher.add(new EventListener() {
			
			@Override
			public void onEvent(Event event) {
				clearCache(myPicasso, loadedThumbs);
			}
		});
		ourDisposeTimer.start();
		super.onDestroy();
	}

	private void restoreSavedState(Bundle savedInstanceState) {
		if(savedInstanceState.containsKey(EXTRA_LAST_SELECTED_ITEM_ID)) {
			String id = savedInstanceState.getString(EXTRA_LAST_SELECTED_ITEM_ID);
			// Returns null when the id is no longer in the shared collection.
			myLastSelectedItem = LandscapeInfoCollection.geti().get(id);
		}
	}

	/**
	 * True when at least one activity matches with MATCH_DEFAULT_ONLY, meaning an implicit start
	 * of the intent would resolve.
	 */
	public boolean isAvailable(Intent intent) {
	    PackageManager mgr = getPackageManager();
	    List<ResolveInfo> list = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}

	private static void clearCache(Picasso picasso, List<String> items) {
		Log2.log(LOG_TAG, "clearCache: items %d", items.size());
		ourDisposeTimer.stop();
		ourDisposeTimer = null;
		for (int i = 0; i < items.size(); i++) {
			String path = "file://" + items.get(i);
			picasso.invalidate(path);
		}
		Log2.log(LOG_TAG, "clearCache: finished");		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up navigation behaves like back: the update result is set before the activity finishes.
		case android.R.id.home:
			setResult();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Sets a result only after the selected landscape was edited. Otherwise the activity finishes
	 * with RESULT_CANCELED, which is the default.
	 */
	private void setResult() {
		if(myCurrentLandscapeUpdated) {
			Intent result = new Intent();
			result.putExtra(EXTRA_CURRENT_LANDSCAPE_UPDATED, myCurrentLandscapeUpdated);
			result.setData(Uri.parse(mySelectedLandscape));
			setResult(Activity.RESULT_OK, result);
		}
	}
	
	@Override
	public void onBackPressed() {
		setResult();
		super.onBackPressed();
	}

	private void loadItems() {
		LoaderCallbacks<List<LandscapeGalleryItem>> callbacks = new LoaderCallbacks<List<LandscapeGalleryItem>>() {

			@Override
			public Loader<List<LandscapeGalleryItem>> onCreateLoader(int arg0, Bundle arg1) {
				return new LandscapeGalleryItemLoader(getApplicationContext());
			}

			@Override
			public void onLoadFinished(
					Loader<List<LandscapeGalleryItem>> loader,
					List<LandscapeGalleryItem> items) {
				// The loader is destroyed on delivery, so the next restartLoader begins a fresh
				// load and this result is not delivered again.
				getSupportLoaderManager().destroyLoader(loader.getId());
				List<LandscapeGalleryItem> itemsToList = new LinkedList<LandscapeGalleryItem>();
				// A null result is treated as an empty list.
				if(items != null) {
					itemsToList.addAll(items);
				}
				LandscapeInfoCollection infoCollection = LandscapeInfoCollection.geti();
				int size = itemsToList.size();
				for(int i = 0; i < size; i++) {
					LandscapeInfo info = itemsToList.get(i).getLandscapeInfo();
					LandscapeInfo old = infoCollection.get(info.getId());
					
					// Entries already in the shared collection win over the freshly loaded infos;
					// only unknown ids are added.
					if(old == null) {
						infoCollection.put(info);
					}
				}
				LandscapeGalleryItem[] itemsArray = new LandscapeGalleryItem[itemsToList.size()];
				itemsToList.toArray(itemsArray);
				onItemsLoaded(itemsArray);
			}

			@Override
			public void onLoaderReset(Loader<List<LandscapeGalleryItem>> loader) {
			}};
		// restartLoader drops any load already running under the same id, so reloadItems can call
		// this more than once.
		getSupportLoaderManager().restartLoader(LOADER_LOAD_ITEMS, null, callbacks);
	}
	
	private void onItemsLoaded(LandscapeGalleryItem[] items) {
		myAdapter.setItems(items);
		// An index of -1, when there is no selected id or no match, leaves no item marked as
		// current.
		myAdapter.setCurrentLandscapeIndex(getCurrentLandscapeIndex(items));
		myProgressView.setVisibility(View.GONE);
		myContentSection.setVisibility(View.VISIBLE);
	}

	/**
	 * Linear scan, case-insensitive, where the first match wins; for example, selected "Abc"
	 * matches item id "abc".
	 */
	private int getCurrentLandscapeIndex(LandscapeGalleryItem[] items) {
		int index = -1;
		if(!TextUtils.isEmpty(mySelectedLandscape)) {
			for(int i = 0; i < items.length; i++) {
				if(items[i].getLandscapeInfo().getId().equalsIgnoreCase(mySelectedLandscape)) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(myIsSelecting) {
			toggleSelected(position);
		}
		else {
			// Outside selection mode a tap picks the landscape and ends the gallery with its id as
			// the result URI.
			Intent intent = new Intent();
			Uri uri = Uri.parse(myAdapter.getItem(position).getLandscapeInfo().getId());
			intent.setData(uri);
			setResult(RESULT_OK, intent);
			finish();
		}
	}


	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		// Mirrors the grid's checked state into the adapter, whose selected count drives the menu.
		// invalidate runs onPrepareActionMode again, so edit shows only while exactly one item is
		// checked.
		myAdapter.setSelectedPosition(position, checked);
		myAdapter.notifyDataSetChanged();
		if(myAdapter.getSelectedCount() > 0 && myActionMode != null)
			myActionMode.invalidate();
	}


	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		myIsSelecting = true;
		mode.getMenuInflater().inflate(R.menu.gallery_action_menu, menu);
		myActionMode = mode;
		return true;
	}



	
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		MenuItem editItem = menu.findItem(R.id.action_edit);
		if(myAdapter.getSelectedCount() == 1) {
			editItem.setVisible(true);
		}
		else {
			editItem.setVisible(false);
		}
		MenuItem shareItem = menu.findItem(R.id.action_share);
		// Share depends on the authority because on API 24 and later the URIs come from
		// FileProvider.
		shareItem.setVisible(myFileProviderAuthority != null);
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Each action reads the adapter selection before mode.finish, because onDestroyActionMode
		// clears it. For delete, restartLoader calls onCreateLoader, which takes the selection at
		// that point.
		if(item.getItemId() == R.id.action_delete) {
			deleteSelectedItems();
			// The items are reloaded once the delete loader has finished, in onLoadFinished.
			mode.finish();
		}
		else if(item.getItemId() == R.id.action_share) {
			shareSelectedItems();
			mode.finish();
		}
		else if(item.getItemId() == R.id.action_edit) {
			editLandscape();
			mode.finish();
		}
		else if(item.getItemId() == R.id.action_props) {
			openLandscapeProperties();
			mode.finish();
		}
		return true;
	}
	
	private void openLandscapeProperties() {
		// Uses the first selected item; properties stays in the menu for any selection count.
		String landscapeId = myAdapter.getSelectedItems().get(0).getLandscapeInfo().getId();
		SkyEraserActivity.startForProperties(this, landscapeId, RC_LANDSCAPE_PROPERTIES);
	}

	private void editLandscape() {
		// Remembered so the edit result can be applied to this landscape; onSaveInstanceState
		// keeps its id if the activity is recreated in the meantime.
		myLastSelectedItem = myAdapter.getSelectedItems().get(0).getLandscapeInfo();
		String landscapeId = myLastSelectedItem.getId();
		startActivityForResult(SkyEraserActivity.createLandscapeIntent(this, landscapeId), RC_EDIT_LANDSCAPE);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(myLastSelectedItem != null)
			outState.putString(EXTRA_LAST_SELECTED_ITEM_ID, myLastSelectedItem.getId());
	}

	private void shareSelectedItems() {
		// The progress dialog stays up until onActivityResult receives RC_SHARE_FILES.
		showProgress();
		List<LandscapeGalleryItem> items = myAdapter.getSelectedItems();
		ArrayList<File> files = new ArrayList<File>();
		for(LandscapeGalleryItem item: items)
		{
			files.add(new File(item.getLandscapeInfo().getLocalPath()));
		}
		
		String shareTitle = RsLocale.translate("Share");
		String subject = RsLocale.translate("YoWindow Weather") + " | " + RsLocale.translate("Landscape");
		String mainPart = RsLocale.translate("YoWindow Weather app required to open the landscape.") + "\n" + RsLocale.translate("Download YoWindow Weather") + " https://app-link.example/landscape\n";
		String html = RsLocale.translate("YoWindow Weather app required to open the landscape.") + "\n<br/><a href=\"https://app-link.example/landscape\">Download YoWindow Weather</a>\n<br/>";   
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (File file: files)
		{
			Uri uri;
			if (Build.VERSION.SDK_INT < 24) { 
				uri = Uri.fromFile(file);
			} 
			else {
				uri = FileProvider.getUriForFile(this, myFileProviderAuthority, file);
			}
			uris.add(uri);
		}
		
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		shareIntent.setType("application/yowindow");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, mainPart);
		shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, html);
		shareIntent.setFlags(shareIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityForResult(Intent.createChooser(shareIntent, shareTitle), RC_SHARE_FILES);
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The dialog is hidden however the chooser ends, since the share result code is not
		// checked.
		if(requestCode == RC_SHARE_FILES) {
			hideProgress();
		}
		else if(requestCode == RC_LANDSCAPE_PROPERTIES) {
			// A properties change triggers a reload whatever the result code is.
			boolean hasChanges = data != null && data.getBooleanExtra("extra_has_changes", false);
			if(hasChanges) {
				reloadItems();
			}
		}
		else if(requestCode == RC_BROWSE_FILE && resultCode == RESULT_OK) {
			onFileSelected(data);
		}
		else if(requestCode == RC_EDIT_LANDSCAPE) {
			if(resultCode == RESULT_OK && data != null) {
				boolean hasChanges = data.getBooleanExtra("extra_has_changes", false);
				if(hasChanges) {
					// Flags the current landscape as updated only when the edited id equals the
					// selected id, ignoring case.
					myCurrentLandscapeUpdated = mySelectedLandscape != null && mySelectedLandscape.equalsIgnoreCase(myLastSelectedItem.getId());
					// The cached thumbnail and the adapter entry are reset before the reload so
					// the edited image is fetched again instead of served from cache.
					resetItemCache(myLastSelectedItem);
					myAdapter.resetItem(myLastSelectedItem);
					myLastSelectedItem = null;
					reloadItems();
				}
			}			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Invalidates the thumbnail File that NameGenerator maps the info to; the local path is only
	 * logged.
	 */
	private void resetItemCache(LandscapeInfo info) {
		String localPath = info.getLocalPath();
		Logger2.logVerbose(LOG_TAG, "resetItemCache: %s", localPath);
		File cachePlace = new NameGenerator(this).getThumbnailFile(info);
		myPicasso.invalidate(cachePlace);
	}


	private void hideProgress() {
		if(myProgressDialog != null) {
			myProgressDialog.dismiss();
			myProgressDialog = null;
		}
	}
	
	/**
	 * Null data, or data without a URI, does nothing and the gallery stays open. Examples: sky.yla
	 * is returned as a landscape, beach.jpg with isImage true, notes.txt shows the toast, and
	 * photo.PNG is rejected because endsWith is case-sensitive.
	 */
	private void onFileSelected(Intent data) {
		// Files with an unknown name are accepted; only a name with an unsupported extension is rejected
		boolean isSupported = true;
		boolean isImage = false;
		if(data != null && data.getData() != null) {
			Uri uri = data.getData();
			
			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(uri, null, null, null, null);
				// Only the first row is read; a query with no row leaves the file accepted as a
				// non-image.
				if (cursor != null && cursor.moveToFirst()) {
				    final int displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				    String displayName = cursor.getString(displayNameIndex);
				    if(!TextUtils.isEmpty(displayName))
				    {
				    	if(displayName.endsWith(".yla"))
				    		isSupported = true;
				    	else if(displayName.endsWith(".jpeg") || displayName.endsWith(".jpg") || displayName.endsWith(".png"))
				    	{
				    		isImage = true;
				    	}
				    	else
				    		isSupported = false;
				    }
				}
			}
			finally {
				if (cursor != null)
					cursor.close();
			}

			if(!isSupported)
			{
				// The gallery stays open so that another file can be picked.
				Toast.makeText(this, RsLocale.translate("Landscape file must have an .yla extension?"), Toast.LENGTH_SHORT).show();
			}
			else {
				Intent result = new Intent();
				result.setData(uri);
				result.putExtra(EXTRA_IS_IMAGE, isImage);
				setResult(RESULT_OK, result);
				finish();
			}
			
		}
	}

	private void deleteSelectedItems() {
		showProgress();
		getSupportLoaderManager().restartLoader(LOADER_DELETE, null, this);
	}

	/**
	 * Not cancelable, so the user waits until hideProgress dismisses it after the share or delete
	 * completes.
	 */
	private void showProgress() {
		myProgressDialog = new ProgressDialog(this);
		myProgressDialog.setCancelable(false);
		myProgressDialog.setMessage(RsLocale.translate("Please wait..."));
		myProgressDialog.show();
	}

	/**
	 * Hides the grid behind the spinner until onItemsLoaded swaps them back.
	 */
	private void reloadItems() {
		myProgressView.setVisibility(View.VISIBLE);
		myContentSection.setVisibility(View.GONE);
		loadItems();
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Clearing the adapter selection and the flag returns taps to pick mode.
		myAdapter.clearSelection();
		myIsSelecting = false;
		myAdapter.notifyDataSetChanged();
		myActionMode = null;
	}
	
	private void toggleSelected(int position)
	{
		myAdapter.setSelectedPosition(position, !myAdapter.isSelected(position));
	}

	/**
	 * Only LOADER_DELETE reaches these callbacks, so the id is not checked; the loader gets the
	 * selection as it stands at creation.
	 */
	@Override
	public Loader<Object> onCreateLoader(int arg0, Bundle arg1) {
		DeleteLandscapesLoader loader = new DeleteLandscapesLoader(this);
		loader.setItems(myAdapter.getSelectedItems());
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		// Handles only LOADER_DELETE. Items the loader reports are removed from the adapter
		// and the list is then reloaded.
		hideProgress();
		getSupportLoaderManager().destroyLoader(loader.getId());
		if(loader.getId() == LOADER_DELETE)
		{
			DeleteLandscapesLoader deleteLoader = (DeleteLandscapesLoader)loader;
			List<LandscapeGalleryItem> items = deleteLoader.getItems();
			// The adapter drops the items the loader reports before the reload fetches the
			// remaining list.
			myAdapter.delete(items);
			reloadItems();
		}
		myAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.browse)
		{
			onBrowseLandscapeFile();
		}
	}

	private void onBrowseLandscapeFile() {
		startActivityForResult(getBrowseFileIntent(), RC_BROWSE_FILE);
	}

	private Intent getBrowseFileIntent() {
		Intent browseIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		browseIntent.addCategory(Intent.CATEGORY_OPENABLE);
		browseIntent.setType("*/*");
		Bundle extras = new Bundle();
		extras.putStringArray(Intent.EXTRA_MIME_TYPES, new String[] {"application/*", "image/*"});
		browseIntent.putExtras(extras);
		return browseIntent;
	}


}
