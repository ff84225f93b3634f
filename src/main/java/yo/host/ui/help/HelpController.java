/*
 * Runs an in-app help flow made of dialogs. The first page is a menu of weather, forecast and,
 * when geolocation is on, wrong-location problems. Each entry opens a detail page whose button
 * leads to a provider picker or to the home location search. A chosen provider is written into the
 * location settings. open builds the page tree, locks the screen to portrait and shows the root.
 * openPage then swaps the single dialog field for each page. dialog and shownPage hold the shared
 * navigation state, and callbacks fires when the flow ends.
 */
package yo.host.ui.help;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import rs.lib.AppContext;
import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.time.DateUtils;

import yo.app.R;
import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.app.model.ModelHolder;
import yo.host.Host;
import yo.host.ui.weather.CurrentProviderController;
import yo.host.ui.weather.ForecastProviderController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.weather.WeatherManager;

public class HelpController {
    /**
     * Fragment that supplies the activity used for dialogs and inflation, the model holding the
     * current location, and the home search and support email actions; detach clears it, and
     * almost every method here reads it.
     */
    private MainFragment host;
    private HelpPage page;
    /**
     * The one help dialog on screen, or null; openPage and dismissDialog keep at most one alive by
     * dismissing the previous one before showing another.
     */
    private AlertDialog dialog;
    /**
     * Page whose dialog was shown last; the dismiss handler compares against it to decide whether
     * to release the orientation lock, and goBack walks up the tree from it.
     */
    private HelpPage shownPage;
    /**
     * Dispatched with a null payload when the help flow ends, either through a user dismissal of
     * the shown dialog or through closeDialog after an action.
     */
    public Signal callbacks = new Signal();
    /**
     * Called from each dialog's own dismiss handler, so callbacks hears one event per user
     * dismissal; dismissals made by dismissDialog never reach it because the listener is cleared
     * first.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            callbacks.dispatch(null);
        }
    };
    private View.OnClickListener weatherChangeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppContext.getInstance().tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("current/change").build());

            // Removes the help dialog without firing callbacks, so the flow counts as still open
            // while the picker is up; the picker's signal later ends it through closeDialog.
            dismissDialog();
            Location location = currentLocation();
            LocationInfo info = currentLocation().getInfo();

            final CurrentProviderController controller = new CurrentProviderController(host.getMainActivity(), info);
            String currentProviderId = info.getCurrentProviderId();
            // A Weather Underground setting tied to a specific station is not treated as the plain
            // provider, so in that case the picker is shown with no preselected id.
            if ("wunderground".equals(currentProviderId) && info.getStationInfo() != null) currentProviderId = null;

            controller.setSelectedProviderId(currentProviderId);
            // One-shot listener that removes itself before acting, so a later signal from the same
            // controller cannot apply the provider a second time.
            controller.signal.add(new EventListener() {
                @Override
                public void onEvent(Event e) {
                    controller.signal.remove(this);
                    applyCurrentProvider(controller.getSelectedProviderId());
                    controller.cancelRequests();
                    // dialog is already null at this point, so closeDialog only dispatches
                    // callbacks, which ends the help flow.
                    closeDialog();
                }
            });
            // Night state is computed for this location at the current GMT time.
            controller.setNightTime(location.isNightAtGmt(DateUtils.now()));
            controller.show(currentProviderId);
        }
    };

    private View.OnClickListener forecastChangeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppContext.getInstance().tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("forecast/change").build());

            dismissDialog();
            LocationInfo info = currentLocation().getInfo();
            final ForecastProviderController forecastController = new ForecastProviderController(host.getMainActivity(), info);
            String forecastProviderId = info.getForecastProviderId();
            forecastController.signal.add(new EventListener() {
                @Override
                public void onEvent(Event e) {
                    forecastController.signal.remove(this);
                    applyForecastProvider(forecastController.getSelectedProviderId());
                    // This controller is released once its selection is applied, whereas the
                    // current-weather picker only has its requests cancelled.
                    forecastController.release();
                    closeDialog();
                }
            });
            forecastController.show(forecastProviderId);

        }
    };

    private View.OnClickListener findLocationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppContext.getInstance().tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("wrong_location/search_home").build());

            // The dialog goes away without its dismiss handler, and the end of the flow is
            // reported before the home location search opens.
            closeDialog();
            host.openHomeLocationSearch(null, false);
        }
    };

    public HelpController(MainFragment host) {
        this.host = host;
    }

    public void detach() {
        this.host = null;
    }

    public void open() {
        AppContext.getInstance().tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("open").build());

        // Pages are rebuilt on every open, so the wrong-location entry reflects whether
        // geolocation is enabled at this moment.
        createPages();
        // The lock taken here is released by a dialog's dismiss handler, which only runs when the
        // user dismisses the page being shown.
        lockOrientation();
        openPage(page);
    }

    /**
     * Ends the flow after an action. The dialog is removed silently, with its listener detached,
     * and callbacks is then fired once directly.
     */
    private void closeDialog() {
        dismissDialog();
        callbacks.dispatch(null);
    }

    /**
     * Builds a two-level tree: a root list page and two or three leaf pages; addChild sets each
     * leaf's parent, which goBack follows to return to the menu.
     */
    private void createPages() {
        page = new HelpPage();
        page.kind = HelpPage.KIND_MAIN;
        page.action = HelpPage.ACTION_OPEN_LIST;
        page.title = rs.lib.locale.RsLocale.translate("What happened?");

        String title = rs.lib.locale.RsLocale.translate("Weather on screen doesn't match weather outside");
        HelpPage child = new HelpPage();
        child.kind = HelpPage.KIND_CURRENT;
        child.action = HelpPage.ACTION_OPEN_PAGE;
        child.title = title;
        child.summary = title;
        page.addChild(child);

        title = rs.lib.locale.RsLocale.translate("Forecast doesn't come true");
        child = new HelpPage();
        child.kind = HelpPage.KIND_FORECAST;
        child.action = HelpPage.ACTION_OPEN_PAGE;
        child.title = title;
        child.summary = title;
        page.addChild(child);

        // The location-is-wrong entry only makes sense for a position found automatically, so it
        // is added only while geolocation is enabled.
        boolean isGeo = Host.getInstance().getHostModel().getLocationManager().isGeoLocationEnabled();
        if (isGeo) {
            title = rs.lib.locale.RsLocale.translate("Location is wrong");
            child = new HelpPage();
            child.kind = HelpPage.KIND_WRONG_LOCATION;
            child.action = HelpPage.ACTION_OPEN_PAGE;
            child.title = title;
            child.summary = title;
            page.addChild(child);
        }
    }

    private void openPage(final HelpPage page) {
        Tracker t = AppContext.getInstance().tracker;

        Log2.log("HelpController", "openPage: %s", page);
        // Switching pages discards the previous dialog without running its dismiss handler, so
        // moving between pages neither unlocks orientation nor fires callbacks.
        dismissDialog();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(host.getMainActivity());

        if (!TextUtils.isEmpty(page.title)) dialogBuilder.setTitle(page.title);
        // Kind is checked first; action only matters for a page whose kind is none of the three
        // detail kinds, which among the built pages is only the main menu.
        if (page.kind == HelpPage.KIND_CURRENT) {
            t.send(new HitBuilders.EventBuilder().setCategory("help").setAction("current").build());
            buildCurrentProviderPage(dialogBuilder);
        } else if (page.kind == HelpPage.KIND_FORECAST) {
            t.send(new HitBuilders.EventBuilder().setCategory("help").setAction("forecast").build());
            buildForecastPage(dialogBuilder);
        } else if (page.kind == HelpPage.KIND_WRONG_LOCATION) {
            t.send(new HitBuilders.EventBuilder().setCategory("help").setAction("wrong_location").build());
            buildWrongLocationPage(dialogBuilder);

        } else {
            switch (page.action) {
                case HelpPage.ACTION_OPEN_LIST:
                    buildListPage(dialogBuilder, page);
                    break;
            }
        }

        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key release triggers navigation, so one back press moves up one level;
                // returning false leaves the key to the dialog's default handling too.
                if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    goBack();
                }
                return false;
            }
        });
        dialog = dialogBuilder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                Log2.log("HelpController", "onDismiss: %s", page);
                // Dialogs replaced through dismissDialog lose this listener, so it runs only when
                // the user dismisses the shown page; after back on the root shownPage is null, and
                // in both cases orientation is unlocked.
                if (shownPage == page || shownPage == null) unlockOrientation();
                dismissListener.onDismiss(dialog);
            }
        });


        // Recorded before show so a dismissal of this dialog compares against this page.
        shownPage = page;
        dialog.show();
    }

    /**
     * Fills the shared provider layout with an explanation, the location and current provider
     * line, and a Change button wired to weatherChangeListener.
     */
    private void buildCurrentProviderPage(AlertDialog.Builder dialogBuilder) {
        Location location = currentLocation();

        View v = LayoutInflater.from(host.getMainActivity()).inflate(R.layout.help_page_weather_provider, null);
        TextView text = (TextView) v.findViewById(R.id.text);
        String s = rs.lib.locale.RsLocale.translate("Usually, the weather doesn't match when:") + "\n"
                + "\u2022 " + rs.lib.locale.RsLocale.translate("The closest weather station is far away.") + "\n"
                + "\u2022 " + rs.lib.locale.RsLocale.translate("The weather often changes during the day.");
        StationInfo stationInfo = location.getInfo().getStationInfo();
        // For a private weather station, the generic explanation is replaced by a warning, and
        // below the station's name is shown instead of the provider name.
        boolean isPws = stationInfo != null && stationInfo.isPws();
        if (isPws) {
            s = rs.lib.locale.RsLocale.translate("The weather is reported from a Private Weather Station.") + " " + rs.lib.locale.RsLocale.translate("This station may not be reliable.") + "\n\n"
                    + rs.lib.locale.RsLocale.translate("We strongly advise you to change the weather source.");
        }
        text.setText(s);

        // The name shown is for the provider the manager resolves for this location id, not the
        // raw id stored on the info.
        String resolvedProviderId = location.getManager().resolveCurrentProviderId(location.getId());

        String providerName = WeatherManager.getCurrentProviderName(resolvedProviderId);
        if (isPws) providerName = stationInfo.getName();
        TextView locationText = (TextView) v.findViewById(R.id.location);
        // The provider name is wrapped in b tags inside an HTML string, so Html.fromHtml renders
        // it in bold after the location name.
        locationText.setText(Html.fromHtml(currentLocationName() + ". " + rs.lib.locale.RsLocale.translate("Current weather") + ": <b>" + providerName + "</b>"));

        TextView provider = (TextView) v.findViewById(R.id.provider);
        // The layout's separate provider field is hidden because the provider already appears in
        // the location line.
        provider.setVisibility(View.GONE);

        Button changeButton = (Button) v.findViewById(R.id.button);
        changeButton.setText(rs.lib.locale.RsLocale.translate("Change"));
        changeButton.setOnClickListener(weatherChangeListener);

        dialogBuilder.setView(v);
    }

    /**
     * Writes the picked current-weather provider into the location settings and refreshes the
     * manager only when something changed; a null pick means nothing was chosen and returns at
     * once.
     */
    private void applyCurrentProvider(String providerId) {
        if (providerId == null) return;

        AppContext.getInstance().tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("current/change/ok").build());

        LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
        Location location = currentLocation();
        boolean isGeoLocation = locationManager.isGeoLocationEnabled();
        LocationInfo info = location.getInfo();

        // With geolocation on, the home location keeps its provider in the GeoLocationInfo rather
        // than in the location's own info.
        if (isGeoLocation && rs.lib.util.CoreUtil.equalsNullSafe(Location.ID_HOME, location.getId())) {
            // Picking the plain Weather Underground provider drops a pinned station; this is saved
            // even when the geo provider turns out unchanged and the method returns below.
            if (info != null && "wunderground".equals(providerId) && info.getStationInfo() != null) {
                info.setStationInfo(null);
                info.apply();
            }
            GeoLocationInfo geoInfo = locationManager.getGeoLocationInfo();
            if (rs.lib.util.CoreUtil.equalsNullSafe(geoInfo.getCurrentProviderId(), providerId)) return; // same

            geoInfo.setCurrentProviderId(providerId);
            geoInfo.apply();
        } else {
            if (info != null) {
                // Example: stored id x with a station set and x picked again is not an early
                // return, so the station is cleared, the info applied and the manager refreshed.
                if (rs.lib.util.CoreUtil.equalsNullSafe(info.getCurrentProviderId(), providerId) && info.getStationInfo() == null)
                    return; //same

                info.setCurrentProviderId(providerId);
                info.setStationInfo(null);
                info.apply();
            }
        }

        // Reached after a write, or when info is null in the second branch; invalidate then apply
        // makes the manager take up the new settings.
        locationManager.invalidate();
        locationManager.apply();
    }

    /**
     * Same layout as the current-weather page, with a forecast explanation, the forecast provider
     * line and a Change button wired to forecastChangeListener.
     */
    private void buildForecastPage(AlertDialog.Builder dialogBuilder) {
        Location location = currentLocation();

        View v = LayoutInflater.from(host.getMainActivity()).inflate(R.layout.help_page_weather_provider, null);
        TextView text = (TextView) v.findViewById(R.id.text);
        String s = rs.lib.locale.RsLocale.translate("Unfortunately, even today, scientists can't predict the weather with 100% accuracy.") + "\n\n"
                + rs.lib.locale.RsLocale.translate("If the weather forecast is constantly wrong, try to change the weather service.");
        text.setText(s);

        // The forecast id is read straight from the location, without the resolve step used on the
        // current-weather page.
        String resolvedProviderId = location.getForecastProviderId();

        String providerName = WeatherManager.getForecastProviderName(resolvedProviderId);
        TextView locationText = (TextView) v.findViewById(R.id.location);
        locationText.setText(Html.fromHtml(currentLocationName() + ". " + rs.lib.locale.RsLocale.translate("Weather forecast") + ": <b>" + providerName + "</b>"));

        TextView provider = (TextView) v.findViewById(R.id.provider);
        provider.setVisibility(View.GONE);

        Button changeButton = (Button) v.findViewById(R.id.button);
        changeButton.setText(rs.lib.locale.RsLocale.translate("Change"));
        changeButton.setOnClickListener(forecastChangeListener);

        dialogBuilder.setView(v);
    }

    private void applyForecastProvider(String providerId) {
        // Only a non-null pick is reported to analytics; the comparison and write below run either
        // way.
        if (providerId != null) {
            AppContext.getInstance().tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("forecast/change/ok").build());
        }

        LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
        boolean isGeoLocation = locationManager.isGeoLocationEnabled();
        ModelHolder modelHolder = host.getModel();
        Location location = modelHolder.getLocation();

        // Same split as applyCurrentProvider: home with geolocation on stores the forecast
        // provider in GeoLocationInfo, and any other location stores it in its own info.
        if (isGeoLocation && rs.lib.util.CoreUtil.equalsNullSafe(Location.ID_HOME, location.getId())) {
            GeoLocationInfo geoInfo = locationManager.getGeoLocationInfo();

            if (rs.lib.util.CoreUtil.equalsNullSafe(geoInfo.getForecastProviderId(), providerId)) return; // same

            geoInfo.setForecastProviderId(providerId);
            geoInfo.apply();

        } else {
            LocationInfo info = location.getInfo();
            if (info != null) {
                if (rs.lib.util.CoreUtil.equalsNullSafe(info.getForecastProviderId(), providerId))
                    return; //same
                info.setForecastProviderId(providerId);
                info.apply();

            }
        }

        locationManager.invalidate();
        locationManager.apply();
    }

    /**
     * Text page whose single button hands off to the home location search through
     * findLocationListener.
     */
    private void buildWrongLocationPage(AlertDialog.Builder dialogBuilder) {
        View v = LayoutInflater.from(host.getMainActivity()).inflate(R.layout.help_page_text_with_action, null);
        TextView text = (TextView) v.findViewById(R.id.text);
        String s = rs.lib.locale.RsLocale.translate("Unfortunately, automatic location search may be incorrect.") + "\n\n"
                + rs.lib.locale.RsLocale.translate("Try to find your place manually.");
        text.setText(s);

        Button findButton = (Button) v.findViewById(R.id.button);
        findButton.setText(rs.lib.locale.RsLocale.translate("Find your location"));
        findButton.setOnClickListener(findLocationListener);

        dialogBuilder.setView(v);
    }

    /**
     * Runs regardless of Constants2.orientationLockEnabled, so it resets the activity to
     * UNSPECIFIED even when lockOrientation did nothing.
     */
    private void unlockOrientation() {
        Log2.log("HelpController", "unlockOrientationIfPossible:");
        host.getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Shows page's children as a tappable list; the main page also gets a Report issue row that
     * closes the flow and opens a support email.
     */
    private void buildListPage(AlertDialog.Builder builder, final HelpPage page) {
        List<CharSequence> items = new ArrayList<CharSequence>();
        for (HelpPage childPage : page.children) {
            items.add(childPage.title);
        }
        items.toArray(new CharSequence[items.size()]);

        View v = LayoutInflater.from(host.getMainActivity()).inflate(R.layout.help_page_list, null);

        // Adapter backed directly by page.children, so each position maps to one child page and
        // the item id is just the position.
        BaseAdapter adapter = new BaseAdapter() {


            @Override
            public View getView(int index, View view, ViewGroup parent) {

                // A recycled row view is reused as is, and a new one is inflated only when the
                // list passes none.
                if (view == null) {
                    view = LayoutInflater.from(host.getMainActivity()).inflate(R.layout.help_page_list_item, parent, false);
                }

                HelpPage item = getPage(index);

                TextView title = (TextView) view.findViewById(R.id.title);
                title.setText(item.summary);

                ImageView icon = (ImageView) view.findViewById(R.id.icon);
                // createPages never sets iconRes, so every menu row currently hides its icon.
                icon.setVisibility(item.iconRes == 0 ? View.GONE : View.VISIBLE);
                if (item.iconRes > 0) {
                    icon.setImageResource(item.iconRes);
                }

                return view;
            }

            @Override
            public long getItemId(int location) {
                return location;
            }

            @Override
            public int getCount() {
                return page.children.size();
            }

            public HelpPage getPage(int location) {
                return page.children.get(location);
            }

            @Override
            public Object getItem(int location) {
                return getPage(location);
            }
        };

        ListView list = (ListView) v.findViewById(R.id.list);

        list.setAdapter(adapter);
        // Tapping a row replaces this dialog with the child's page through openPage, which removes
        // this dialog without firing callbacks.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                HelpPage childPage = page.children.get(position);
                openPage(childPage);
            }
        });
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        builder.setView(v);
        // Only the root menu shows the action section; the icon and title below are looked up in
        // the inflated list layout and used to label it.
        if (page.kind == HelpPage.KIND_MAIN) {
            View actionView = v.findViewById(R.id.action_section);
            actionView.setVisibility(View.VISIBLE);
            actionView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppContext.getInstance().tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("report_issue").build());

                    closeDialog();
                    host.sendSupportEmail();
                }
            });
            ImageView actionIcon = (ImageView) v.findViewById(R.id.icon);
            actionIcon.setImageResource(R.drawable.ic_send_grey600_24dp);
            TextView actionView2 = (TextView) v.findViewById(R.id.title);
            actionView2.setText(rs.lib.locale.RsLocale.translate("Report issue"));
        }
    }

    /**
     * The listener is cleared before dismiss so replacing or closing a dialog in code never
     * triggers the unlock and callback logic meant for user dismissals.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
    }

    private void lockOrientation() {
        // Locking is controlled by this flag.
        if (!Constants2.orientationLockEnabled) return;
        Log2.log("HelpController", "lockOrientation:");
        MainActivity activity = host.getMainActivity();
        // SCREEN_ORIENTATION_USER_PORTRAIT exists only from API 18, so older devices fall back to
        // plain portrait.
        if (Build.VERSION.SDK_INT < 18) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }
    }

    /**
     * On a child page, reopens its parent's list; on the root, clears shownPage so the dismissal
     * that follows counts as the flow's end.
     */
    private void goBack() {
        if (shownPage != null) {
            if (shownPage.parent == null) {
                shownPage = null;
                return;
            }
            openPage(shownPage.parent);
        }
    }

    /**
     * Read anew on each call, so pages and provider changes use whichever location the model holds
     * at that time.
     */
    private Location currentLocation() {
        return host.getModel().getLocation();
    }

    private String currentLocationName() {
        return host.getModel().getLocation().getInfo().getName();
    }

    /**
     * Node of the help tree. kind selects the detail builder in openPage, and action is consulted
     * only otherwise. The two constant sets share numbers, since ACTION_OPEN_PAGE and KIND_CURRENT
     * are both 2, but they live in separate fields. children stays null for leaf pages.
     */
    private static class HelpPage {
        public static final int ACTION_OPEN_LIST = 1;
        public static final int ACTION_OPEN_PAGE = 2;

        public static final int KIND_CURRENT = 2;
        public static final int KIND_FORECAST = 3;
        public static final int KIND_WRONG_LOCATION = 4;
        public static final int KIND_MAIN = 5;

        public int kind;
        public int action;
        public int iconRes;
        public String title;
        public String summary;

        private List<HelpPage> children;
        public HelpPage parent;

        /**
         * Creates the list lazily on the first child and links the child back to this page so
         * navigation can move upward.
         */
        public void addChild(HelpPage page) {
            if (children == null) {
                children = new ArrayList<HelpPage>();
            }
            children.add(page);
            page.parent = this;
        }

        @Override
        public String toString() {
            // Used by the openPage and dismiss log lines; the value printed as type is the action
            // field.
            return super.toString() + String.format(": type=%d, title=%s", action, title);
        }
    }
}
