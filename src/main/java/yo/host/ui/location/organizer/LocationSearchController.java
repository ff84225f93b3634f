/*
 * Runs an in-app location search panel. Opening it shows a reveal animation and lists the home and
 * recent locations, or a single IP-derived location. Queries shorter than three characters filter
 * that list locally. Longer queries post a delayed search that loads suggestions as JSON from the
 * location server. Picking a suggestion whose info isn't cached starts a second JSON load of
 * location details before the choice is passed to the host fragment. Request state
 * (suggestionsRequest, infoRequest, failedTask, lastError) is shared by the listeners, retry and
 * cancellation. open must come before close, and animating blocks both while a transition runs.
 */
package yo.host.ui.location.organizer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.json.JsonLoadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.task.TaskEvent;
import rs.lib.util.CoreUtil;

import yo.app.R;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.lib.model.location.IpLocationInfo;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.server.YoServer;
import yo.lib.skyeraser.ui.transition.ViewAnimationHelper;

public class LocationSearchController {
    @Nullable
    private SearchRunnable searchRunnable;
	private View searchContainer;
	private boolean visible;
	/**
	 * True only inside setSearchText, so a text change raised there posts the search without the
	 * debounce delay.
	 */
	private boolean settingText;
	/**
	 * Held only while an open or close transition runs; onOpenFinished and onCloseFinished set it
	 * back to null.
	 */
	private ViewAnimationHelper revealAnimation;
    /**
     * Both signals are dispatched with a null event once the open or close transition has
     * completed.
     */
    public Signal openFinishSignal = new Signal();
    public Signal closeFinishSignal = new Signal();
    private LocationSearchView searchView;
    private MainFragment host;
    @Nullable
    private String searchQuery;
	/**
	 * Set from the start of open or close until the finish callback. While it is set, open, close,
	 * chooseLocation, the outside-touch handler and the voice button do nothing.
	 */
	private boolean animating;
    private Exception lastError;
    @Nullable
    private TaskEvent failedTask;
    /**
     * Set by open. When true, the list holds only the IP location and any chosen id is reported as
     * the home option.
     */
    private boolean useIpLocation = false;
    @Nullable
    private List<LocationSearchView.SuggestionItem> searchResults;
    private JsonLoadTask infoRequest;
	/**
	 * Suggestion waiting on infoRequest. Its key is normalized and it is selected once the info
	 * arrives.
	 */
	private LocationSearchView.SuggestionItem pendingLocation;
	private JsonLoadTask suggestionsRequest;
	
	/**
	 * Handles the location-info response. A cancelled task is detached and dropped quietly.
	 * Success needs no load error and a non-null "l" object in the JSON.
	 */
	private EventListener infoLoadedListener = new EventListener(){

		public void onEvent(Event event) {
			TaskEvent e = (TaskEvent)event;
			hideProgress();
			if (infoRequest.isCancelled()) {
				infoRequest.onFinishSignal.remove(this);
				infoRequest = null;
				return;
			}
			
			RsError error = infoRequest.getError();
			boolean ok = error == null;
			log("onInfoLoadFinish: ok=%b", ok);
			Exception loadError = error;
			JSONObject json = null;
			if (ok) {
				json = infoRequest.getJson();
				// A server-side error found in the JSON only becomes lastError if the failure
				// branch below is reached; ok itself is left unchanged.
				loadError = YoServer.findServerSideError(json);
			}
			
			JSONObject localeInfoJson = null;
			if (ok) localeInfoJson = JsonUtil.getObject(json, "l");
			
			if (ok && localeInfoJson != null) {
				infoRequest.onFinishSignal.remove(this);
				infoRequest = null;
	            // A non-empty geoName from the chosen suggestion replaces the server's "name"
	            // before parsing, so the parsed info uses the name the user picked.
	            if(pendingLocation != null && !TextUtils.isEmpty(pendingLocation.geoName)) JsonUtil.putString(localeInfoJson, "name", pendingLocation.geoName);
				LocationInfo info = parseLocationInfo(localeInfoJson);
				if (info != null) {
					// Normalization and selection happen only when parsing returned info. A null
					// result leaves the panel open and shows no error.
					pendingLocation.locationKey = LocationUtil.normalizeId(pendingLocation.locationKey);
					selectLocation(pendingLocation);
				}
				
				return;
			}
			
			if (localeInfoJson == null && ok) Log2.error("location info node null!");
			
			// On failure the listener stays attached and infoRequest is kept, so retryLastError
			// can still find this request.
			e.markHandled();
			showError();
			failedTask = e;
			lastError = loadError;
		}
	};
	
	/**
	 * Handles the suggestions response. On error the request stays attached and non-null, which is
	 * what routes retryLastError to this branch. On success the listener detaches and the field
	 * clears before the cancelled check, so a cancelled task ends with no UI change.
	 */
	private EventListener suggestionsLoadedListener = new EventListener(){

		public void onEvent(Event event) {
			TaskEvent e = (TaskEvent)event;
			JsonLoadTask task = suggestionsRequest;

			hideProgress();
			
			Exception error = task.getError();
			
			boolean ok = error == null;
			log("onSuggestionsLoadFinish: success=%b", ok);
			
			if (!ok) {
				Log2.log("onLoadFinish(), error..." + "\n" + error.getMessage());
				e.markHandled();
				showError();
				lastError = error;
				failedTask = e;
				return;
			}
			suggestionsRequest.onFinishSignal.remove(this);
			suggestionsRequest = null;
			if (task.isCancelled()) return;
			JSONArray array = task.getJsonArray();
			log("onSuggestionsLoadFinish: size=%d", array.length());
			// An empty result shows the "nothing found" text only if a query is still set, and it
			// leaves searchResults unchanged.
			if (array.length() == 0) {
				if (searchQuery != null) {
					String s = RsLocale.format("Nothing was found for \"{0}\"", new String[] { searchQuery });
					searchView.showNoResults(s);
				}
				return;
			}
			// Each item's id is its array index. The title comes from "value", the subtitle holds
			// the whole item as a JSON string, and the key comes from "geoname_id".
			List<LocationSearchView.SuggestionItem> list = new ArrayList(array.length());
			for(int i = 0; i < array.length(); i++) {
				JSONObject itemJson;
				try {
					itemJson = (JSONObject)array.get(i);
                    String locationKey = itemJson.getString("geoname_id");
					String name = itemJson.getString("value");
					String itemValue = JsonUtil.toJsonString(itemJson);
                    String geoName = itemJson.getString("name");
					LocationSearchView.SuggestionItem item = new LocationSearchView.SuggestionItem();
					item.id = i;
					item.title = name;
					item.subtitle = itemValue;
					item.locationKey = locationKey;
                    item.geoName = geoName;
					list.add(item);
				}
				catch(JSONException j) {
					Log2.logException(j);
					break;
				}
				catch(Exception e2) {
					// In debug builds, other exceptions are rethrown wrapped with the request URL;
					// otherwise they end parsing the same way a JSON error does.
					if (Log2.debug) {
						RuntimeException runtimeException = new RuntimeException("searchUrl=" + task.getUrl());
						runtimeException.initCause(e2);
						throw runtimeException;
					}
					break;
				}
			}
			// Items parsed before a failure are still shown
			searchResults = list;
			showSuggestions(list);
		}
	};

    /**
     * Stores only the host and the location manager; the views are looked up on each open through
     * initViews.
     */
    public LocationSearchController(MainFragment host) {
        this.host = host;
        locationManager = Host.getInstance().getHostModel().getLocationManager();
    }
	
	/**
	 * Any running request is detached and cancelled, then the host reference is dropped.
	 */
	public void dispose() {
		if(infoRequest != null) {
			infoRequest.onFinishSignal.remove(infoLoadedListener);
			infoRequest.cancel();
			infoRequest = null;
		}
		if(suggestionsRequest != null) suggestionsRequest.onFinishSignal.remove(suggestionsLoadedListener);
		cancelRequests();
		// After dispose, any call that reaches findView or host will fail, so the controller must
		// not be opened again.
		host = null;
	}
	
    /**
     * Called on every open. It looks up the container and search view in the host activity and
     * subscribes a fresh set of handlers to the view's signals.
     */
    private void initViews() {

		searchContainer = findView(R.id.search_container);
		searchContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch on the container outside a transition closes the panel with no choice
				// made. Returning false leaves the touch unconsumed.
				if(!animating) chooseLocation(null, false);
				return false;
			}
		});
        searchView = (LocationSearchView)findView(R.id.search_view);
        searchView.backPressed.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                chooseLocation(null, false);
            }
        });

        searchView.textChanged.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				LocationSearchView.SearchTextEvent e = (LocationSearchView.SearchTextEvent)event;
				String filter = e.text;
				searchQuery = null;
				// Any earlier posted search is disarmed first, so only the latest text can start a
				// request.
				if(searchRunnable != null) searchRunnable.cancelled = true;
				// Short queries only filter the recent locations
				if(filter.length() == 0) {
					showRecentLocations();
				}
				else if(filter.length() < 3) {
					cancelRequests();
					resetSearch();
					filterRecents(filter);
				}
				else {
					searchQuery = filter;
					searchRunnable = new SearchRunnable();
					if(settingText) handler.post(searchRunnable);
					else handler.postDelayed(searchRunnable, searchDelayMs);
				}
			}
		});
		searchView.clearClicked.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				cancelRequests();
			}
		});

        searchView.searchSubmitted.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                LocationSearchView.SearchSubmitEvent e = (LocationSearchView.SearchSubmitEvent)event;
                // Submitting text hands it to the host's full search screen instead of searching
                // here; the result comes back through onSearchResult.
                chooseLocationId(e.text);
            }
        });

		searchView.voiceClicked.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				if(!animating) host.startVoiceSearch();
			}
		});
        boolean showVoiceSearchButton = host.isVoiceSearchAvailable();

        searchView.itemSelected.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                LocationSearchView.SuggestionSelectEvent e = (LocationSearchView.SuggestionSelectEvent)event;
                selectSuggestion(e.item);
            }
        });
        searchView.changeClicked.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                LocationSearchView.ItemChangeEvent e = (LocationSearchView.ItemChangeEvent)event;
                openLocationInfo(e.item);
            }
        });
        searchView.retryClicked.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                retryLastError();
            }
        });
        searchView.iconClicked.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                // Toggling a favorite marks the options dirty, which is reported to the host on
                // the next choice. The list is then rebuilt to refresh the icons.
                locationOptionsDirty = true;
                LocationSearchView.SuggestionItem item = ((LocationSearchView.ItemIconEvent)event).item;
                boolean selected = !item.selected;
                locationManager.setFavoriteLocation(item.locationKey, selected);
                showRecentLocations();
            }
        });

        searchView.setVoiceEnabled(showVoiceSearchButton);
    }

    /**
     * Resets the view state, then, if a failed request is still held, shows progress and passes
     * lastError back to the failed task's errorCallback with true. The two branches make the same
     * call and differ only in which request must still exist. If neither exists, nothing is
     * retried.
     */
    private void retryLastError() {
        searchView.setState(0);
        if(suggestionsRequest != null && failedTask != null && lastError != null) {
            showProgress();
            failedTask.errorCallback.handle(lastError, true);
        }
        else if(infoRequest != null && failedTask != null && lastError != null) {
            showProgress();
            failedTask.errorCallback.handle(lastError, true);
        }
    }

    /**
     * Passes the item's key, and whether it is the home entry, to the host's landscape organizer.
     */
    private void openLocationInfo(LocationSearchView.SuggestionItem item) {
        log("onInfoPressed: %s", item);
        Bundle b = new Bundle();
        b.putString("id", item.locationKey);
        b.putBoolean("extra_is_home", item.isCurrent);
        host.openLandscapeOrganizer(b);
    }

    /**
     * If the info is already cached, the key is normalized and the item selected at once.
     * Otherwise the item is kept in pendingLocation and the selection finishes in
     * infoLoadedListener.
     */
    private void selectSuggestion(LocationSearchView.SuggestionItem item) {
        log("onSuggestionSelected: %s", item);
        String geoId = item.locationKey;

		LocationInfoCollection lic = LocationInfoCollection.geti();
        LocationInfo info = lic.get(geoId);
        if(info == null) {
			this.pendingLocation = item;
			loadLocationInfo(geoId);
            return;
        }
        item.locationKey = LocationUtil.normalizeId(geoId);
		selectLocation(item);
	}

	@Nullable
	private LocationInfo parseLocationInfo(JSONObject locationInfoJson) {
		LocationInfoCollection lic = LocationInfoCollection.geti();
		LocationInfo info = null;
		try {
			info = lic.readServerInfoFromJson(locationInfoJson);
			info.setName(info.getServerInfo().getName());
		}
		catch (JSONException e) {
		}
		
		if (info == null) {
			Log2.error("LocationOrganizerActivity.onActivityResult(), info is null, skipped");
		}
		
		return info;
	}
	
    private void selectLocation(@Nullable LocationSearchView.SuggestionItem item) {
        if(item == null) chooseLocation(null, false);
        else chooseLocation(item.locationKey, item.isCurrent);
    }

    /**
     * A null id closes the panel at once; a real id fades it out. In both cases the host gets the
     * id, the home flag and locationOptionsDirty after close has started. Choices made during a
     * transition are dropped.
     */
    private void chooseLocation(@Nullable String id, boolean isHomeOption) {
        if(animating) return;
        if(id == null) {
            close(true);
            host.onLocationSelected(null, isHomeOption, locationOptionsDirty);
        }
        else {
            if(useIpLocation) isHomeOption = true;
            close(false);
            host.onLocationSelected(id, isHomeOption, locationOptionsDirty);
        }
    }

    /**
     * Cancels and drops any earlier info request, then loads details for one id. For example, id
     * "123" with language "en" gives "...index.pl?request=world&id=123&version=2&lang=en". The
     * suggestions are cleared before the progress state is shown.
     */
    private void loadLocationInfo(String geoId) {
        log("loadInfo: %s", geoId);
        if(infoRequest != null) {
            infoRequest.cancel();
            infoRequest = null;
        }
        String scriptUrl = YoServer.geti().getServerUrl() + "/cgi-bin/wimo/server/index.pl";
        String url = scriptUrl + "?request=world&id=" + geoId + "&version=2";
		String lang = RsLocale.normalizeLocale(RsLocale.getCurrentLocale());
        url += "&lang=" + lang;
        infoRequest = new JsonLoadTask(url);
        infoRequest.onFinishSignal.add(infoLoadedListener);
        infoRequest.start();
        resetSearch();
        showProgress();
    }

    public boolean isVisible() {
        return visible;
    }

	public void resetSuggestions() {
		showRecentLocations();
	}

    /**
     * Reads "extraLocationId" from the result intent. A missing or empty id leaves the panel as it
     * is.
     */
    public void onSearchResult(Intent data) {
        String locationId = data.getStringExtra("extraLocationId");
        if(!TextUtils.isEmpty(locationId)) {
            log("onLocationSearchResult: %s", locationId);
            chooseLocation(locationId, false);
        }
    }

    private void chooseLocationId(String locationId) {
        host.openLocationSearch(locationId);
    }

    /**
     * settingText is true only for the duration of setText, so a textChanged event raised inside
     * it posts the search with no delay.
     */
    public void setSearchText(String filter) {
        settingText = true;
        searchView.setText(filter);
        settingText = false;
    }

    /**
     * Clears the server results and the view, and sets state 0, the same state hideProgress uses.
     */
    private void resetSearch() {
        searchResults = null;
        searchView.reset();
        searchView.setState(0);
    }

    /**
     * Cancels the running suggestions request and disarms the posted search, so neither can update
     * the view afterwards.
     */
    private void cancelRequests() {
        if(suggestionsRequest != null) suggestionsRequest.cancel();
        suggestionsRequest = null;
        if(searchRunnable != null) searchRunnable.cancelled = true;
        searchRunnable = null;
    }

    /**
     * Replaces any running request with a new one capped at 30 results in the current locale. When
     * the previous results are non-empty, they stay visible and no progress state is shown.
     */
    private void searchLocations(String filter) {
        log("search: %s", filter);
        cancelRequests();
        if(filter == null) return;
        String requestUrl;
        requestUrl = LocationSearchActivity.buildSearchUrl(YoServer.geti().locationServerUrl, filter, RsLocale.normalizeLocale(RsLocale.getCurrentLocale()), 30);
        CoreUtil.assertNotNull(requestUrl, "searchUrl null");
        if(requestUrl == null) return;
        boolean fastSearch = filter.length() >= 3 && searchResults != null && !searchResults.isEmpty();
        if(!fastSearch) showProgress();
        suggestionsRequest = new JsonLoadTask(requestUrl);
        suggestionsRequest.onFinishSignal.add(suggestionsLoadedListener);
        suggestionsRequest.start();
    }

    private void showProgress() {
		log("showProgress");
		searchView.setState(1);
    }

	private void log(String message, Object... args) {
		Log2.logWithTag("LocationSearchController", message, args);
	}

    private void showRecentLocations() {
        List<LocationSearchView.SuggestionItem> list = collectLocations();
		searchView.setSuggestions(list);
    }

    /**
     * Matches by case-insensitive prefix. The home entry's "Home: " prefix is removed first, so
     * "lon" matches "Home: London".
     */
    private void filterRecents(String filter) {
        List<LocationSearchView.SuggestionItem> list = collectLocations();
        List<LocationSearchView.SuggestionItem> result = new ArrayList();
        filter = filter.toLowerCase();
        int l = list.size();
        LocationSearchView.SuggestionItem item;
        String title;
        String normTitle;
        for(int i = 0; i < l; i++) {
            item = list.get(i);
            title = item.title;
            if(item.isCurrent) title = title.replace(getHomePrefix(), "");
            normTitle = title.toLowerCase();
            if(normTitle.startsWith(filter)) result.add(item);
        }

		searchView.setSuggestions(result);
    }

    private View findView(int id) {
        // Looks up views in the host activity's hierarchy, so the host must not have been
        // disposed.
        return host.getActivity().findViewById(id);
    }

    /**
     * Returns true when the back press closed the panel and false when the panel was not visible.
     */
    public boolean handleBack() {
        if(visible) chooseLocation(null, false);
        else return false;
        return true;
    }

	private boolean locationOptionsDirty;

	/**
	 * useIpLocation and the dirty flag are reset even when the call then returns early because a
	 * transition is running. The keyboard and focus are requested right away, not after the reveal
	 * ends.
	 */
	public void open(boolean useIpLocation) {
		this.useIpLocation = useIpLocation;
		locationOptionsDirty = false;
		log("open: myIsAnimating=%b, myIsVisible=%b", animating, visible);
		if (animating) return;
		CoreUtil.assertTrue(!visible, "illegal state");
		visible = true;
		animating = true;
		initViews();
		showRecentLocations();
		View focusView = searchView.findViewById(R.id.suggestions_section);
		revealAnimation = new ViewAnimationHelper(searchContainer);
        revealAnimation.startEvent.add(new EventListener() {
            @Override
            public void onEvent(Event event) {

            }
        });
        revealAnimation.endEvent.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                onOpenFinished();
            }
        });
		revealAnimation.transitionTo(focusView);
		searchView.showKeyboard();
        searchView.focusSearch();
	}

    private void onOpenFinished() {
        revealAnimation = null;
        animating = false;
        openFinishSignal.dispatch(null);
    }

    /**
     * Requires the panel to be visible. It detaches the view handlers, then finishes at once or
     * after a fade-out.
     */
    public void close(boolean immediate) {
		log("close: myIsAnimating=%b, myIsVisible=%b", animating, visible);
		if (animating) return;
		CoreUtil.assertTrue(visible, "illegal state");
		visible = false;
		animating = true;
        removeListeners();

        if(immediate) {
            onCloseFinished();
        }
        else {
            revealAnimation = new ViewAnimationHelper(searchContainer);
            revealAnimation.endEvent.add(new EventListener() {
                @Override
                public void onEvent(Event event) {
                    onCloseFinished();
                }
            });
            revealAnimation.fadeOut();
        }
	}

    private void removeListeners() {
        searchView.backPressed.clear();
        searchView.voiceClicked.clear();
        searchView.retryClicked.clear();
        searchView.itemSelected.clear();
        searchView.searchSubmitted.clear();
        searchView.clearClicked.clear();
        searchView.changeClicked.clear();
    }

    /**
     * Hides the container and suggestions and cancels pending searches. animating is cleared last,
     * just before the signal, so a listener may reopen the panel.
     */
    private void onCloseFinished() {
        searchContainer.setVisibility(View.INVISIBLE);
        searchView.hideSuggestions();
        cancelRequests();
        animating = false;
        revealAnimation = null;
        closeFinishSignal.dispatch(null);
    }

	private final LocationManager locationManager;
	
    /**
     * In IP mode the list has at most one item, with id 0 and no info action. Otherwise the first
     * item is the home entry: it has id -1, is marked current, and shows "Home: name", or "Home ?"
     * when the home id can't be resolved. With geolocation enabled and a last geo id known, that
     * id and the near-me icon replace the home id. Recents follow, skipping ids with no cached
     * info and marking favorites as selected.
     */
    private List<LocationSearchView.SuggestionItem> collectLocations() {
		List<LocationSearchView.SuggestionItem> locations;
        if(useIpLocation) {
            locations = new ArrayList();
			IpLocationInfo info = locationManager.getIpLocationInfo();
			if (info != null) {
				LocationInfo locationInfo = LocationInfoCollection.geti().get(info.getLocationId());

                LocationSearchView.SuggestionItem item = new LocationSearchView.SuggestionItem();
				item.id = 0;
				item.title = locationInfo.getName();
				item.locationKey = locationInfo.getId();
                item.hasInfo = false;
                locations.add(item);
			}
        }
        else {
			List<String> ids = locationManager.getRecentLocations();
			LocationInfoCollection infoCollection = LocationInfoCollection.geti();
			locations = new ArrayList<LocationSearchView.SuggestionItem>(ids.size());
            String homeId = locationManager.resolveId(Location.ID_HOME);
            LocationSearchView.SuggestionItem item = new LocationSearchView.SuggestionItem();
            item.iconRes = R.drawable.ic_home_grey600_24dp;
            if(locationManager.isGeoLocationEnabled() && locationManager.getLastGeoLocationId() != null) {
                homeId = locationManager.getLastGeoLocationId();
                item.iconRes = R.drawable.ic_near_me_grey_24dp;
            }
            LocationInfo info = homeId == null ? null : LocationInfoCollection.geti().get(homeId);
            String title = info == null ? null : getHomePrefix() + info.getName();
            if(title == null) title = RsLocale.translate("Home") + " ?";
            item.id = -1;
            item.title = title;
            item.locationKey = info == null ? null : info.getId();
            item.hasInfo = true;
            item.isCurrent = true;
			locations.add(item);
			int l = ids.size();
			for ( int i = 0; i < l; i++) {
				String locationId = ids.get(i);
				LocationInfo recentInfo = infoCollection.get(locationId);
				if (recentInfo == null) {
                    Log2.error(String.format("collectRecents: info null for id %s", locationId));
					continue;
				}
				item = new LocationSearchView.SuggestionItem();
				item.id = i;
				item.title = recentInfo.getName();
				item.locationKey = recentInfo.getId();
                item.hasInfo = true;
				item.iconRes = R.drawable.ic_favorite_border_grey_24dp;
                if(locationManager.isFavorite(locationId)) {
                    item.iconRes = R.drawable.ic_favorite_grey_24dp;
                    item.selected = true;
                }
				locations.add(item);
			}
            boolean home0 = false;
            if(home0) {
                int index = locations.indexOf(null);
                locations.remove(index);
                locations.add(0, null);
            }
		}

		return locations;
	}

    /**
     * Used both to build and to strip the home title, so filterRecents removes exactly the text
     * collectLocations added.
     */
    private String getHomePrefix() {
        return RsLocale.translate("Home") + ": ";
    }

	private void showSuggestions(List<LocationSearchView.SuggestionItem> list) {
        log("showSuggestions: count %d", list.size());
        searchView.setState(0);
        searchView.setSuggestions(list);
    }

	private void hideProgress() {
		log("hideProgress");
        searchView.setState(0);
    }

    private void showError() {
		log("showError");
        searchView.showError(RsLocale.translate("Error"));
    }

	/**
	 * Created on the thread that constructs the controller and uses that thread's Looper, so
	 * posted searches run there.
	 */
	private Handler handler = new Handler();
    private long searchDelayMs = 500L;
	
	/**
	 * Reads searchQuery when it runs, so it always searches the latest query or does nothing once
	 * it has been flagged cancelled.
	 */
	private class SearchRunnable implements Runnable {
		public boolean cancelled;

		@Override
		public void run() {
			if(cancelled) return;
			searchLocations(searchQuery);
		}
	}

}
