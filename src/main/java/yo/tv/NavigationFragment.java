/*
 * Drives the TV navigation panel: a search orb, a settings orb, a vertical list of saved locations
 * and a floating menu that follows the focused row to move or delete it. buildItemList fills the
 * adapter from the LocationManager: optional debug entries, then home, then recents. Each edit
 * through the menu reorders the adapter and calls saveRecents, which writes home, recents and
 * selection back and applies them. focusedView, selectedIndex and homeId are shared by the focus,
 * menu and edit handlers and must stay consistent with adapter positions. Location switches are
 * posted to the app controller's GL thread, which then resolves the current location.
 */
package yo.tv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v17.leanback.widget.SearchOrbView;
import android.support.v17.leanback.widget.VerticalGridView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.List;

import yo.app.AppController;
import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import rs.lib.Log2;
import rs.lib.util.CoreUtil;
import rs.lib.util.DeviceUtil;

public class NavigationFragment extends Fragment {
    private SearchOrbView searchOrbView;
    private SearchOrbView settingsButton;
    private VerticalGridView locationList;
    private NavigationContentLayout navigationContent;
    private LocationListAdapter myLocationAdapter;
    private RecyclerView.OnScrollListener scrollListener;
    private boolean childrenVisible;
    private LocationMenuView locationMenu;
    private boolean listLoaded;
    private String pendingLocationId;
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NavigationView view = (NavigationView) inflater.inflate(R.layout.navigation_fragment, container, false);
        view.navigationFragment = this;

        this.searchOrbView = (SearchOrbView) view.findViewById(R.id.search_orb_view);
        this.searchOrbView.setOrbColors(new SearchOrbView.Colors(0xFF2B6794));
        this.searchOrbView.setOnFocusChangeListener(this.orbFocusListener);
        this.searchOrbView.setOnOrbClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 getRootFragment().openSearch();
            }
        });
        this.settingsButton = (SearchOrbView) view.findViewById(R.id.settings_button);
        this.settingsButton.setOrbIcon(view.getResources().getDrawable(R.drawable.ic_settings_white_24dp));
        this.settingsButton.setOrbColors(new SearchOrbView.Colors(0xFF2B6794));
        this.settingsButton.setOnFocusChangeListener(this.settingsFocusListener);
        this.settingsButton.setOnOrbClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getRootFragment().openSettings();
            }
        });

        this.navigationContent = (NavigationContentLayout) view.findViewById(R.id.navigation_frame_layout);
        this.navigationContent.setOnFocusSearchListener(this.focusSearchListener);

        this.locationList = (VerticalGridView) view.findViewById(R.id.location_list);
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // While a move animation from animateMove is running it already positions the
                // menu, so scrolling only repositions the menu when animationCount is zero.
                if (animationCount == 0) updateMenuPosition();
            }


        };
        this.locationList.addOnScrollListener(this.scrollListener);

        this.locationList.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public void onAnimationStarted(RecyclerView.ViewHolder viewHolder) {

            }

            @Override
            public void onAnimationFinished(RecyclerView.ViewHolder viewHolder) {

            }

            // When the focused row is moved by an adapter change, the menu is animated to the
            // row's new centre. The target is parent y + list y + toY + row height/2 − menu
            // height/2, using integer halves: parent 100, list 50, toY 200, row 80, menu 40 gives
            // 370. animationCount tracks these runs until each one ends.
            @Override
            public boolean animateMove(final RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
                LocationListAdapter.LocationViewHolder h = (LocationListAdapter.LocationViewHolder)holder;
                if (h.itemView == focusedView) {
                    float menuY = ((View) locationList.getParent()).getY() + locationList.getY() + toY;
                    menuY += h.itemView.getHeight() / 2  - locationMenu.getHeight() / 2;
                    final int menuYInteger = (int)menuY;
                    animationCount++;
                    final ViewPropertyAnimator menuAnimator = locationMenu.animate();
                    menuAnimator.translationY(menuYInteger);
                    menuAnimator.setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            menuAnimator.setListener(null);
                            animationCount--;

                        }
                    });
                }
                // The row itself still gets the default move animation.
                return super.animateMove(holder, fromX, fromY, toX, toY);
            }
        });

        this.locationMenu = (LocationMenuView) view.findViewById(R.id.navigation_location_menu);
        this.locationMenu.deleteBetaButton.setOnClickListener(this.removeLocationListener);
        this.locationMenu.upButton.setOnClickListener(this.moveUpListener);
        this.locationMenu.downButton.setOnClickListener(this.moveDownListener);
        this.locationMenu.deleteButton.setOnClickListener(this.noopClickListener);
        // Only the list gets this background; the view argument is not used by setListBackground.
        setListBackground(view, 0xFF17568B);
        return view;
    }

    @Override
    public void onDestroy() {
        // Undoes the addOnScrollListener from onCreateView.
        this.locationList.removeOnScrollListener(this.scrollListener);
        super.onDestroy();
    }

    /**
     * The first call creates the adapter. Later calls refill the adapter's own item list in place
     * and notify it, so the adapter and myLocationAdapter stay the same object.
     */
    public void loadLocations() {
        this.listLoaded = true;
        LocationListAdapter adapter = this.myLocationAdapter;

        if (adapter == null) {
            List<LocationListAdapter.LocationItem> items = new ArrayList<>();
            buildItemList(items);
            adapter = new LocationListAdapter(this, items);
            this.myLocationAdapter = adapter;
            this.locationList.setAdapter(adapter);
        }
        else {
            buildItemList(adapter.getItems());
            adapter.notifyDataSetChanged();
        }
    }

    public boolean isLocationsLoaded() {
        return this.listLoaded;
    }

    /**
     * Turns off child layout animation and scrolling; unfreezeList turns both back on.
     */
    public void lockList(boolean withFade) {
        this.locationList.setAnimateChildLayout(false);
        this.locationList.setScrollEnabled(false);
    }

    /**
     * Keeps off-screen children, freezes layout and blocks focus search, so the list neither moves
     * nor hands focus on until unfreezeList.
     */
    public void freezeList() {
        this.locationList.setPruneChild(false);
        this.locationList.setLayoutFrozen(true);
        this.locationList.setFocusSearchDisabled(true);
    }

    /**
     * Restores everything freezeList and lockList turned off. With withFade it also records the
     * current resolved selection as pendingLocationId, which commitSelection or confirmSelection
     * later applies.
     */
    public void unfreezeList(boolean withFade) {
        this.locationList.setLayoutFrozen(false);
        this.locationList.setAnimateChildLayout(true);
        this.locationList.setPruneChild(true);
        this.locationList.setFocusSearchDisabled(false);
        this.locationList.setScrollEnabled(true);
        if (withFade) {
            LocationManager lm = Host.getInstance().getHostModel().getLocationManager();
            this.pendingLocationId = lm.resolveId(lm.getSelectedId());
        }

    }

    public void commitSelection() {
        applyPendingLocation();
    }

    public void confirmSelection() {
        applyPendingLocation();
    }

    /**
     * Clears the focused row first, which also resets selectedIndex to -1. It changes the
     * selection only when a pending id exists and differs from the current resolved id, then
     * resolves the location on the GL thread.
     */
    private void applyPendingLocation() {
        this.setFocusedItem(null);
        if (!(this.pendingLocationId != null)) return;
        LocationManager lm = Host.getInstance().getHostModel().getLocationManager();
        if (!CoreUtil.equalsNullSafe(lm.resolveId(lm.getSelectedId()), this.pendingLocationId)) {
            lm.selectLocation(this.pendingLocationId);
            lm.apply();
            final AppController controller = this.getRootFragment().getContentFragment().getAppController();
            controller.glThreadController.post(new Runnable() {
                @Override
                public void run() {
                    controller.resolveCurrentLocation(false);
                }
            });

        }
    }

    public void setChildrenVisible(boolean value) {
        // Skips the call when the value is unchanged, so repeated calls do not touch every child's
        // visibility.
        if (this.childrenVisible == value) return;
        this.childrenVisible = value;
        this.locationList.setChildrenVisibility(this.childrenVisible ? View.VISIBLE : View.INVISIBLE);
    }

    private View.OnFocusChangeListener orbFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean focused) {
            if (focused) {
                // Focusing an orb leaves the list, so the focused row is cleared and
                // updateMenuPosition hides the menu.
                NavigationFragment.this.setFocusedItem(null);
                updateMenuPosition();
            }
        }
    };

    private View.OnFocusChangeListener settingsFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean focused) {
            if (focused) {
                NavigationFragment.this.setFocusedItem(null);
                updateMenuPosition();
            }
        }
    };

    private NavigationContentLayout.OnFocusSearchListener focusSearchListener = new NavigationContentLayout.OnFocusSearchListener() {
        @Override
        public View onFocusSearch(View focused, int direction) {
            // Pressing up from any list row jumps to the search orb. Returning null leaves every
            // other direction to the default focus search.
            if (focused.getParent() == NavigationFragment.this.locationList && direction == View.FOCUS_UP) {
                return NavigationFragment.this.searchOrbView;
            } else {
                return null;
            }
        }
    };

    public void onFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            // Only a newly focused, different view moves the menu; losing focus is ignored here.
            if (this.focusedView != view) {
                this.setFocusedItem(view);
                updateMenuPosition();
            }
        }
    }

    /**
     * getGlobalVisibleRect overwrites the rect, so the result is the row's on-screen top plus half
     * its height minus half the menu's height: a top of 300, a row of 80 and a menu of 40 give
     * 320.
     */
    private int computeMenuY(View view) {
        Rect location = new Rect();
        location.left = 0;
        location.top = 0;
        location.right = view.getWidth();
        location.bottom = view.getHeight();
        view.getGlobalVisibleRect(location);
        return location.top + view.getHeight() / 2 - this.locationMenu.getHeight() / 2;
    }

    private boolean menuAnimating = false;
    /**
     * The menu shows only for a focused row that is not at position 0, the home slot. An already
     * visible menu slides to the row; a hidden one is placed there directly. Hiding fades alpha to
     * 0 and then sets GONE, and menuAnimating stops a second fade from starting. Showing while a
     * fade is running removes the fade's listener, so GONE cannot land after the menu reappears.
     */
    private void updateMenuPosition() {
        boolean visible = this.focusedView != null;
        if (visible) {
            int pos = this.locationList.getChildAdapterPosition(this.focusedView);
            visible = visible && pos != 0;
        }
        if (visible) {
            int y = computeMenuY(this.focusedView);
            if (this.locationMenu.getVisibility() != View.VISIBLE) {
                this.locationMenu.setY(y);
            }
            else {
                this.locationMenu.animate().translationY(y);
            }
        }
        if (!visible) {
            if (!this.menuAnimating) {
                final ViewPropertyAnimator animator = this.locationMenu.animate();
                animator.cancel();
                animator.alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animator.setListener(null);
                        NavigationFragment.this.locationMenu.setVisibility(View.GONE);
                        NavigationFragment.this.menuAnimating = false;
                    }
                });
                this.menuAnimating = true;
            }

        }
        else {
            if (this.menuAnimating) {
                this.locationMenu.animate().setListener(null);
                this.menuAnimating = false;
            }
            this.locationMenu.setVisibility(View.VISIBLE);
            this.locationMenu.animate().alpha(1);
        }
    }

    /**
     * Position 0 (home) cannot move up or be deleted, and the down button is hidden at position 0
     * and at the last row: with 5 items, position 4 hides down only.
     */
    private void updateMenuButtons(int itemPosition) {
        this.locationMenu.upButton.setHidden(itemPosition == 0);
        this.locationMenu.deleteBetaButton.setHidden(itemPosition == 0);
        boolean hideDown = itemPosition == 0 || itemPosition == this.locationList.getAdapter().getItemCount() - 1;
        this.locationMenu.downButton.setHidden(hideDown);
    }

    private View focusedView;

    public View getFocusedView() {
        return this.focusedView;
    }

    private String homeId = null;

    /**
     * Does nothing when the id is unchanged. Otherwise each item's visible flag becomes true only
     * for the new home id, and the whole list is refreshed.
     */
    private void setHomeMarker(String locationId) {
        if (CoreUtil.equalsNullSafe(this.homeId, locationId)) return;
        this.homeId = locationId;
        LocationListAdapter adapter = (LocationListAdapter)this.locationList.getAdapter();
        int n = adapter.getItemCount();
        for (int i = 0; i < n; i++) {
            LocationListAdapter.LocationItem item = adapter.getItem(i);
            item.visible = CoreUtil.equalsNullSafe(item.locationId, locationId);
        }
        this.locationList.getAdapter().notifyDataSetChanged();
    }

    private int selectedIndex = -1;
    /**
     * With no home yet, the location becomes home at index 0, moved there if present or inserted
     * otherwise. With a home, a new id is inserted before the first demo location, skipping items
     * without info, or appended when no demo exists: for [home, a, demo1] it lands at 2. An
     * existing id is only selected and scrolled to. Each path saves recents.
     */
    public void addOrSelectLocation(String locationId, String name) {
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        LocationListAdapter adapter = (LocationListAdapter)this.locationList.getAdapter();
        int pos;
        if (this.homeId ==null) {
            setHomeMarker(locationId);
            pos = adapter.indexOfLocation(locationId);
            if (pos == -1) {
                info.setName(name);
                adapter.insertItem(new LocationListAdapter.LocationItem(locationId), 0);
            }
            else {
                adapter.moveItem(pos, 0);
            }
            this.selectedIndex = 0;
            saveRecents();
            this.locationList.scrollToPosition(0);
        }
        else {
            pos = adapter.indexOfLocation(locationId);
            if (pos == -1) {
                //Inserting a new non-favorite location, we have to insert it before the sample locations
                int n = adapter.getItemCount();
                for (pos = 0; pos < n; pos++) {
                    LocationListAdapter.LocationItem item = adapter.getItem(pos);
                    LocationInfo searchItemInfo = item.getLocationInfo();
                    if (searchItemInfo == null) {
                        Log2.warning("info missing for " + item.locationId);
                        continue;
                    }
                    if (searchItemInfo.isDemo()) {
                        break;
                    }
                }
                info.setName(name);
                adapter.insertItem(new LocationListAdapter.LocationItem(locationId), pos);
                adapter.notifyDataSetChanged();
            }
            this.selectedIndex = pos;
            saveRecents();
            this.locationList.scrollToPosition(pos);
        }
    }

    public void selectCurrentLocation() {
        LocationListAdapter.LocationItem item = ((LocationListAdapter)this.locationList.getAdapter()).getItem(this.selectedIndex);
        // Special ids such as the debug entries are never selected as locations.
        if (item.isSpecialId()) return;
        selectLocationAsync(item.locationId);
    }

    /**
     * The only item is never removed. Removing the last row moves focus and the menu to the row
     * above. Otherwise focus moves to the row below, which sets selectedIndex to pos+1, and the
     * decrement brings it back to pos, that row's index once the removal has shifted it up.
     */
    private void removeLocation() {
        LocationListAdapter adapter = (LocationListAdapter)this.locationList.getAdapter();
        if (adapter.getItemCount() == 1) return;
        int pos = this.locationList.getChildAdapterPosition(this.focusedView);
        if (pos == adapter.getItemCount() - 1) {
            View view = this.locationList.getLayoutManager().findViewByPosition(pos - 1);
            int y = computeMenuY(view);
            this.locationMenu.animate().translationY(y);
            setFocusedItem(view);
        }
        else {
            setFocusedItem(this.locationList.getLayoutManager().findViewByPosition(pos + 1));
            this.selectedIndex--;
        }
        adapter.removeItem(pos);
        saveRecents();
    }

    public boolean hasMenuFocus() {
        boolean settingsFocused = this.settingsButton.isFocused();
        // A hidden menu with the selection at index 0 means focus rests on the home row.
        boolean listFocused = this.locationMenu.getVisibility() != View.VISIBLE  && this.selectedIndex == 0;
        boolean menuFocused = this.locationMenu.getVisibility() == View.VISIBLE && (this.locationMenu.downButton.isFocused() || this.locationMenu.upButton.isFocused() || this.locationMenu.deleteBetaButton.isFocused() || this.locationMenu.deleteButton.isFocused());
        return settingsFocused || listFocused || menuFocused;
    }

    private void setFocusedItem(View view) {
        // A null or detached view gives position -1, so item is null and selectedIndex becomes -1.
        int pos = this.locationList.getChildAdapterPosition(view);
        LocationListAdapter.LocationItem item = pos != -1 ? this.myLocationAdapter.getItem(pos) : null;

        if (this.focusedView != view) {
            if (this.focusedView != null) {
                // The previous row's label is deselected before focus moves, so at most one label
                // is selected.
                LocationNavigationTextView label = (LocationNavigationTextView) this.focusedView.findViewById(R.id.location_label);
                label.setSelected(false);
            }

            this.focusedView = view;
            this.selectedIndex = pos;
            this.updateMenuButtons(pos);

            if (view != null) {
                LocationNavigationTextView label = (LocationNavigationTextView) view.findViewById(R.id.location_label);
                label.setSelected(true);
                if (item == null || item.isSpecialId()) return;
            }
        }
    }

    /**
     * Runs on the GL thread. It selects and applies only when the id differs from the current
     * resolved one, but always resolves the current location afterwards.
     */
    private void selectLocationAsync(final String locationId) {
        final AppController controller = getRootFragment().getContentFragment().getAppController();
        controller.glThreadController.post(new Runnable() {
            @Override
            public void run() {
                LocationManager lm = Host.getInstance().getHostModel().getLocationManager();
                String currentId = lm.resolveId(lm.getSelectedId());
                if (!CoreUtil.equalsNullSafe(locationId, currentId)) {
                    lm.selectLocation(locationId);
                    lm.apply();
                }
                controller.resolveCurrentLocation(false);
            }
        });


    }

    private View.OnClickListener removeLocationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NavigationFragment.this.removeLocation();
        }
    };

    private View.OnClickListener moveUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LocationListAdapter adapter = (LocationListAdapter)NavigationFragment.this.locationList.getAdapter();
            int pos = NavigationFragment.this.locationList.getChildAdapterPosition(NavigationFragment.this.focusedView);
            if (pos != 0) {
                int dest = pos - 1;
                // selectedIndex is decremented so it keeps pointing at the moved item.
                NavigationFragment.this.selectedIndex--;
                adapter.moveItem(pos, dest);
                // An item moved into slot 0 becomes the home location, and focus is requested
                // again on its row.
                if (dest == 0) {
                    LocationListAdapter.LocationItem item = adapter.getItem(dest);
                    NavigationFragment.this.setHomeMarker(item.locationId);
                    NavigationFragment.this.focusedView.requestFocus();
                }
                NavigationFragment.this.updateMenuButtons(dest);
                NavigationFragment.this.saveRecents();
            }
        }
    };

    private View.OnClickListener moveDownListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LocationListAdapter adapter = (LocationListAdapter)NavigationFragment.this.locationList.getAdapter();
            int pos = NavigationFragment.this.locationList.getChildAdapterPosition(NavigationFragment.this.focusedView);
            if (pos != adapter.getItemCount() - 1) {
                int dest = pos + 1;
                // The buttons are updated for the destination before the move, so they match where
                // the row ends up.
                NavigationFragment.this.updateMenuButtons(dest);
                NavigationFragment.this.selectedIndex++;
                adapter.moveItem(pos, dest);
                // Focus is requested again when the row reaches the end of the list.
                if (dest == adapter.getItemCount() - 1) {
                    NavigationFragment.this.focusedView.requestFocus();
                }
                NavigationFragment.this.saveRecents();
            }
        }
    };

    private View.OnClickListener noopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    public void onItemClicked(LocationListAdapter.LocationItem item) {
        // The ids starting with "#" are the special entries added by buildItemList; any other item
        // is selected and the navigation panel closes.
        if (item.locationId.equals("#storeShots")) {
            this.getRootFragment().getContentFragment().getAppController().getScreenshotManager().storeShots();
        }
        else if (item.locationId.equals("#debug")) {
            Log2.log("debug");
            Intent intent = new Intent("android.intent.action.MAIN");

            intent.setClassName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity");
            this.getActivity().startActivity(intent);
            DeviceUtil.isIntentResolvable(this.getActivity(), intent);

        }
        else {
            selectCurrentLocation();
            this.getRootFragment().hideNavigation();
        }
    }

    /**
     * The number of menu move animations started by animateMove that have not ended yet.
     */
    private int animationCount = 0;

    /**
     * Clears and refills the list in this order: debug entry, store-shots entry, home marked
     * visible, then the recents without the home id. With home h and recents [a, h, b] and no
     * debug flags the result is [h, a, b]. homeId is reset from the manager as a side effect.
     */
    private void buildItemList(List<LocationListAdapter.LocationItem> items) {
        LocationManager lm = Host.getInstance().getHostModel().getLocationManager();
        this.homeId = lm.getHomeId();
        ArrayList<String> recents = new ArrayList(lm.getRecentLocations());
        items.clear();
        LocationListAdapter.LocationItem item;
        if (Log2.isDebug) {
            item = new LocationListAdapter.LocationItem("#debug");
            item.customName = "Debug";
            items.add(item);
        }
        if (Log2.isStoreShotsEnabled) {
            item = new LocationListAdapter.LocationItem("#storeShots");
            item.customName = "Store shots";
            items.add(item);
        }
        if (homeId != null) {
            item = new LocationListAdapter.LocationItem(this.homeId);
            item.visible = true;
            items.add(item);
        }
        for (String id : recents) {
            if (CoreUtil.equalsNullSafe(id, this.homeId)) continue;
            items.add(new LocationListAdapter.LocationItem(id));
        }
    }

    /**
     * Writes only while a home exists. Leading "#" entries are skipped, so [#debug, h, a] saves
     * recents [h, a]. The selected id comes from selectedIndex, or null when it is -1, and apply
     * commits home, recents and selection together.
     */
    private void saveRecents() {
        LocationManager lm =  Host.getInstance().getHostModel().getLocationManager();
        if (this.homeId != null) {
            lm.setHomeId(this.homeId);
            String selectedId = this.selectedIndex != -1 ? this.myLocationAdapter.getItem(this.selectedIndex).locationId : null;

            List<LocationListAdapter.LocationItem> items = this.myLocationAdapter.getItems();
            int n = items.size();
            int offset = 0;
            // Skip the leading special entries whose ids start with "#"
            while (offset < n && items.get(offset).locationId.indexOf("#") == 0) offset++;
            lm.clearRecents();
            List<String> recents = new ArrayList<>();
            for (int i = offset; i < n; i++) {
                recents.add(items.get(i).locationId);
            }
            lm.putToRecents(recents);
            lm.selectLocation(selectedId);
            lm.apply();
        }
    }

    public TvRootFragment getRootFragment() {
        // Assumes the parent fragment is always a TvRootFragment; any other parent throws
        // ClassCastException.
        return (TvRootFragment)this.getParentFragment();
    }

    void setListBackground(View view, int color) {
       this.locationList.setBackgroundColor(color);

    }

    public VerticalGridView getLocationList() {
        return this.locationList;
    }
}
