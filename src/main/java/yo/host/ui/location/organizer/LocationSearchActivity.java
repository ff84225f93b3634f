/*
 * Lets the user type a place name, fetches matching suggestions from the server's autocomplete
 * endpoint, and returns the picked location to the caller as an activity result. A submitted
 * query, from the search view or an ACTION_SEARCH intent, starts searchTask, whose listener fills
 * the adapter. Choosing a row, or an ACTION_VIEW intent carrying suggestion JSON, goes to
 * resolveLocation, which returns at once for a location already in LocationInfoCollection and
 * otherwise starts infoTask. Both task listeners toggle the shared progress, results and error
 * views, and a failed load shows a retry button that re-runs it through the event's error
 * callback.
 */
package yo.host.ui.location.organizer;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonLoadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.task.TaskEvent;
import rs.lib.util.CoreUtil;
import rs.lib.util.StringUtil;

import yo.app.R;
import yo.host.ui.ToolbarActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.server.YoServer;

public class LocationSearchActivity extends ToolbarActivity {

	private String serverUrl;
	private String language;
	private SearchView searchView;
	private TextView hintLabel;
	private ImageView closeButton;
	private String query;
	private View resultsContainer;
	private ListView resultList;
	private SearchResultAdapter adapter;
	private JsonLoadTask searchTask;
	private String locationName;
	private JsonLoadTask infoTask;
	private String locationId;
	private LinearLayout progressContainer;
	private View errorView;
	private Button retryButton;
	private boolean initialHomeSearch;
	private Drawable closeDrawable;

	/**
	 * Runs when searchTask finishes. On error the task and this listener stay attached and the
	 * retry button re-runs it through the event's error callback. On success the listener is
	 * detached and searchTask cleared before the cancellation check, so a cancelled task adds no
	 * rows.
	 */
	private EventListener searchListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			final TaskEvent taskEvent = (TaskEvent)event;
			// Captured before searchTask is set to null below, so the rest of the method still
			// reads the finished task.
			final JsonLoadTask task = searchTask;
			progressContainer.setVisibility(View.GONE);
			final Exception error = task.getError();
			if (error != null) {
				Log2.log("onLoadFinish(), error...\n" + error.getMessage());
				taskEvent.markHandled();
				errorView.setVisibility(View.VISIBLE);
				retryButton.setVisibility(View.VISIBLE);
				retryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						retryButton.setVisibility(View.GONE);
						progressContainer.setVisibility(View.VISIBLE);
						taskEvent.errorCallback.handle(error, true);
					}
				});
				return;
			}
			
			searchTask.onFinishSignal.remove(this);
			searchTask = null;
			
			if (task.isCancelled()) {
				return;
			}
			
			showResults();

			JSONArray array = task.getJsonArray();
			
			
			// An empty answer becomes one placeholder row whose id is "error"; itemClickListener
			// ignores rows with that id.
			if (array.length() == 0) {
				String text = RsLocale.format("Nothing was found for \"{0}\"", new String[]{query});
				adapter.add(new SearchResult(text, "error", text));
				return;
			}
				
			int count = array.length();
			for (int i = 0; i < count; i++) {
				JSONObject item;
				try {
					item = (JSONObject)array.get(i);
					String id = item.getString("geoname_id");
					String name = item.getString("value");
					// The whole suggestion object is kept as a JSON string so a click can rebuild
					// it and read the id and name from it.
					String json = JsonUtil.toJsonString(item);
					SearchResult result = new SearchResult(name, id, json);
					adapter.add(result);
				} catch (JSONException e) {
					Log2.log(e);
					return;
				}
				catch (Exception e) {
					// When Log2.isDebug is set, other failures are rethrown with the request URL
					// attached; otherwise the loop just stops.
					if (Log2.isDebug) {
						RuntimeException runtimeException = new RuntimeException("searchUrl=" + task.getUrl());
						runtimeException.initCause(e);
						throw runtimeException;
					}
					return;
				}
			}
		}
	};

	/**
	 * Runs when infoTask finishes. A cancelled task is detached and dropped with no further UI
	 * change. A transport error, or an error reported inside the reply and found by
	 * YoServer.findServerSideError, shows the retry button; otherwise the nested "l" object is
	 * taken from the reply and passed to applyServerInfo.
	 */
	private EventListener infoListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			TaskEvent taskEvent = (TaskEvent)event;
			progressContainer.setVisibility(View.GONE);
			
			if (infoTask.isCancelled()) {
				infoTask.onFinishSignal.remove(this);
				infoTask = null;
				return;
			}
			Exception error = infoTask.getError();
			if (error == null) {
				error = YoServer.findServerSideError(infoTask.getJson());
			}
			
			if (error != null) {
				taskEvent.markHandled();
				errorView.setVisibility(View.VISIBLE);
				retryButton.setVisibility(View.VISIBLE);
				// Copied into a local that is never reassigned so the click listener below can
				// capture it, since error itself is reassigned above.
				Exception failure = error;
				retryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						retryButton.setVisibility(View.GONE);
						progressContainer.setVisibility(View.VISIBLE);
						taskEvent.errorCallback.handle(failure, true);
					}
				});
				return;
			}

			showResults();
			
			JSONObject json = infoTask.getJson();
			infoTask.onFinishSignal.remove(this);
			infoTask = null;
			JSONObject nestedInfoJson = JsonUtil.getObject(json, "l");
			// The name from the chosen suggestion replaces the server's name inside the location
			// JSON before it is parsed.
			if (locationName != null) {
				JsonUtil.putString(nestedInfoJson, "name", locationName);
			}
			applyServerInfo(locationId, nestedInfoJson);
		}
	};

	/**
	 * Placeholder rows with id "error" do nothing. Other rows rebuild the JSON stored in
	 * SearchResult.json, normalize its geoname_id and resolve that id together with the object's
	 * "name" field.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SearchResult result = adapter.getItem(position);
			if (CoreUtil.equalsNullSafe(result.id, "error")) {
				return;
			}
			String json = result.json;
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(json);
			} catch (JSONException e) {
				Log2.log(e);
			}
			String locationId = JsonUtil.getString(jsonObject, "geoname_id");
			locationId = LocationUtil.normalizeId(locationId);
			String name = JsonUtil.getString(jsonObject, "name");
			resolveLocation(locationId, name);
		}
	};

	/**
	 * Set when the launching intent has no extraServerUrl; startSearch then returns at once, since
	 * no search URL could be built.
	 */
	private boolean invalidState = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_search);
		
		Toolbar toolbar = getToolbar();

        Drawable navIcon = ContextCompat.getDrawable(this, R.drawable.ic_up);
        Drawable wrappedNavIcon = DrawableCompat.wrap(navIcon);
		toolbar.setNavigationIcon(wrappedNavIcon);
		
		// Toolbar navigation goes through navigateUp with no extra data, while the action bar home
		// item in onOptionsItemSelected calls onBackPressed.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				navigateUp(LocationSearchActivity.this, null);
				
			}
		});
        searchView = (SearchView)findViewById(R.id.search_view);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        Intent intent = getIntent();
        serverUrl = intent.getStringExtra("extraServerUrl");
        // Without a server URL the search view is left unconfigured, but the views below are still
        // bound and the intent still handled.
        if (serverUrl == null) {
        	invalidState = true;
        	Log2.severe("LocationSearchActivity.enterUnexpectedState");
        } else {
			language = getIntent().getStringExtra("extraLanguage");
			initialHomeSearch = getIntent().getBooleanExtra("initialHomeSearch", false);
			setupSearchView();
        }
		
		resultsContainer = findViewById(R.id.search_content);

		adapter = new SearchResultAdapter(this, new ArrayList<SearchResult>());
		resultList = (ListView)findViewById(R.id.search_list);
		resultList.setAdapter(adapter);
		resultList.setOnItemClickListener(itemClickListener);
		hintLabel = (TextView)findViewById(R.id.hintLabel);
		progressContainer = (LinearLayout)findViewById(R.id.search_progress_container);
		errorView = findViewById(R.id.errorView);
		TextView errorLabelView = (TextView)errorView.findViewById(R.id.label);
		errorLabelView.setText(RsLocale.translate("Error"));
		errorView.setVisibility(View.GONE);
		retryButton = (Button)findViewById(R.id.retryButton);
		retryButton.setText(RsLocale.translate("Retry"));
		retryButton.setVisibility(View.GONE);
		// Runs after every view is bound, because handleIntent and startSearch use hintLabel, the
		// adapter and the progress view.
		handleIntent(getIntent());
	}

	private void setupSearchView() {
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setIconified(false);
		// find close button to disable it at the beginning
		try {
			// SearchView offers no getter for its close button, so the private mCloseButton field
			// is read by reflection; if that fails closeButton stays null and onQueryTextChange
			// skips it.
			Field field = SearchView.class.getDeclaredField("mCloseButton");
			field.setAccessible(true);
			closeButton = (ImageView) field.get(searchView);
			closeDrawable = closeButton.getDrawable();
		} catch (Exception ex) {
			Log2.log("Error finding close button", ex);
		}
		
		searchView.setQueryHint(RsLocale.translate("Location Search"));
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				startSearch(query);
				searchView.clearFocus();
				resultList.requestFocus();
				if (initialHomeSearch) {
					hintLabel.setVisibility(View.GONE);
				}
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// An empty field disables the close button and shows a transparent image in its
				// place; any text restores the original icon kept in closeDrawable. Returning
				// false keeps SearchView's default handling of the text change.
				boolean enableClose = (newText.length() != 0);
				if (closeButton != null) {
					closeButton.setEnabled(enableClose);
					closeButton.setImageDrawable(enableClose ? closeDrawable : getResources().getDrawable(R.drawable.transparent));
				}
				return false;
			}

		});
		
		// Prefills the field from the launching intent's query without submitting it.
		String initialQuery = getIntent().getStringExtra(SearchManager.QUERY);
		searchView.setQuery(initialQuery, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Stored first so that getIntent returns the new intent from now on, including inside
		// handleIntent.
		setIntent(intent);
		handleIntent(getIntent());
	}

	/**
	 * ACTION_SEARCH carries a typed query to search for; ACTION_VIEW carries a chosen suggestion's
	 * JSON as its data string, which is resolved directly unless it is the "error" placeholder.
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			if (initialHomeSearch) {
				hintLabel.setVisibility(View.VISIBLE);
				hintLabel.setText(RsLocale.translate("To get started, pick your home location"));
			}

			// A missing or empty query only shows the hint and starts no search.
			if (query == null || "".equals(query)) {
				return;
			}

			startSearch(query);
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			String data = intent.getDataString();
			if (!CoreUtil.equalsNullSafe(data, "error")) {

				JSONObject item = null;
				try {
					item = new JSONObject(data);
				} catch (JSONException e) {
					// Unparsable data throws when Log2.isDebug is set; otherwise it is logged and
					// item stays null for the lookups below.
					String message = "data...\n\"" + data + "\"\nexception...\n" + e;
					if (Log2.isDebug) {
						throw new RuntimeException(message);
					}
					Log2.error(message);
				}
				String locationId = JsonUtil.getString(item, "geoname_id");
				locationId = LocationUtil.normalizeId(locationId);
				String name = JsonUtil.getString(item, "name");
				resolveLocation(locationId, name);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result = false;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	// app icon in action bar clicked
	        	onBackPressed();
	        	result = true;
	        	break;
	        default:
	        	result = super.onOptionsItemSelected(item);
	    }
	    return result;
	}

	/**
	 * Does nothing in the invalid state. Otherwise it clears the old rows and cancels any search
	 * still running, then shows progress and starts a new searchTask with searchListener attached.
	 */
	private void startSearch(String query) {
		if (invalidState) return;
		this.query = query;
		adapter.clear();
		if (searchTask != null) {
			Log2.error("myLoadTask is not null");
			searchTask.cancel();
		}
		
		String url = makeSearchUrl(query);
		// A null URL means the query could not be encoded; the list stays empty and no progress is
		// shown.
		if (url == null) return;
		hideResults();
		progressContainer.setVisibility(View.VISIBLE);
		searchTask = new JsonLoadTask(url);
		searchTask.onFinishSignal.add(searchListener);
		searchTask.start();
		
	}

	/**
	 * The query is URL-encoded as UTF-8; min_term_length=1 is added only when the query has CJK or
	 * Hangul characters, and respond_english_names only when StringUtil.isGreekOrCjk matches.
	 * Example: query "new york", language "en", count 100, with neither script check matching,
	 * gives serverUrl +
	 * "/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=new+york&max_response_count=100&lang=en".
	 * Returns null only when encoding fails.
	 */
	@Nullable
	public static String buildSearchUrl(String serverUrl, String query, @Nullable String language, int maxResponseCount) {
		String encodedTerm = null;
		try {
			encodedTerm = URLEncoder.encode(query, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Log2.log(e);
			return null;
		}
		
		// min term length
		boolean containsCjkCharacters = StringUtil.containsCjkOrHangul(query);
		boolean searchEnglishNames = StringUtil.isGreekOrCjk(query);
		
		// -1 marks that no min_term_length parameter is sent.
		int minTermLength = (containsCjkCharacters) ? 1 : -1;
				
		String url = serverUrl + "/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=" + encodedTerm;
		url += "&max_response_count=" + maxResponseCount;

		if (minTermLength != -1) {
			url += "&min_term_length=" + minTermLength;
		}
		
		if (searchEnglishNames) {
			url += "&respond_english_names";
		}
		
		if (language != null) {
			url += "&lang=" + language;
		}
		
		return url;
	}

	@Nullable
	private String makeSearchUrl(String query) {
		// The activity always asks for up to 100 suggestions.
		return buildSearchUrl(serverUrl, query, language, 100);
	}

	/**
	 * Stores the id and name for the info listener and returnResult, then finishes at once when
	 * the location is already in the local collection and otherwise fetches its info from the
	 * server.
	 */
	private void resolveLocation(String locationId, String name) {
		this.locationId = locationId;
		locationName = name;
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if (info != null) {
			returnResult(locationId, info);
			return;
		}
		
		loadLocationInfo(locationId);
	}

	/**
	 * Any earlier info request is cancelled and dropped first. The URL uses YoServer's server URL
	 * rather than the search server URL, asks for version 2 and passes the current normalized
	 * locale, so id X gives ".../cgi-bin/wimo/server/index.pl?request=world&id=X&version=2&lang="
	 * plus the locale.
	 */
	private void loadLocationInfo(String locationId) {
		if (infoTask != null) {
			infoTask.cancel();
			infoTask = null;
		}
		
		String url = YoServer.geti().getServerUrl() + "/cgi-bin/wimo/server/index.pl";
		url += "?request=world&id=" + locationId + "&version=2";
		String locale = RsLocale.normalizeLocale(RsLocale.getCurrentLocale());
		url += "&lang=" + locale;
		if (Log2.verbose) {
			Log2.log("LocationSearchActivity.loadInfo(), url: " + url);
		}
		infoTask = new JsonLoadTask(url);
		infoTask.onFinishSignal.add(infoListener);
		infoTask.start();
		
		hideResults();
		progressContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * A parse failure becomes null info, which returnResult logs and ignores, so the activity
	 * stays open.
	 */
	private void applyServerInfo(String locationId, JSONObject json) {
		LocationInfo info;
		try {
			info = LocationInfoCollection.geti().readServerInfoFromJson(json);
		} catch (JSONException e) {
			info = null;
		}
		
		returnResult(locationId, info);
	}

	/**
	 * Passes back the normalized id, the stored suggestion name and the initialHomeSearch flag as
	 * RESULT_OK and closes the activity; info is only checked for null and is not put into the
	 * result.
	 */
	private void returnResult(String locationId, LocationInfo info) {
		if (info == null) {
			Log2.warning("info is null, skipped");
			return;
		}
		locationId = LocationUtil.normalizeId(locationId);
		Intent intent = new Intent();
		intent.setClass(this, LocationSearchActivity.class);
        intent.putExtra("extraLocationId", locationId);
		intent.putExtra("extraName", locationName);
		intent.putExtra("initialHomeSearch", initialHomeSearch);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void hideResults() {
		resultsContainer.setVisibility(View.GONE);
	}

	/**
	 * Also hides the error view, so a successful retry clears the earlier error.
	 */
	private void showResults() {
		resultsContainer.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.GONE);
	}
	
	/**
	 * One list row: title is what the list shows through toString, id is the geoname id or "error"
	 * for the placeholder row, and json is the full suggestion object.
	 */
	private static class SearchResult {
		public String title;
		public String id;
		public String json;
		
		public SearchResult(String title, String id, String json) {
			this.title = title;
			this.id = id;
			this.json = json;
		}
		
		@Override
		public String toString() {
			return title;
		}
	}

	/**
	 * Renders each row with the location_search_list_item layout, where ArrayAdapter shows the
	 * row's toString text; the getView override keeps ArrayAdapter's behaviour unchanged.
	 */
	private static class SearchResultAdapter extends ArrayAdapter<SearchResult> {
		public SearchResultAdapter(Context context, List<SearchResult> items) {
			super(context, R.layout.location_search_list_item, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}

	}
}
