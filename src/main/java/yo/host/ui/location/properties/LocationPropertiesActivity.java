/*
 * Screen for editing one location's properties: its name, its landscape, an optional season
 * override and, when opened for home, whether home is a searched place or the device's current
 * location. The location comes from the "id" extra, but getResolvedInfo may swap in the
 * geolocation's id for home when geolocation is on, and every refresh re-reads the location
 * through that method. refreshUi rebuilds the labels and listeners after each change. Child
 * screens report back through onActivityResult: request code 2 is the landscape organizer and 3 is
 * location search, while code 1 is the permission request. Back press ends the screen through
 * saveChanges, which stores the season override, applies the location manager and returns the
 * location id and a changed flag to the caller.
 */
package yo.host.ui.location.properties;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.task.Task2;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeManager;
import yo.lib.stage.landscape.LandscapeManifestLoadTask;

public class LocationPropertiesActivity extends AppCompatActivity {
    /**
     * Shared manager from the host model; the geolocation flag, the home id and the invalidate and
     * apply steps all go through it.
     */
    private LocationManager locationManager;
    /**
     * Id from the "id" extra or from a location search result; saveChanges and
     * deleteLocationAndFinish return this id even when resolvedLocationId differs.
     */
    private String locationId;
    /**
     * Refreshed on every getResolvedInfo call; refreshUi reads its season, and saveChanges writes
     * to it when geolocation is on.
     */
    private GeoLocationInfo geoLocationInfo;
    private String lastGeoLocationId;
    /**
     * Set when current location is requested and cleared once it is enabled; while set, refreshUi
     * detaches the switch listener before updating the switch.
     */
    private boolean permissionRequested;

    /**
     * Switch that turns the season override on; when checked, saveChanges stores seasonId,
     * otherwise null. refreshUi looks it up again each time.
     */
    private SwitchCompat geoLocationSwitch;
    private TextView landscapeTitle;
    private TextView landscapeName;
    private View.OnClickListener landscapeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openLandscapeOrganizer();
        }
    };

    private TextView seasonOverrideTitle;
    private TextView seasonName;
    /**
     * Translated labels in SeasonMap.SEASONS order, rebuilt by refreshUi, so an index picked in
     * the season dialog maps back through the same list.
     */
    private String[] seasonNames;
    private View.OnClickListener seasonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSeasonDialog();
        }
    };

    /**
     * Turning the switch off only greys out the season controls. Turning it on asks for
     * confirmation first: OK enables the controls and opens the season picker. Cancel or back
     * cancels the dialog, and the cancel listener unchecks the switch, which runs this listener
     * again and greys the controls.
     */
    private CompoundButton.OnCheckedChangeListener geoSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @SuppressLint("NewApi")
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            if (!geoLocationSwitch.isChecked()) {
                setSeasonEnabled(false);
                return;
            }
            final String title = RsLocale.translate("Warning").toUpperCase();
            final String locationName = getResolvedInfo().getName();
            // The message names "Current Location" when geolocation is on, otherwise the resolved
            // location's name.
            final String msg = RsLocale.format("Do you really want to override the season for {0}?", new String[]{locationManager.isGeoLocationEnabled() ? RsLocale.translate("Current Location") : locationName});
            AlertDialog.Builder builder = new AlertDialog.Builder(LocationPropertiesActivity.this);
            builder.setMessage(msg);
            builder.setTitle(title);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setSeasonEnabled(true);
                    showSeasonDialog();
                }
            });
            builder.setNegativeButton(RsLocale.translate("Cancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    geoLocationSwitch.setChecked(false);
                }
            });
            builder.create().show();
        }
    };
    /**
     * Runs when a manifest load task finishes and re-reads the label, which can now use the loaded
     * manifest.
     */
    private EventListener landscapeListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            landscapeName.setText(getLandscapeName());
        }
    };
    /**
     * Manifest load started by getLandscapeName for an http landscape id; it is kept so its
     * listener can be removed when a new load starts or the activity is destroyed.
     */
    private Task2 pendingLandscapeTask;
    /**
     * From the "extra_is_home" extra; only when it is set does the home section show and the
     * resolved id follow the current geolocation.
     */
    private boolean isHome;
    /**
     * Returned to the caller; set when home is switched to the current location or to a searched
     * place.
     */
    private boolean locationChanged;
    /**
     * Rename dialog currently shown, cleared again when it is dismissed.
     */
    private AlertDialog renameDialog;
    private boolean canDelete = true;
    /**
     * Season chosen for the override; refreshUi fills it from the stored season and falls back to
     * winter when none is stored.
     */
    private String seasonId = null;
    /**
     * True while the use-current button collapses; setupHomeSection then keeps the button visible
     * so GONE does not cut the animation short.
     */
    private boolean isHidingView = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_properties_layout);
        locationManager = Host.getInstance().getHostModel().getLocationManager();
        // The advanced section appears only in debug mode.
        findViewById(R.id.advanced_section).setVisibility(Log2.debugMode ? View.VISIBLE : View.GONE);

        Intent intent = getIntent();
        locationId = intent.getStringExtra("id");
        isHome = intent.getBooleanExtra("extra_is_home", false);
        findViewById(R.id.home_properties).setVisibility(isHome ? View.VISIBLE : View.GONE);
        if (isHome) {
            setupHomeSection();
        }
        // Starts equal to the passed id; getResolvedInfo may replace it with the geolocation's id.
        resolvedLocationId = locationId;
        // A missing location throws only in strict mode; otherwise it is logged and the screen
        // goes on with no resolved info.
        if (getResolvedInfo() == null) {
            String message = "myResolvedInfo is null, myResolvedId="+ resolvedLocationId + ", myLocationId=" + locationId + ", myIsGeoLocation=" + locationManager.isGeoLocationEnabled();
            if (Log2.strictMode) throw new RuntimeException(message);
            Log2.error("LocationPropertiesActivity.onCreate(), myResolvedInfo is null", message);
        }
        canDelete = intent.getBooleanExtra("canDelete", false);
        // Runs after resolvedLocationId is set, because every lookup in refreshUi goes through it.
        refreshUi();
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy () {
        // Detaches from the manifest load so its finish no longer updates this activity's views.
        if (pendingLandscapeTask != null) {
            pendingLandscapeTask.onFinishSignal.remove(landscapeListener);
            pendingLandscapeTask = null;
        }

        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Before Honeycomb, returning null lets the layout inflater create the view itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return super.onCreateView(parent, name, context, attrs);
        }
        return null;
    }

    @SuppressWarnings({"NullableProblems", "UnusedParameters"})
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.location_properties_menu, menu);
        MenuItem item = menu.findItem(R.id.action_rename);
        item.setTitle(RsLocale.translate("Rename"));
        // Rename is offered only when a location info resolves.
        item.setVisible(getResolvedInfo() != null);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Resolves the location shown. For home with geolocation on, the current geolocation's id
     * replaces resolvedLocationId when it has one, so the screen follows the device. Each call
     * also refreshes geoLocationInfo and lastGeoLocationId as a side effect, which refreshUi and
     * saveChanges rely on. Returns null when the collection has no entry for the id.
     */
    @Nullable
    private LocationInfo getResolvedInfo() {
        if (isHome && locationManager.isGeoLocationEnabled()) {
            geoLocationInfo = locationManager.getGeoLocationInfo();
            String resolvedId = geoLocationInfo.getLocationId();
            // A null geolocation id keeps the previous resolved id.
            if (resolvedId != null) resolvedLocationId = resolvedId;
       }
        geoLocationInfo = locationManager.getGeoLocationInfo();
        lastGeoLocationId = locationManager.getLastGeoLocationId();

        return LocationInfoCollection.geti().get(this.resolvedLocationId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Up navigation goes through onBackPressed, so it saves too. Delete and rename are acted
        // on and still passed to the superclass, whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
            if (item.getItemId() == R.id.action_delete) {
                deleteLocationAndFinish();
            }
            if (item.getItemId() == R.id.action_rename) {
                showRenameDialog();
            }
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1 is the fine location request made in enableCurrentLocation.
        switch (requestCode) {
            case 1: {
                handlePermissionResult(grantResults);
            };
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void handlePermissionResult(int[] grantResults) {
        // An empty result, as with a cancelled request, or a denial leaves everything unchanged. A
        // grant re-runs enableCurrentLocation from the start, which now gets past the permission
        // check.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        enableCurrentLocation();
    }

    private void showRenameDialog() {
        // Builds a dialog whose text field is prefilled with the current name, with the cursor at
        // its end.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(RsLocale.translate("Rename"));
        LayoutInflater inflater = LayoutInflater.from(this);
        final View renameView = inflater.inflate(R.layout.rename_location_dialog, null);
        final EditText nameField = (EditText) renameView.findViewById(R.id.location_name);
        nameField.setHint(RsLocale.translate("Name"));
        String prevName = getResolvedInfo().getName();
        nameField.setText(prevName);
        if (!TextUtils.isEmpty(prevName)) {
            nameField.setSelection(prevName.length());
        }
        builder.setView(renameView);

        final AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                renameDialog = null;
            }
        });
        // The OK handler that checks the name is attached in onShow below; this one only creates
        // the button.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, RsLocale.translate("Ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, RsLocale.translate("Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog1) {
                // Replacing the button's own click listener after show bypasses the automatic
                // dismiss, so an empty name simply leaves the dialog open.
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String name = nameField.getText().toString();
                        // A whitespace-only name trims to empty and is rejected like an empty one:
                        // "  " keeps the dialog open, while " Lake " is stored as "Lake".
                        if (!TextUtils.isEmpty(name)) {
                            name = name.trim();
                        }
                        boolean isValid = !name.isEmpty();
                        if (!isValid) {
                            return;
                        }
                        // The name is set directly on the info object; refreshUi then updates the
                        // title.
                        getResolvedInfo().setName(name);
                        refreshUi();
                        dialog.dismiss();
                    }
                });

                Context context=b.getContext();
                // Opens the soft keyboard for the name field as soon as the dialog appears.
                InputMethodManager m = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                m.showSoftInput(nameField, 0);
            }
        });
        dialog.show();
        this.renameDialog = dialog;
    }

    /**
     * Wires the home block: the icon shows geolocation or a fixed home, Change opens location
     * search, and Use current location enables geolocation. It runs from onCreate and at the end
     * of each refreshUi, so the listeners are set again each time.
     */
    private void setupHomeSection() {
        ((ImageView) findViewById(R.id.image_home)).setImageResource(locationManager.isGeoLocationEnabled() ? R.drawable.ic_near_me_grey_24dp : R.drawable.ic_home_grey600_24dp);
        final Button changeButton = (Button) findViewById(R.id.change_button);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLocationSearch();
            }
        });
        changeButton.setText(RsLocale.translate("Change"));
        Button useCurrentButton = (Button) findViewById(R.id.use_current_button);
        useCurrentButton.setText(RsLocale.translate("Use current location"));
        useCurrentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableCurrentLocation();
            }
        });
        // The button hides once geolocation is on, except while its collapse animation runs; the
        // animation hides it when it ends.
        boolean show = !locationManager.isGeoLocationEnabled() || isHidingView;
        useCurrentButton.setVisibility(show ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.name_home)).setText(getHomeName());
        ((TextView) findViewById(R.id.title_current_location)).setText(RsLocale.translate("Current Location"));
    }

    /**
     * Animates the view's height from its current value to 0 over 200 ms, then sets it GONE and
     * restores its height and enabled state, so a later VISIBLE shows it at full size.
     * isHidingView stays true until the animation ends, which keeps setupHomeSection from hiding
     * the view early.
     */
    private void collapseView(final View view) {
        isHidingView = true;
        final int initialHeight = view.getHeight();
        // Disabled so it cannot be tapped again mid-animation.
        view.setEnabled(false);

        ValueAnimator slideAnimator = ValueAnimator.ofInt(initialHeight, 0);
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the animated height into the layout params, and
                // setLayoutParams requests a new layout.
                int value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = value;
                view.setLayoutParams(layoutParams);
            }
        });
        slideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isHidingView = false;
                view.setVisibility(View.GONE);
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = initialHeight;
                view.setLayoutParams(layoutParams);
                view.setEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        slideAnimator.setDuration(200);
        slideAnimator.start();
    }

    /**
     * Falls back to the translated "Home" followed by " ?" when no info resolves or its name is
     * null.
     */
    private String getHomeName() {
        LocationInfo homeInfo = getResolvedInfo();
        String home = homeInfo != null ? homeInfo.getName() : null;
        String value = home;
        if (value == null) value = RsLocale.translate("Home") + " ?";
        return value;
    }

    /**
     * Switches home to the device's current location through three gates. On Android M and later
     * it first requests fine location (code 1) and returns; onRequestPermissionsResult runs it
     * again. If location services are off it opens the system location settings and returns, and
     * the user must tap again afterwards. Only then is geolocation enabled.
     */
    private void enableCurrentLocation() {
        // Still true during the refreshUi below, so the switch update there cannot open the season
        // warning.
        permissionRequested = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                return;
            }
        }
        if (!locationManager.isAndroidGeoLocationEnabled()) {
            try {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
            catch (ActivityNotFoundException ex) {
                // do nothing
            }
            return;
        }

        // The collapse starts before refreshUi, so setupHomeSection sees isHidingView and leaves
        // the button visible for the animation.
        collapseView((Button) findViewById(R.id.use_current_button));
        locationManager.setGeoLocationEnabled(true);
        locationChanged = true;
        refreshUi();
        permissionRequested = false;

        // getHomeName now resolves through the geolocation, so the toast names the current place.
        String text = RsLocale.translate("Current Location") + ": " + getHomeName();
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private void startLocationSearch() {
        // Empty query; request code 3 routes the result to handleLocationSearchResult.
        launchLocationSearch("", 3);
    }

    private void launchLocationSearch(String query, int requestCode) {
        Intent intent = new Intent(this, LocationSearchActivity.class);
        // If a search activity is already in the task, CLEAR_TOP clears the activities above it
        // instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        String serverUrl = YoServer.geti().locationServerUrl;
        // Without a server URL the search does not start; only a log line records it.
        if (serverUrl == null) {
            Log2.log("locationServerUrl is null, skipped");
            return;
        }
        intent.putExtra("extraServerUrl", serverUrl);
        String locale = RsLocale.getCurrentLocale();
        // Passed with the server URL so the search screen gets the app's normalized current
        // locale.
        locale = RsLocale.normalizeLocale(locale);
        intent.putExtra("extraLanguage", locale);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the activity to set the landscape for this place
     */
    private void openLandscapeOrganizer() {
        
        Host host = Host.getInstance();
        // Sends an analytics event before opening.
        host.getTracker().send(new HitBuilders.EventBuilder().setCategory("action").setAction("landscape_july_2017").setLabel("LocationProperties").build());
        
        Intent intent = new Intent();
        // Passes the favorite landscape ids and the resolved location id; the chosen id comes back
        // with request code 2.
        intent.putStringArrayListExtra("ids", Host.getInstance().getHostModel().getFavoriteLandscapes().getIds());
        intent.putExtra("resolvedLocationId", resolvedLocationId);
        intent.setClass(this, LandscapeOrganizerActivity.class);
        startActivityForResult(intent, 2);
    }

    /**
     * Label for the landscape row. It is "Default" without a landscape id, "Picture" for ids
     * starting with "picture.", and the translated manifest name when that manifest is loaded.
     * Otherwise the label is empty, and for ids starting with http a manifest load starts; when it
     * finishes, landscapeListener calls this method again.
     */
    private String getLandscapeName() {
        String id = null;
        String name = RsLocale.translate("Default");
        LocationInfo info = getResolvedInfo();
        if (info != null) {
            id = info.getLandscapeId();
        }

        if (id != null) {
            if (id.indexOf("picture.")==0) {
                name = RsLocale.translate("Picture");
            }
            else {
                LandscapeInfo ls = LandscapeInfoCollection.geti().get(id);
                if (ls != null && ls.getManifest()!=null) {
                    name = RsLocale.translate(ls.getManifest().getName());
                }
                else {
                    name = "";
                    if (id.startsWith("http")) {
                        // An earlier load's listener is removed first, so only one task updates
                        // the label.
                        if (pendingLandscapeTask != null) {
                            pendingLandscapeTask.onFinishSignal.remove(landscapeListener);
                            pendingLandscapeTask = null;
                        }
                        // Reuses a load already in progress for the same id rather than creating a
                        // second one.
                        pendingLandscapeTask = LandscapeManager.geti().findPendingManifestLoadTask(id);
                        if (pendingLandscapeTask == null) {
                            pendingLandscapeTask = new LandscapeManifestLoadTask(id);
                        }
                        pendingLandscapeTask.onFinishSignal.add(landscapeListener);
                        pendingLandscapeTask.start();
                    }

                }
            }
        }
        return name;
    }

    /**
     * Single-choice list preselected at seasonId; indexOf returns -1 for an id not in the list,
     * which leaves nothing selected. Picking an item stores it and closes the dialog, while
     * cancelling unchecks the override switch and greys the season controls.
     */
    protected void showSeasonDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int selected = SeasonMap.SEASONS.indexOf(seasonId);
        builder.setTitle(RsLocale.translate("Override current season"));
        builder.setSingleChoiceItems(seasonNames, selected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selectSeason(which);
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                geoLocationSwitch.setChecked(false);
            }
        });
        builder.create().show();
    }

    private void selectSeason(int which) {
        // which indexes SeasonMap.SEASONS, the same order seasonNames was built in.
        seasonId = SeasonMap.SEASONS.get(which);
        String name = SeasonMap.SEASON_NAMES.get(seasonId);
        seasonName.setText(RsLocale.translate(name));
    }

    private void setSeasonEnabled(boolean enabled) {
        seasonOverrideTitle.setEnabled(enabled);
        seasonName.setEnabled(enabled);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        saveChanges();
    }

    /**
     * Stores seasonId only when the override switch is on, otherwise null. With geolocation on the
     * season goes to the geolocation info; otherwise it goes to the resolved info, which is then
     * applied. The manager is then invalidated and applied, and the caller gets the passed
     * location id and the changed flag.
     */
    private void saveChanges() {
        Intent intent = new Intent();
        
        String season = null;
        if (geoLocationSwitch.isChecked()) {
            season = seasonId;
        }
        // Also refreshes geoLocationInfo, which is written just below.
        LocationInfo resolvedInfo = this.getResolvedInfo();
        if (locationManager.isGeoLocationEnabled()) {
            geoLocationInfo.setSeasonId(season);
        } else
        if (resolvedInfo != null) {
            resolvedInfo.setSeasonId(season);
            resolvedInfo.apply();
        }
        intent.setClass(this, LocationPropertiesActivity.class);
        intent.putExtra("id", locationId);
        intent.putExtra("exta_location_changed", locationChanged);
        locationManager.invalidate();
        locationManager.apply();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Deletion is left to the caller: the result carries the id with isDeleted set, and nothing is
     * removed here.
     */
    private void deleteLocationAndFinish() {
        Intent intent = new Intent();
        
        intent.setClass(this, LocationPropertiesActivity.class);
        intent.putExtra("id", locationId);
        intent.putExtra("isDeleted", true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        dispatchActivityResult(requestCode, resultCode, data);
    }

    private void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        // 2 is the landscape organizer and 3 is location search; other codes are ignored.
        switch (requestCode) {
            case 2:
                handleLandscapeResult(resultCode, data);
                break;
            case 3:
                handleLocationSearchResult(resultCode, data);
                break;
        }
    }

    private void handleLocationSearchResult(int resultCode, Intent data) {
        // An empty or cancelled result leaves home unchanged.
        if (data == null) return;
        if (resultCode != Activity.RESULT_OK) return;

        // The picked place becomes both the passed and the resolved id, and becomes home with
        // geolocation off, so getResolvedInfo stops following the device.
        locationId = data.getStringExtra("extraLocationId");
        resolvedLocationId = locationId;
        locationChanged = true;

        LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
        locationManager.setGeoLocationEnabled(false);
        locationManager.setHomeId(locationId);

        refreshUi();
    }

    /**
     * Rebuilds the screen from the current location: menu, title, landscape label, season override
     * state and home section. Views are looked up and listeners set again each time, so it can run
     * after any change.
     */
    private void refreshUi() {
        invalidateOptionsMenu();
        setTitle(getTitleText());
        findViewById(R.id.landscape_label).setOnClickListener(landscapeClickListener);
        landscapeTitle = (TextView) findViewById(R.id.landscape_title);
        landscapeTitle.setText(RsLocale.translate("Landscape"));
        landscapeName = (TextView) findViewById(R.id.landscape_name);
        landscapeName.setText(getLandscapeName());
        LocationInfo info = getResolvedInfo();
        // The season override row and its caption show only in strict mode and when a location
        // resolves.
        boolean infoIsLoaded = Log2.strictMode && info != null;
        TextView advancedCaption = (TextView) findViewById(R.id.advancedCaption);
        advancedCaption.setText(RsLocale.translate("Advanced"));
        advancedCaption.setVisibility(infoIsLoaded ? View.VISIBLE : View.GONE);
        findViewById(R.id.season_override).setVisibility(infoIsLoaded ? View.VISIBLE : View.GONE);

        seasonOverrideTitle = (TextView) findViewById(R.id.title_season_override);
        seasonOverrideTitle.setText(RsLocale.translate("Override current season"));
        seasonOverrideTitle.setOnClickListener(seasonClickListener);
        geoLocationSwitch = (SwitchCompat) findViewById(R.id.switch_geo_location);

        // The stored season comes from the geolocation info when geolocation is on, else from the
        // resolved info, else summer when none resolves. The local keeps the raw value, while the
        // field falls back to winter for display.
        String seasonId = locationManager.isGeoLocationEnabled() ? this.geoLocationInfo.getSeasonId() : (info != null ? info.getSeasonId() : SeasonMap.SEASON_SUMMER);
		this.seasonId = seasonId;
		if (this.seasonId == null) this.seasonId = SeasonMap.SEASON_WINTER;
		String seasonLabel = SeasonMap.SEASON_NAMES.get(this.seasonId);

        seasonName = (TextView) findViewById(R.id.season_name);
        seasonName.setOnClickListener(seasonClickListener);
        seasonName.setVisibility(seasonLabel != null ? View.VISIBLE : View.GONE);

        if (seasonLabel != null) {
            seasonName.setText(RsLocale.translate(seasonLabel));
        }

        // The switch reflects whether an override is stored: with no stored season the local is
        // null, so the switch is off and winter shows greyed out.
        boolean swtched = seasonId != null;
        // With the listener removed, setting the switch here cannot open the warning dialog;
        // otherwise a change in checked state runs geoSwitchListener.
        if (permissionRequested) {
            geoLocationSwitch.setOnCheckedChangeListener(null);
        }
        geoLocationSwitch.setChecked(swtched);
        geoLocationSwitch.setOnCheckedChangeListener(geoSwitchListener);
        setSeasonEnabled(swtched);

        seasonNames = new String[SeasonMap.SEASONS.size()];
        int count = SeasonMap.SEASONS.size();
        for (int i = 0; i < count; i++) {
            String seasonId_ = SeasonMap.SEASONS.get(i);
            String seasonLabel_ = SeasonMap.SEASON_NAMES.get(seasonId_);
            seasonNames[i] = RsLocale.translate(seasonLabel_);
        }
        // The location id block shows only in debug or test mode.
        boolean enabled = Log2.debugMode || Log2.testMode;
        findViewById(R.id.locationIdBlock).setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled && info != null) {
            ((TextView) findViewById(R.id.locationIdLabel)).setText(RsLocale.translate("Location ID") + ": ");
            TextView idView = ((TextView) findViewById(R.id.locationId));
            String id = info.getId();
            // A resolved info without an id is treated as fatal, and the resolved id is included
            // in the message.
            if (id == null)  {
                throw new RuntimeException("locationId is null, resolvedInfo...\n" + info + ", myResolvedId=" + resolvedLocationId);
            }
       
            id = LocationUtil.idToNumber(id);
            idView.setText(id);
            idView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        // Runs last, so the home block reflects the current geolocation state.
        setupHomeSection();
    }

    /**
     * Home with geolocation on shows "Current Location", home otherwise shows "Home", and other
     * screens show the location's name, or "?" when none resolves.
     */
    private String getTitleText() {
        LocationInfo info = getResolvedInfo();
        return isHome && locationManager.isGeoLocationEnabled() ? RsLocale.translate("Current Location") :
                isHome ? RsLocale.translate("Home") : (info != null ? info.getName() : "?");
    }

    /**
     * resultCode is not checked, so any returned selectedLandscapeId is used; it is set directly
     * on the resolved info and only the landscape label is refreshed.
     */
    private void handleLandscapeResult(int resultCode, Intent data) {
        if (data == null) return;

        String id = data.getStringExtra("selectedLandscapeId");
        if (id == null) return;
        LocationInfo info = getResolvedInfo();
        if (info != null) {
            info.setLandscapeId(id);
        }
        this.landscapeName.setText(getLandscapeName());
    }
    /**
     * Id of the location shown and edited. It is set from locationId in onCreate and after a
     * search, and getResolvedInfo overwrites it with the geolocation's id for home with
     * geolocation on.
     */
    private String resolvedLocationId;
}
