/*
 * Runs a leanback search screen that sends typed or spoken text to a location suggestion server
 * and returns the picked location to the calling activity. Query changes post a delayed SearchTask
 * on the handler, which builds a URL and starts a JsonLoadTask. loadFinishListener then fills
 * resultsAdapter with location rows, an error row or a "nothing found" row. Clicking a location
 * row either finishes at once from LocationInfoCollection or pushes a LocationInfoFragment, whose
 * finish signal leads through onInfoJsonLoaded to finishWithLocation. The fields query, loadTask,
 * pendingName and locationFragment carry state between these steps.
 */
package yo.tv;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.SpeechRecognitionCallback;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.json.JsonLoadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.task.TaskEvent;
import rs.lib.util.CoreUtil;
import rs.lib.util.StringUtil;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.tv.api25copy.SearchSupportFragment;

public class LocationSearchFragment extends SearchSupportFragment implements SearchSupportFragment.SearchResultProvider {

	/**
	 * Request code for the external speech recognizer; onActivityResult acts only on results
	 * tagged with it.
	 */
	private static final int REQUEST_SPEECH = 16;

	private ArrayObjectAdapter resultsAdapter;
	
	private JsonLoadTask loadTask;
	private LocationInfoFragment locationFragment;
	private TaskEvent.ErrorCallback errorHandler;
	private Exception loadError;
	private String language;

	/**
	 * On a load error this keeps the listener and loadTask in place and shows one clickable error
	 * row. It also stores the event's error callback and the error, so a click on that row can
	 * hand both back for a retry.
	 */
	private rs.lib.event.EventListener loadFinishListener = new rs.lib.event.EventListener() {

		@Override
		public void onEvent(rs.lib.event.Event event) {
			TaskEvent te = (TaskEvent)event;
			JsonLoadTask task = loadTask;
			Exception error = task.getError();
			// Clears the "Loading..." row that startSearch added, along with any older rows.
			resultsAdapter.clear();
			if(error != null) {
				Log2.error("onLoadFinish(), error...\n" + error.getMessage());
				te.markHandled();
				Row r = new Row(new SearchResultItem("error", RsLocale.translate("Network error") + ". " + RsLocale.translate("Click to try again."), null));
				resultsAdapter.add(r);
				errorHandler = te.errorCallback;
				loadError = error;
				return;
			}

			// Detaches and drops the task before the cancel check, so a cancelled task also leaves
			// no listener behind.
			loadTask.onFinishSignal.removeListener(this);
			loadTask = null;
			if(task.isCancelled()) return;

            boolean haveCjk = StringUtil.containsCjkOrHangul(query);

			JSONArray json = task.getJsonArray();

			// Uses the same validity rule as onQueryTextChange: a CJK or Hangul query of any
			// length, or any other query of 3 or more characters. For example, "ab" with no hits
			// shows nothing, while "abc" shows the "Nothing was found" row.
			if (json.length() == 0 && (haveCjk ||  query.length() > 2)) {
                Row r = new Row(new SearchResultItem("info", RsLocale.format("Nothing was found for \"{0}\"", new String[]{query}), null));
                resultsAdapter.add(r);
            }
			int n = json.length();
			for(int i = 0; i < n; i++) {
				try {
					JSONObject item = (JSONObject)json.get(i);
					// The row's type holds the item's geoname_id, and the whole item is serialized
					// into data so the click handler can parse it again.
					String type = item.getString("geoname_id");
					String title = item.getString("value");
					String data = JsonUtil.toJsonString(item);
					Row r = new Row(new SearchResultItem(type, title, data));
					resultsAdapter.add(r);
					
				} catch (JSONException e) {
					Log2.error(e);
					// A malformed item ends the loop; rows already added stay visible.
					return;
				}
			}
		}
	};

	private final Handler handler = new Handler();

	/**
	 * One SearchTask is reused, so setting its query and reposting it replaces any pending search.
	 * This debounces typing.
	 */
	private SearchTask searchTask = new SearchTask();
	private String pendingId;
	private String pendingName;
	private String query;

	private String serverUrl;

	/**
	 * Rows typed "error" or "info" are status rows; every other row carries a geoname_id and the
	 * item's JSON.
	 */
	private static class SearchResultItem extends HeaderItem {
		public String title;
		public String type;
		public String data;
        public SearchResultItem(String type, String title, String data) {
			super(title);
			this.title = title;
			this.type = type;
			this.data = data;
		}

		@Override
		public String toString() {
			return title;
		}
	}

	private final class ItemClickListener implements OnItemViewClickedListener {

		@Override
		public void onItemClicked(
			Presenter.ViewHolder itemViewHolder,
			Object item,
			RowPresenter.ViewHolder rowViewHolder,
			Object row) {

			handleItemClick(itemViewHolder, item, rowViewHolder, (Row)row);
		}

		public void handleItemClick(
				Presenter.ViewHolder itemViewHolder,
				Object item,
				RowPresenter.ViewHolder rowViewHolder,
				Row row) {

			SearchResultItem r = (SearchResultItem)item;
			// A retry passes the stored error to the stored callback and empties the list; the
			// listener is still attached to the task, so it reports the next finish.
			if(CoreUtil.equalsNullSafe(r.type, "error")) {
				errorHandler.handle(loadError, true);
				resultsAdapter.clear();
				return;
			}
			if(CoreUtil.equalsNullSafe(r.type, "info")) return;

			JSONObject data = null;
			// A parse failure is only logged, and the lookup below then runs with data left null.
			try {
				data = new JSONObject(r.data);
			} catch (JSONException e) {
				Log2.error(e);
			}
			String locationId = JsonUtil.getString(data, "geoname_id");
			// The id is normalized here for the cache lookup, and again in finishWithLocation
			// before it goes into the result.
			locationId = LocationUtil.normalizeId(locationId);
			String locationName = JsonUtil.getString(data, "name");
			loadLocationInfo(locationId, locationName);
		}
	}

	private class SearchTask implements Runnable {

		public String query;

		@Override
		public void run() {
			startSearch(query);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(" - " + RsLocale.translate("Location Search"));

		serverUrl = getActivity().getIntent().getStringExtra("extraLocationServerUrl");
		// The server URL extra is required; the language extra may be absent, and buildSearchUrl
		// then omits the lang parameter.
		if(serverUrl == null) throw new RuntimeException("myServerUrl is null");

		language = getActivity().getIntent().getStringExtra("extraLanguage");

		resultsAdapter = new ArrayObjectAdapter(new LocationSearchPresenter());
		setSearchResultProvider(this);
		setOnItemViewClickedListener(new ItemClickListener());
		// A custom speech callback is installed only when RECORD_AUDIO is not granted. It sends
		// voice input to an external recognizer activity, whose result comes back through
		// onActivityResult.
		if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
			setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
				@Override
				public void recognizeSpeech() {
					try {
						startActivityForResult(createSpeechRecognitionIntent(), REQUEST_SPEECH);
					} catch (ActivityNotFoundException e) {
						Log2.error("Cannot find activity for speech recognizer", e);
					}
				}
			});
		}
	}

	@Override
	public void onPause() {
		// Drops any pending SearchTask and cancels an in-flight load, so no results arrive while
		// the fragment is paused.
		handler.removeCallbacksAndMessages(null);
		
		if(loadTask != null)
			loadTask.cancel();

		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_SPEECH:
				switch (resultCode) {
					case Activity.RESULT_OK:
						// Only RESULT_OK is forwarded; a cancelled or failed recognition changes
						// nothing.
						handleSpeechResult(data, true);
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	@Override
	public ObjectAdapter getResultsAdapter() {
		return resultsAdapter;
	}

	@Override
	public boolean onQueryTextChange(String newQuery) {
		resultsAdapter.clear();
		
		boolean isValid = false;
		boolean useCjk = StringUtil.containsCjkOrHangul(newQuery);
		if (useCjk || newQuery.length() >= 3) isValid = true;
		else return isValid;

		if (!TextUtils.isEmpty(newQuery)) {
			searchTask.query = newQuery;
			handler.removeCallbacks(searchTask);
			handler.postDelayed(searchTask, 300);
		}
		return isValid;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		resultsAdapter.clear();
		if (!TextUtils.isEmpty(query)) {
			searchTask.query = query;
			handler.removeCallbacks(searchTask);
			handler.postDelayed(searchTask, 300);
		}
		
		return true;
	}

	private boolean hasPermission(final String permission) {
		final Context context = getActivity();
		return PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(
				permission, context.getPackageName());
	}

	private void startSearch(String query) {
		// Stores the query for the listener's "nothing found" message, cancels an older load, then
		// shows a "Loading..." row until loadFinishListener clears it.
		this.query = query;
		if(loadTask != null) {
			Log2.warning("myLoadTask is not null");
			loadTask.cancel();
		}
		String url = buildSearchUrl(query);
		if(url == null) return;
		Row statusRow = new Row(new SearchResultItem("info", RsLocale.translate("Loading") + "...", null));
		resultsAdapter.add(statusRow);
		loadTask = new JsonLoadTask(url);
		loadTask.onFinishSignal.addListener(loadFinishListener);
		loadTask.start();
	}

	@Nullable
	private String buildSearchUrl(String query) {
		String encodedQuery;
		try {
			encodedQuery = URLEncoder.encode(query, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Log2.error(e);
			return null;
		}
        boolean isCjkOrHangul = StringUtil.containsCjkOrHangul(query);
		boolean isLatinOrCjk = StringUtil.isGreekOrCjk(query);
        int minTermLengthOverride = -1;
        if (isCjkOrHangul) {
            minTermLengthOverride = 1;
        }
		String url = serverUrl + "/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=" + encodedQuery;

		url += "&max_response_count=100";
        if (minTermLengthOverride != -1) url += "&min_term_length=" + minTermLengthOverride;

		if (isLatinOrCjk) url += "&respond_english_names";

		if (language != null) url += "&lang=" + language;

		return url;
	}

	private void loadLocationInfo(String locationId, String locationName) {
		// pendingName is set before the cache check, so finishWithLocation can return it on both
		// paths. Only one LocationInfoFragment may run at a time. It replaces main_dock and is
		// added to the back stack.
		pendingName = locationName;
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if(info != null) { // if we happen to have a complete info on that location already
			finishWithLocation(locationId, info);
			return;
		}
		pendingId = locationId;
		if(locationFragment != null) throw new RuntimeException("Another instance of LocationInfoLoadFragment is still running");
		locationFragment = new LocationInfoFragment();
		locationFragment.locationId = locationId;
		locationFragment.locationName = locationName;
		locationFragment.finishSignal.addListener(fragmentResultListener);
		getFragmentManager().beginTransaction().replace(R.id.main_dock, locationFragment).addToBackStack(null).commit();
	}
	
	/**
	 * Clears locationFragment so a later click can start a new one. A null infoJson ends without a
	 * result, leaving the search screen open.
	 */
	private rs.lib.event.EventListener fragmentResultListener = new rs.lib.event.EventListener() {
		@Override public void onEvent(rs.lib.event.Event event) {
			locationFragment.finishSignal.removeListener(this);
			String locationId = locationFragment.locationId;
			JSONObject json = locationFragment.infoJson;
			locationFragment = null;
			if (json != null) onInfoJsonLoaded(locationId, json);
		}
	};

	private void onInfoJsonLoaded(String locationId, JSONObject json) {
		// The name from the clicked search row replaces the server's name before the info is
		// parsed.
		if(pendingName != null) JsonUtil.putString(json, "name", pendingName);
		LocationInfo info = null;
		try {
			info = LocationInfoCollection.geti().readServerInfoFromJson(json);
		} catch (JSONException e) {
			// info stays null, the result is skipped
		}
		finishWithLocation(locationId, info);
	}

	private void finishWithLocation(String locationId, LocationInfo info) {
		// A null info is only logged, and the activity stays open.
		if(info == null) {
			Log2.info("info is null, skipped");
			return;
		}
		locationId = LocationUtil.normalizeId(locationId);
		Intent intent = new Intent();
		intent.putExtra("extraLocationId", locationId);
		intent.putExtra("extraName", pendingName);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
	}
}
