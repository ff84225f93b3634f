/*
 * Lets the user arrange a list of saved locations, pick a home location or switch the header to
 * the device's current location, and hands the outcome back to the caller. onCreate reads the
 * starting ids, home id, selected id and geo info from intent extras. It builds a RecyclerView of
 * LocationOrganizerItem through the inner adapter, with drag to reorder and swipe to remove. New
 * ids come back from LocationSearchActivity or from view intents; ids unknown to
 * LocationInfoCollection are first fetched from the server by a JsonLoadTask, then added as a row
 * or applied as home according to requestMode. finishWithResult packs the ordered ids, homeId,
 * selectedId and geo info into the result; an instance launched with a search or view action only
 * stashes it in static fields and finishes at once.
 */
package yo.host.ui.location.organizer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.lang.reflect.Field;
import java.util.ArrayList;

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

import yo.app.R;
import yo.host.Host;
import yo.host.ui.ToolbarActivity;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;

public class LocationOrganizerActivity extends ToolbarActivity {
    /**
     * Static handoff between instances: set by an instance launched with ACTION_SEARCH or
     * ACTION_VIEW just before it finishes, replayed in onResume and cleared in onPause, so it is
     * acted on at most once per resume.
     */
    public static String pendingAction = null;
    /**
     * Query text for a stashed ACTION_SEARCH; read by onResume only while pendingAction is
     * ACTION_SEARCH.
     */
    public static String searchQuery = null;
    /**
     * Data string for a stashed ACTION_VIEW; onResume passes it to handleJsonLocation.
     */
    public static String viewDataString = null;
    /**
     * The two search codes are also copied into requestMode, which decides whether a resolved
     * location becomes a list row or the home location.
     */
    private static final int REQUEST_SEARCH_LOCATION = 0;
    private static final int REQUEST_SEARCH_HOME = 1;
    /**
     * Code used for LocationPropertiesActivity; onActivityResult treats any code other than these
     * three as carrying server location JSON.
     */
    private static final int REQUEST_EDIT_LOCATION = 3;
    private String serverScriptUrl;
    private ArrayList<String> locationIds;
    /**
     * Last search request code received; defaults to 0, which equals REQUEST_SEARCH_LOCATION, so a
     * view intent handled before any search adds a row rather than setting home.
     */
    private int requestMode;
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startSearch("", REQUEST_SEARCH_LOCATION);
        }
    };
    /**
     * Attached to the header info button, whose tag is geoLocationInfo, so showItemMenu builds the
     * header variant of the menu.
     */
    private View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showItemMenu(v);
        }
    };
    /**
     * Called by each row's info button with the whole row view, whose tag is the row's
     * LocationOrganizerItem.
     */
    private View.OnClickListener itemInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showItemMenu(v);
        }
    };
    private PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            int id = menuItem.getItemId();
            boolean handled = false;
            // selectedTag was stored by showItemMenu just before the popup opened; anything that
            // is not a row item, including the geo info or null, selects the header actions.
            Object selectedTag = LocationOrganizerActivity.this.selectedTag;
            if (!(selectedTag instanceof LocationOrganizerItem)) {
                if (id == R.id.change) {
                    startSearch("", REQUEST_SEARCH_HOME);
                    handled = true;
                } else if (id == R.id.properties) {
                    Intent intent = createPropertiesIntent(null);
                    // The header edits the home location, or the detected geo location while
                    // geolocation is on; with no id either way it stops with an exception rather
                    // than opening an empty editor.
                    String id2 = homeId;
                    if (geoLocationEnabled) {
                        id2 = geoLocationInfo.getLocationId();
                    }
                    if (id2 == null) {
                        throw new RuntimeException("locationId is null, myGeoLocationInfo..."+geoLocationInfo);
                    }
                    intent.putExtra("id", id2);
                    // The header location cannot be deleted from the properties screen, while list
                    // rows pass canDelete true.
                    intent.putExtra("canDelete", false);
                    startActivityForResult(intent, REQUEST_EDIT_LOCATION);
                    handled = true;
                }
            } else {
                LocationOrganizerItem item = (LocationOrganizerItem) selectedTag;
                if (id == R.id.remove) {
                    Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("action").setAction("removeLocation").setLabel("popup").build());
                    removeItem(item);
                    adapter.notifyDataSetChanged();
                    // Clearing the tag means the dismiss listener will not look up the removed
                    // row, since it only acts when the tag is still a row item.
                    LocationOrganizerActivity.this.selectedTag = null;
                    handled = true;
                } else if (id == R.id.properties) {
                    Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("action").setAction("locationProperties").setLabel("popup").build());
                    Intent intent = createPropertiesIntent(item);
                    intent.putExtra("id", item.locationId);
                    intent.putExtra("name", item.label);
                    intent.putExtra("canDelete", true);
                    startActivityForResult(intent, REQUEST_EDIT_LOCATION);
                    handled = true;
                } else if (id == R.id.set_as_home) {
                    Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("action").setAction("setAsHome").setLabel("popup").build());
                    // setHomeLocation also turns geolocation off, so the header switches from the
                    // current location to this row.
                    setHomeLocation(item.locationId);
                    updateHomeName();
                    handled = true;
                }
            }
            return handled;
        }
    };
    private PopupMenu.OnDismissListener popupDismissListener = new PopupMenu.OnDismissListener() {
        @Override
        public void onDismiss(PopupMenu menu) {
            // Undoes the row highlight that showItemMenu set, finding the row view by the item's
            // list index.
            if (selectedTag instanceof LocationOrganizerItem) {
                LocationOrganizerItem item = (LocationOrganizerItem) selectedTag;
                int i = LocationOrganizerActivity.this.items.indexOf(item);
                View view = recyclerView.getChildAt(i);
                if (view != null) {
                    view.setSelected(false);
                }
            }
            // Both fields are cleared so the next showItemMenu does not try to dismiss a popup
            // that is already gone.
            LocationOrganizerActivity.this.popupMenu = null;
            LocationOrganizerActivity.this.selectedTag = null;
        }
    };
    private View.OnClickListener homeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With geolocation off and no home yet, the header opens a search in home mode;
            // otherwise it returns Location.ID_HOME as the chosen location.
            if (!geoLocationEnabled && homeId == null) {
                startSearch("", REQUEST_SEARCH_HOME);
            } else {
                finishWithResult(Location.ID_HOME);
            }
        }
    };
    private CompoundButton.OnCheckedChangeListener geoSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @SuppressLint("NewApi")
        @Override
        public void onCheckedChanged(CompoundButton view, boolean isChecked) {
            // setupGeoLocationHeader calls setChecked before onCreate assigns the adapter, so a
            // change fired then is ignored here.
            if (adapter == null) {
                // skip the very first call
                return;
            }
            boolean checked = geoLocationSwitch.isChecked();
            setGeoLocationEnabled(checked);
            if (checked) {
                // Request code 1 is checked in onRequestPermissionsResult, which turns the switch
                // back off when the permission is denied; this method does not wait for the
                // answer.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) && (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1);
                }
                LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
                // When the device's location services are off, the system location settings screen
                // is opened; a device without that screen is simply ignored.
                if(!locationManager.isAndroidGeoLocationEnabled()) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException anfe) {
                        // do nothing; forget it
                    }
                }
            } else {
                // Turning geolocation off with no home set keeps the last detected place as home,
                // so the header still names a location.
                if(homeId == null && geoLocationId != null) {
                    homeId = geoLocationId;
                }
            }
            updateHomeName();
        }
    };
    /**
     * Id and name of the location being fetched; requestListener reads them once the server
     * answers.
     */
    private String pendingLocationId;
    private String pendingLocationName;
    private EventListener requestListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // Runs when serverRequest finishes; the progress spinner is hidden on every path,
            // including cancel and error.
            final TaskEvent event = (TaskEvent) e;
            searchProgressContainer.setVisibility(View.GONE);
            // A cancelled request is detached and dropped without touching the content views.
            if (serverRequest.isCancelled()) {
                serverRequest.onFinishSignal.remove(this);
                serverRequest = null;
                return;
            }
            Exception error = serverRequest.getError();
            JSONObject json = null;
            if (error == null) {
                json = serverRequest.getJson();
                // A response that loaded but reports a server-side error is handled the same as a
                // transport error.
                error = YoServer.findServerSideError(json);
            }
            if (error != null) {
                // On error the listener stays attached and serverRequest is kept, so the retry
                // started through the event's errorCallback reports back here.
                event.consume(); //we errored
                final Exception exception = error;
                errorView.setVisibility(View.VISIBLE);
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchProgressContainer.setVisibility(View.VISIBLE);
                        event.errorCallback.call(exception, true);
                    }
                });

                return;
            }


            showContent();
            serverRequest.onFinishSignal.remove(this);
            serverRequest = null;
            // The pending name is written into the "l" object before parsing, so it replaces any
            // name field the server sent.
            JSONObject infoJson = JsonUtil.getObject(json, "l");
            if (pendingLocationName != null) {
                JsonUtil.putString(infoJson, "name", pendingLocationName);
            }
            handleServerInfo(pendingLocationId, infoJson);
        }
    };
    private boolean readOnly = false;
    /**
     * When true, addLocationItem ends the activity with the newly added id as the selection.
     */
    private boolean selectOnChoice = false;
    private SwitchCompat geoLocationSwitch;
    private ItemTouchHelper itemTouchHelper;
    private LocationItemAdapter adapter;
    private ArrayList<LocationOrganizerItem> items;
    private TextView homeNameView;
    private TextView currentLocationView;
    private RecyclerView recyclerView;

    /**
     * Id of the row to highlight on open; matched case-insensitively by indexOfSelected.
     */
    private String selectedId;
    /**
     * Id of the detected current location; shown in the header and edited from it while
     * geoLocationEnabled is true.
     */
    private String geoLocationId;
    private String homeId;
    private GeoLocationInfo geoLocationInfo;
    private boolean geoLocationVisible = true;
    /**
     * Starts false and is changed only by setGeoLocationEnabled; the switch is shown on only when
     * this and the device's location services are both on.
     */
    private boolean geoLocationEnabled = false;
    private View geoLocationView;
    private PopupMenu popupMenu;
    /**
     * Tag of the view whose popup is open: a LocationOrganizerItem for rows, or the header's
     * GeoLocationInfo.
     */
    private Object selectedTag;
    private LinearLayout searchProgressContainer;
    private JsonLoadTask serverRequest;
    private View errorView;
    private Button retryButton;
    private SearchView searchView;
    private ImageButton infoButton;
    private ImageView closeButton;
    private Drawable closeIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        // An instance started for a search or view intent builds no UI: it stashes the data in the
        // static fields, returns RESULT_OK with the same intent and finishes, leaving onResume to
        // replay it.
        if (Intent.ACTION_SEARCH.equals(action) || Intent.ACTION_VIEW.equals(action)) {
            if (Intent.ACTION_SEARCH.equals(action)) {
                searchQuery = intent.getStringExtra(SearchManager.QUERY);
            }
            if (Intent.ACTION_VIEW.equals(action)) {
                viewDataString = intent.getDataString();
            }
            pendingAction = action;
            setResult(Activity.RESULT_OK, intent);
            finish();
            return;
        }
        serverScriptUrl = intent.getStringExtra("serverScriptUrl");
        locationIds = intent.getStringArrayListExtra("yo.app.ids");
        geoLocationInfo = (GeoLocationInfo) intent.getSerializableExtra("geoLocationInfo");
        // The geo location must already be known locally; finishWithResult repeats this check
        // before returning it.
        if(geoLocationInfo != null && geoLocationInfo.getLocationId() != null && LocationInfoCollection.geti().get(geoLocationInfo.getLocationId()) == null) {
            throw new RuntimeException("no info for geo locationId="+geoLocationInfo.getLocationId());
        }
        readOnly = intent.getBooleanExtra("readOnly", false);
        selectOnChoice = intent.getBooleanExtra("selectOnChoice", false);
        selectedId = intent.getStringExtra("selectedId");
        geoLocationId = intent.getStringExtra("geoLocationId");
        homeId = intent.getStringExtra("homeId");
        // A missing serverScriptUrl extra aborts creation with an exception.
        if (serverScriptUrl == null) {
            throw new RuntimeException("myServerScriptUrl is null");
        }
        setContentView(R.layout.location_organizer_layout);

        getToolbar().setNavigationIcon(DrawableCompat.wrap(ContextCompat.getDrawable(this, R.drawable.ic_up)));

        searchView = (SearchView) findViewById(R.id.search_view);
        setupSearch();
        // Rows are dragged vertically to reorder and swiped horizontally to remove.
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP|ItemTouchHelper.DOWN, ItemTouchHelper.LEFT|ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                LocationOrganizerItem item = items.get(fromPosition);
                // The list is reordered first and then the move is reported, so the adapter's
                // positions match the list when it next binds.
                items.remove(fromPosition);
                items.add(toPosition, item);

                LocationOrganizerActivity.this.recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);
                String locationId = item.locationId;
                LocationInfo info = null;
                if(locationId != null) {
                    info = LocationInfoCollection.geti().get(locationId);
                }
                if(info != null) {
                    // A dragged row stops being a demo entry, so addLocationItem no longer inserts
                    // new rows in front of it.
                    info.setDemo(false);
                }
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int index) {
                int position = viewHolder.getAdapterPosition();
                Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("action").setAction("removeLocation").setLabel("swipe").build());
                // Swiping removes the row at once with no confirmation, and homeId is left as it
                // was.
                items.remove(position);
                adapter.notifyItemRemoved(position);
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.orginaizerList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        itemTouchHelper.attachToRecyclerView(recyclerView);


        geoLocationView = (View) findViewById(R.id.geo_location);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_actionbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Needs geoLocationView already found; it runs before the adapter exists, which
        // geoSwitchListener relies on to skip the first change.
        setupGeoLocationHeader();
        items = new ArrayList<LocationOrganizerItem>();

        if (locationIds != null) {
            for (String id : locationIds) {
                LocationOrganizerItem item = new LocationOrganizerItem(id);
                items.add(item);
            }
        }

        adapter = new LocationItemAdapter();
        recyclerView.setAdapter(adapter);
        // -1 when selectedId matches no row, so no row is highlighted.
        adapter.setSelectedPosition(indexOfSelected());
        if(locationIds != null && locationIds.indexOf(selectedId) != -1) {
        }
        searchProgressContainer = (LinearLayout) findViewById(R.id.search_progress_container);
        errorView = (View) findViewById(R.id.errorView);
        errorView.setVisibility(View.GONE);
        ((TextView) errorView.findViewById(R.id.label)).setText(RsLocale.translate("Error"));
        retryButton = (Button) findViewById(R.id.retryButton);
        retryButton.setText(RsLocale.translate("Retry"));
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(searchClickListener);
        // setupSearch expands the SearchView, so focus is moved to the list to keep the search
        // field from taking it at start.
        searchView.clearFocus();
        recyclerView.requestFocus();
    }

    /*
  Return first index of selected item, -1 if not found
   */
    private int indexOfSelected() {
        // Compares case-insensitively and skips rows with a null id; a null selectedId never
        // matches, so the result is -1. Example: ids ["a1","B2"] with selectedId "b2" gives 1.
        int index = -1;
        for(LocationOrganizerItem item: items) {
            if(item.locationId != null && item.locationId.equalsIgnoreCase(selectedId)) {
                return items.indexOf(item);
            }
        }
        return index;
    }


    private void setupSearch() {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconified(false);
        try {
            // The close button is reached through SearchView's private mCloseButton field by
            // reflection; if that fails the error is logged and closeButton stays null, which
            // onQueryTextChange checks for.
            Field closeButtonField = SearchView.class.getDeclaredField("mCloseButton");
            closeButtonField.setAccessible(true);
            closeButton = (ImageView) closeButtonField.get(searchView);
            closeIcon = closeButton.getDrawable();
            // The close button stays disabled and transparent while the query is empty; its
            // original icon is kept in closeIcon to restore later.
            closeButton.setEnabled(false);
            closeButton.setImageDrawable(getResources().getDrawable(R.drawable.transparent));
        }
        catch (Exception e) {
            Log2.log("Error finding close button", e);
        }

        searchView.setQueryHint(RsLocale.translate("Location Search"));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted query opens LocationSearchActivity in normal add mode rather than
                // searching in place.
                searchView.clearFocus();
                LocationOrganizerActivity.this.startSearch(query, REQUEST_SEARCH_LOCATION);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Example: typing "p" enables the button and restores closeIcon; clearing back to
                // "" hides it again.
                boolean enabled = newText.length() != 0;
                if(closeButton != null) {
                    closeButton.setEnabled(enabled);
                    closeButton.setImageDrawable(enabled ? closeIcon : getResources().getDrawable(R.drawable.transparent));
                }
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the finish event of a pending fetch from reaching views of a destroyed
        // activity.
        if (serverRequest != null) {
            serverRequest.cancel();
            serverRequest = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Search and view intents delivered to this running instance are handled directly, without
        // the static handoff used in onCreate.
        if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
            this.startSearch(intent.getStringExtra(SearchManager.QUERY), REQUEST_SEARCH_LOCATION);
        }

        if(Intent.ACTION_VIEW.equals(intent.getAction()))  {
            //parsing JSON object from intent
            handleJsonLocation(intent.getDataString());

        }
    }

    private void handleJsonLocation(String json) {
        //handling errors
        if("error".equals(json)) return;

        JSONObject j = null;
        try {
            j = new JSONObject(json);
        } catch (JSONException e) {
            Log2.log(e);
        }
        // The "geoname_id" field is normalized into a location id, which resolveLocation looks up
        // locally before asking the server.
        json = LocationUtil.normalizeId(JsonUtil.getString(j,"geoname_id"));
        String locationName = JsonUtil.getString(j,"name");

        //resolving location
        resolveLocation(json, locationName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing here means a stashed action is replayed by one resume only.
        pendingAction = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log2.log( "LocationOrganizerActivity.onResume(), ourHackBadDeviceSearchAction="+LocationOrganizerActivity.pendingAction);
        if (LocationOrganizerActivity.pendingAction != null) {
            if (Intent.ACTION_SEARCH.equals(LocationOrganizerActivity.pendingAction))  {
                this.startSearch(searchQuery, REQUEST_SEARCH_LOCATION);
            }
            if(Intent.ACTION_VIEW.equals(LocationOrganizerActivity.pendingAction))  {
                //parsing JSON object from intent
                handleJsonLocation(viewDataString);
            }
        }
        LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();

        // The listener is removed while the switch is synced so that setChecked does not request
        // permissions or open settings as a user toggle would.
        geoLocationSwitch.setOnCheckedChangeListener(null);
        geoLocationSwitch.setChecked(geoLocationEnabled && locationManager.isAndroidGeoLocationEnabled());
        geoLocationSwitch.setOnCheckedChangeListener(this.geoSwitchListener);
    }

    private void startSearch(String query, int requestCode) {
        Intent intent = new Intent(this, LocationSearchActivity.class);
        // CLEAR_TOP with ACTION_SEARCH and the query; the chosen id returns through
        // onActivityResult under the given request code.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        String locationServerUrl = YoServer.geti().locationServerUrl;
        // Without a location server URL no search screen is opened; the call is only logged.
        if (locationServerUrl == null) {
            Log2.error( "locationServerUrl is null, skipped");
            return;
        }
        intent.putExtra("extraServerUrl", locationServerUrl);
        intent.putExtra("extraLanguage", RsLocale.normalizeLocale(RsLocale.getCurrentLocale()));
        startActivityForResult(intent, requestCode);
    }


    /**
     * Hides the header and list while a server fetch runs; showContent restores them when the
     * fetch succeeds.
     */
    private void hideContent() {
        if(geoLocationView == null) {
            throw new RuntimeException("myGeoLocationView is null, myServerUrl="+serverScriptUrl);
        }
        geoLocationView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }


    private void showContent() {
        // The header comes back only when geoLocationVisible is true; the error view is hidden
        // again after a successful retry.
        geoLocationView.setVisibility(geoLocationVisible ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }


    @SuppressLint("NewApi")
    private void setupGeoLocationHeader() {
        // The home area, the current-location title and the home name area all share
        // homeClickListener.
        View homeView = geoLocationView.findViewById(R.id.home_bottom);
        homeView.setOnClickListener(homeClickListener);

        String myLocationText = RsLocale.translate("Current Location");
        currentLocationView = (TextView) this.geoLocationView.findViewById(R.id.title_current_location);
        currentLocationView.setText(myLocationText);
        currentLocationView.setEnabled(geoLocationEnabled);
        currentLocationView.setOnClickListener(homeClickListener);


        homeNameView = (TextView) this.geoLocationView.findViewById(R.id.name_home);


        updateHomeName();

        View homeTopView = this.geoLocationView.findViewById(R.id.home_top);
        homeTopView.setOnClickListener(homeClickListener);

        infoButton = (ImageButton) geoLocationView.findViewById(R.id.info_button);
        infoButton.setOnClickListener(infoClickListener);
        // The header info button carries geoLocationInfo as its tag, which is how showItemMenu
        // tells it apart from a row.
        infoButton.setTag(geoLocationInfo);

        geoLocationSwitch = (SwitchCompat) geoLocationView.findViewById(R.id.switch_geo_location);
        geoLocationSwitch.setOnCheckedChangeListener(geoSwitchListener);
        LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();

        // setChecked here can fire geoSwitchListener, which returns early because the adapter is
        // not created yet.
        geoLocationSwitch.setChecked(geoLocationEnabled && locationManager.isAndroidGeoLocationEnabled());
    }

    private void showItemMenu(View view) {
        Object tag = view.getTag();
        // Any tag that is not a row item, including a null geo info, opens the header menu.
        boolean isGeoLocation = !(tag instanceof LocationOrganizerItem);
        // Only one popup is kept open: an earlier one is dismissed and its selection dropped
        // before building the new one.
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
            selectedTag = null;
        }
        // The popup is anchored to the info_button inside the clicked view; for the header button
        // findViewById returns the button itself.
        View buttonView = view.findViewById(R.id.info_button);
        if (buttonView == null) throw new RuntimeException("buttonView is null");
        PopupMenu popup = new PopupMenu(this, buttonView);
        popup.getMenuInflater().inflate(R.menu.location_organizer_item_menu, popup.getMenu());
        Menu menu = popup.getMenu();
        // Rows show Remove, Properties and Set as Home; the header shows Select a location and
        // Properties.
        MenuItem item = menu.findItem(R.id.remove);
        item.setTitle(RsLocale.translate("Remove"));
        if (isGeoLocation) {
            item.setVisible(false);
        }
        item = menu.findItem(R.id.change);
        item.setTitle(RsLocale.translate("Select a location"));
        boolean change = !isGeoLocation;
        if (change) {
            item.setVisible(false);
        }
        item = menu.findItem(R.id.properties);
        item.setTitle(RsLocale.translate("Location Properties"));
        // && binds tighter than ||, so Properties is hidden for the header when geolocation is on
        // without a geo id, or when there is no home id. Example: header with homeId null stays
        // hidden even if geolocation is on with a geo id.
        boolean editDisabled = isGeoLocation && (geoLocationEnabled && geoLocationId == null || homeId == null);
        if(editDisabled) {
            item.setVisible(false);
        }
        MenuItem setAsHomeItem = menu.findItem(R.id.set_as_home);
        setAsHomeItem.setTitle(RsLocale.translate("Set as Home"));
        if (isGeoLocation) {
            setAsHomeItem.setVisible(false);
        }
        popup.setOnMenuItemClickListener(menuItemClickListener);
        popup.setOnDismissListener(popupDismissListener);

        if (!isGeoLocation) {
            // Highlights the row while its menu is open; popupDismissListener clears the
            // highlight.
            view.setSelected(true);
        }
        popupMenu = popup;
        selectedTag = tag;
        popup.show();
    }

    private Intent createPropertiesIntent(LocationOrganizerItem item) {
        Intent intent = new Intent(this, LocationPropertiesActivity.class);
        // Callers add the id, name and canDelete extras before starting it with
        // REQUEST_EDIT_LOCATION.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private void setGeoLocationEnabled(boolean value) {
        // Returns early when nothing changes, so repeated calls do not rebind the whole list.
        if (geoLocationEnabled == value) return;
        this.geoLocationEnabled = value;
        currentLocationView.setEnabled(value);
        adapter.notifyDataSetChanged();
        updateHomeName();
    }

    private LocationOrganizerItem findItemById(String id) {
        LocationOrganizerItem sought = null;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            LocationOrganizerItem item = items.get(i);
            // Null-safe comparison; returns the first matching row, or null when no row has that
            // id.
            if (CoreUtil.equalsNullSafe(item.locationId, id)) {
                sought = item;
                break;
            }
        }
        return sought;
    }

    @Override
    public void onBackPressed() {
        // Back still returns RESULT_OK with the edited list and home, only with no selected
        // location.
        finishWithResult(null);
    }

    private void updateHomeName() {
        String locationId = homeId;
        // While geolocation is on, the header names the detected location instead of home; an id
        // without local info shows the translated "Home ?".
        if(geoLocationEnabled) {
            locationId = geoLocationId;
        }
        LocationInfo info = locationId != null ? LocationInfoCollection.geti().get(locationId) : null;

        String name = info != null ? info.getName() : null;
        if (name == null) {
            name = RsLocale.translate("Home") + " ?";
        }
        homeNameView.setText(name);
    }

    private void setHomeLocation(String locationId) {
        // Geolocation is turned off before the comparison; unchecking the switch fires
        // geoSwitchListener, which may copy geoLocationId into a null homeId first.
        setGeoLocationEnabled(false);
        geoLocationSwitch.setChecked(false);
        if (CoreUtil.equalsNullSafe(homeId, locationId)) return;
        homeId = locationId;
        updateHomeName();
        adapter.notifyDataSetChanged();
    }

    private void removeItem(LocationOrganizerItem item) {
        // Removing a row leaves homeId unchanged, even when it was this row's id.
        items.remove(item);
        adapter.notifyDataSetChanged();
    }

    private void finishWithResult(String selectedId) {
        // adapter is null only when onCreate did not build the UI, and then nothing is returned.
        if (adapter == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, LocationOrganizerActivity.class);
        ArrayList<String> ids = new ArrayList<String>();
        int n = adapter.getItemCount();
        for (int i = 0; i < n; i++) {
            LocationOrganizerItem item = items.get(i);
            String id = item.locationId;
            // Every remaining row must have a LocationInfo, otherwise finishing throws instead of
            // returning an unknown id.
            LocationInfo info = LocationInfoCollection.geti().get(id);
            if(info == null) {
                throw new RuntimeException("LocationInfo not found, locationId="+id+", selectedId="+selectedId);
            }
            ids.add(id);
        }
        intent.putStringArrayListExtra("ids", ids);
        intent.putExtra("homeId", homeId);
        if(selectedId != null) {
            // A selection must be Location.ID_HOME or a locally known id.
            if(!Location.ID_HOME.equals(selectedId) && LocationInfoCollection.geti().get(selectedId) == null) {
                throw new RuntimeException("LocationInfo not found, selectedId="+selectedId);
            }
        }
        GeoLocationInfo geoInfo = this.geoLocationInfo;
        if(geoInfo != null && geoInfo.getLocationId() != null && LocationInfoCollection.geti().get(geoInfo.getLocationId()) == null) {
            throw new RuntimeException("no info for geo locationId="+geoInfo.getLocationId());
        }
        intent.putExtra("selectedId", selectedId);
        intent.putExtra("geoLocationInfo", geoInfo);
        setResult(Activity.RESULT_OK, intent);
        finish();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled child screen returns no data, and nothing changes.
        if (data == null) {
            return;
        }
        if (requestCode == REQUEST_SEARCH_LOCATION || requestCode == REQUEST_SEARCH_HOME) {
            // Remembered so handleServerInfo knows later whether the location becomes home or a
            // row, even after a server fetch.
            requestMode = requestCode;
            String id = data.getStringExtra("extraLocationId");
            // The search screen is expected to leave info for the returned id in
            // LocationInfoCollection; its name is then passed on to resolveLocation.
            String name = LocationInfoCollection.geti().get(id).getName();
            resolveLocation(id, name);
        } else if (requestCode == REQUEST_EDIT_LOCATION) {
            handlePropertiesResult(data);
        } else {
            // Other request codes carry raw server location JSON; if it fails to parse, json stays
            // null and handleServerInfo receives no info.
            String jsonText = data.getStringExtra("serverLocationInfoJsonText");
            if (jsonText == null) throw new RuntimeException("jsonText is null");
            JSONObject json = null;
            try {
                json = new JSONObject(jsonText);
            }
            catch (JSONException e) {
                Log2.log(e);
            }
            handleServerInfo(null, json);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result means the request was interrupted, and the switch is left as it is.
        if (grantResults.length == 0) {
            return;
        }
        switch (requestCode) {
            case 1: {
                boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if(!granted) {
                    // Denying the location permission turns geolocation off in both the model and
                    // the switch.
                    setGeoLocationEnabled(false);
                    geoLocationSwitch.setChecked(false);
                }
            }
        }
    }

    private void handlePropertiesResult(Intent data) {
        String id = data.getStringExtra("id");
        LocationOrganizerItem item = findItemById(id);
        boolean isDeleted = data.getBooleanExtra("isDeleted", false);
        // Unless a found row was deleted, the location must still exist locally; its name is then
        // copied to the row and the header is refreshed.
        if (item == null || !isDeleted) {
            LocationInfo info = LocationInfoCollection.geti().get(id);
            if (info == null) {
                String message = "info not found, locationId="+id;
                if(item == null) {
                    message += ", item=null";
                }
                else {
                    message += ", name="+item.label;
                }

                throw new RuntimeException(message);

            }
            if(item != null) {
                item.label = info.getName();
            }
            updateHomeName();
            adapter.notifyDataSetChanged();
        } else {
            // A deletion confirmed in the properties screen removes the row here.
            Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("action").setAction("removeLocation").setLabel("LocationProperties").build());
            removeItem(item);
            adapter.notifyDataSetChanged();
        }
    }

    private void handleServerInfo(String id, JSONObject requestJson) {
        if(requestJson != null) {
            LocationInfo info = null;
            try {
                // Parsing also stores the info in LocationInfoCollection, and the id then comes
                // from the parsed info rather than the argument.
                info = LocationInfoCollection.geti().readServerInfoFromJson(requestJson);
                id = info.getId();
                info.setName(info.getServerInfo().getName());
            }
            catch (JSONException t) {
            }
            // Malformed server JSON ends handling here with only a warning.
            if(info == null) {
                Log2.warn("LocationOrganizerActivity.onActivityResult(), info is null, skipped");
                return;
            }

        }
        id = LocationUtil.normalizeId(id);
        // The search mode stored in onActivityResult decides between home and a new row.
        if(requestMode == REQUEST_SEARCH_HOME) {
            Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("action").setAction("setAsHome").setLabel("search").build());
            applyHomeLocation(id);
        }
        else {
            addLocationItem(id);
        }
    }

    private void applyHomeLocation(String id) {
        // With geolocation on, setHomeLocation also turns it off; otherwise only homeId and the
        // header label change.
        if (geoLocationEnabled) {
            setHomeLocation(id);
        } else {
            homeId = id;
            updateHomeName();
        }
    }

    private void addLocationItem(String id) {
        // An id already in the list is not added again, but it can still become home or be
        // returned as the selection below.
        if (findItemById(id) == null) {
            LocationOrganizerItem item = new LocationOrganizerItem(id);
            int index;
            // New rows go first when there is no home yet; otherwise before the first demo row, or
            // at the end if none. Example: rows [A, B(demo), C] with home set put the new row at
            // index 1.
            if(homeId == null) {
                index = 0;
            }
            else {
                int n = adapter.getItemCount();
                index = n;
                for (int i = 0; i < n; i++) {
                    LocationOrganizerItem item2 = items.get(i);
                    LocationInfo info2 = LocationInfoCollection.geti().get(item2.locationId);
                    // Rows without local info are logged and skipped when looking for the demo
                    // position.
                    if(info2 == null) {
                        Log2.error("info missing for "+item2.locationId);
                        continue;
                    }
                    boolean isDemo = info2.isDemo();
                    if(isDemo) {
                        index = i;
                        break;
                    }
                }
            }
            this.items.add(index, item);
            adapter.notifyItemInserted(index);
        }
        // The first location added while no home is set also becomes home.
        if (homeId == null) {
            homeId = id;
            updateHomeName();
        }
        // With exactly two rows and no first child view laid out yet, it returns without
        // finishing, even when selectOnChoice is set.
        if(adapter.getItemCount() == 2 && recyclerView.getChildAt(0) == null) {
            Log2.warn("LocationOrganizerActivity.onActivityResult(), firstView is null, skipped");
            return;
        } else {
            if(selectOnChoice) finishWithResult(id);
        }
    }

    private void resolveLocation(String locationId, String locationName) {
        // A locally known id is handled at once with no JSON; otherwise its id and name wait in
        // the pending fields while the server is asked.
        boolean isLocal = LocationInfoCollection.geti().get(locationId) != null;
        if (isLocal) {
            handleServerInfo(locationId, null);
            return;
        }
        pendingLocationId = locationId;
        pendingLocationName = locationName;
        fetchLocationFromServer(locationId);
    }

    private void fetchLocationFromServer(String id) {
        // Only one fetch runs at a time: a previous request is cancelled before the new one is
        // built.
        if (serverRequest != null) {
            serverRequest.cancel();
            serverRequest = null;
        }
        String serverUrl = YoServer.geti().getServerUrl() + "/cgi-bin/wimo/server/index.pl";
        // The id, protocol version 2 and normalized language are sent as query parameters.
        String url = serverUrl + "?request=world&id=" + id + "&version=" + 2;
        String lang = RsLocale.normalizeLocale(RsLocale.getCurrentLocale());
        url += "&lang=" + lang;
        this.serverRequest = new JsonLoadTask(url);
        this.serverRequest.onFinishSignal.add(this.requestListener);
        this.serverRequest.start();
        // Content stays hidden with the spinner showing until requestListener handles the answer.
        hideContent();
        searchProgressContainer.setVisibility(View.VISIBLE);
    }

    private class LocationItemAdapter extends RecyclerView.Adapter {
        /**
         * Set once in onCreate from indexOfSelected; -1 highlights no row.
         */
        private int selectedPosition;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((LocationItemViewHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public LocationItemViewHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new LocationItemViewHolder(inflater.inflate(R.layout.location_organizer_item, parent, false));

        }

        public void bindHolder(LocationItemViewHolder holder, int position) {
            LocationOrganizerItem item = items.get(position);
            // The selected flag is set before bind, because bind reads it to activate the selector
            // view.
            holder.setItemSelected(position == this.selectedPosition);
            holder.bind(item);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

    }

    private class LocationItemViewHolder extends RecyclerView.ViewHolder {

        private final View selectorView;
        private final TextView nameView;
        private final View infoButton;
        private boolean selected;

        public LocationItemViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView)itemView.findViewById(R.id.location);
            infoButton = itemView.findViewById(R.id.info_button);
            selectorView = itemView.findViewById(R.id.selector);
        }

        public void bind(final LocationOrganizerItem item) {
            // The row's tag is what showItemMenu and popupDismissListener use to identify the
            // item.
            itemView.setTag(item);
            selectorView.setActivated(this.selected);
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The whole row view is passed on, so showItemMenu reads the item tag from it
                    // and anchors the popup on its info button.
                    itemInfoClickListener.onClick(LocationItemViewHolder.this.itemView);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press starts a drag through the shared ItemTouchHelper.
                    itemTouchHelper.startDrag(LocationItemViewHolder.this);
                    return true;
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row ends the activity with that row's id as the selection.
                    String locationId = item.locationId;
                    finishWithResult(locationId);
                }
            });
            nameView.setText(item.toString());
        }

        public void setItemSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
