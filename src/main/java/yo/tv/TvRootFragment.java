/*
 * Root of the TV screen: it hosts a navigation panel and a content fragment in two docks and
 * slides the panel in and out. Focus drives the panel. The layout reports which dock gained focus,
 * and childFocusListener opens the panel when the navigation dock gains focus, or commits the
 * selection and hides it when the content dock does. setNavigationVisible loads an in or out
 * transition and runs the show or hide scene, which sets the panel's start margin; while
 * transition is non-null, focus moves are held. The fragment also launches search and settings,
 * pausing content rendering until their results return.
 */
package yo.tv;

import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v17.leanback.transition.TransitionHelper;
import android.support.v17.leanback.transition.TransitionListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.Log2;
import rs.lib.locale.RsLocale;

import yo.app.AppController;
import yo.app.R;
import yo.app.activity.BaseFragment;
import yo.host.Host;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.tv.settings.TvSettingsActivity;

public class TvRootFragment extends BaseFragment {

    private NavigationFragment navigationFragment;

    private TvFragment contentFragment;

    /**
     * Scene whose action expands the panel to margin 0 and shows its children.
     */
    private Object showScene;

    /**
     * Scene whose action pushes the panel off screen and hides its children.
     */
    private Object hideScene;

    private boolean firstStart = true;

    /**
     * Panel width in pixels, used to compute the hidden margin.
     */
    private int navigationWidth;

    /**
     * Target state, set at the start of setNavigationVisible, before the transition ends.
     */
    private boolean navigationVisible = false;

    /**
     * Non-null only from setNavigationVisible until the transition ends; isTransitionRunning
     * relies on this.
     */
    private Object transition;

    private final TvRootFragmentLayout.OnFocusSearchListener focusSearchListener = new TvRootFragmentLayout.OnFocusSearchListener() {
        @Override
        public View onFocusSearch(View focused, int direction) {
            View view = null;
            boolean ok = !isTransitionRunning();
            // keep focus where it is while a transition is running
            if (!ok) return focused;

            // Only a rightward move out of the menu is redirected, to the content view; null lets
            // the layout fall back to normal focus search.
            if(direction == View.FOCUS_RIGHT && navigationFragment.hasMenuFocus()) {
                view = contentFragment.getView();
            }
            return view;
        }
    };

    private final TvRootFragmentLayout.OnChildFocusListener childFocusListener = new TvRootFragmentLayout.OnChildFocusListener() {
        public boolean requestDescendantFocus(int direction, Rect rect) {
            // Once the child fragment manager is destroyed, the request is reported as handled
            // without touching the fragments.
            if(getChildFragmentManager().isDestroyed()) return true;
            // Tries the navigation view first, but only while the panel is visible, then the
            // content view; returns whether either one took focus.
            return navigationVisible && navigationFragment.getView() != null &&
                    navigationFragment.getView().requestFocus(direction, rect) ||
                    contentFragment.getView() != null &&
                            contentFragment.getView().requestFocus(direction, rect);
        }

        @Override
        public void onChildFocus(View view, View view2) {
            if (getChildFragmentManager().isDestroyed()) return;
            // Focus changes while a transition runs do not toggle the panel.
            if (isTransitionRunning()) return;
            int viewId = view.getId();

            // Focus entering content while the panel is open commits the selection and hides the
            // panel; focus entering the navigation dock opens it.
            if (viewId == R.id.tv_content_dock) {
                if (navigationVisible) {
                    contentFragment.getView().requestFocus();
                    navigationFragment.commitSelection();
                    setNavigationVisible(false);
                }
            } else if (viewId == R.id.tv_navigation_dock) {
                if (!navigationVisible) {
                    setNavigationVisible(true);
                }
            }
        }
    };
    private TvRootFragmentLayout layout;

    public TvFragment getContentFragment() {
        return contentFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigationWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.navigation_width);

        Host.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("tv")
                .setAction("launch").build());

        // While this activity is in front, the volume keys control the music stream.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A fragment already in the content dock means the children were restored, so those
        // instances are reused instead of adding duplicates.
        if (getChildFragmentManager().findFragmentById(R.id.tv_content_dock) == null) {
            navigationFragment = new NavigationFragment();
            contentFragment = new TvFragment();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.tv_navigation_dock, navigationFragment)
                    .replace(R.id.tv_content_dock, contentFragment)
                    .commit();
        } else {
            navigationFragment =
                    (NavigationFragment) getChildFragmentManager().findFragmentById(R.id.tv_navigation_dock);
            contentFragment = (TvFragment) getChildFragmentManager().findFragmentById(R.id.tv_content_dock);
        }

        layout = (TvRootFragmentLayout) inflater.inflate(R.layout.tv_root_fragment, container, false);
        layout.setOnChildFocusListener(childFocusListener);
        layout.setOnFocusSearchListener(focusSearchListener);

        // Scene actions only change the margin and child visibility; the loaded transition
        // animates the difference.
        showScene = TransitionHelper.createScene(layout, new Runnable() {
            @Override
            public void run() {
                updateNavigation(true);
            }
        });
        hideScene = TransitionHelper.createScene(layout, new Runnable() {
            @Override
            public void run() {
                updateNavigation(false);
            }
        });
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only the first start applies the initial panel state and gives focus to the content;
        // later starts keep the current state.
        if (firstStart) {
            firstStart = false;
            updateNavigation(navigationVisible);
            contentFragment.getView().requestFocus();
        }
    }

    public void openSearch() {
        contentFragment.pauseRendering();
        Intent intent = new Intent(getActivity(), TvSearchActivity.class);
        intent.putExtra("extraLocationServerUrl", YoServer.geti().locationServerUrl);
        intent.putExtra("extraLanguage", RsLocale.normalizeLocale(RsLocale.getCurrentLocale()));
        // Request code 0 marks search for onActivityResult.
        startActivityForResult(intent, 0);
    }

    public void openSettings() {
        contentFragment.pauseRendering();
        Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("app").setAction("openOptionsActivity").build());
        // Request code 1 marks settings.
        startActivityForResult(new Intent(getActivity(), TvSettingsActivity.class), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            contentFragment.resumeRendering();
            // If search closed without result data, rendering resumes and no location is selected.
            if (data == null) return;
            String id = data.getStringExtra("extraLocationId");
            String name = data.getStringExtra("extraName");
            selectLocation(id, name);
        }
        if (requestCode == 1) {
            contentFragment.resumeRendering();
            handleRequestResult(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleRequestResult(int resultCode, Intent data) {
        applySettingsChange(resultCode);
    }

    /**
     * Handles the result code returned from the settings activity.
     * @param resultCode result code of the settings activity
     */
    private void applySettingsChange(int resultCode) {
        // A result code of 1 from settings opens the store page; any other code changes nothing.
        if (resultCode == 1) {
            contentFragment.getAppController().openStorePage();
        }
    }

    @Override
    public void onNewIntent(final Intent intent) {
        contentFragment.onNewIntent(intent);
    }

    public void showNavigation() {
        // Locations are loaded the first time the panel is opened.
        if (!navigationFragment.isLocationsLoaded()) {
            navigationFragment.loadLocations();
        }

        navigationFragment.getView().setVisibility(View.VISIBLE);

        LocationManager m = Host.getInstance().getHostModel().getLocationManager();
        // Scrolls to the manager's selected location after resolving its id; if the list has no
        // such entry, it only logs.
        String defaultLocationId = m.resolveId(m.getSelectedId());

        int locationIndex =
                ((LocationListAdapter) navigationFragment.getLocationList().getAdapter())
                        .indexOfLocation(defaultLocationId);
        if (locationIndex != -1) {
            navigationFragment.getLocationList().scrollToPosition(locationIndex);
        } else {
            Log2.log("location not found, id=" + defaultLocationId);
        }
        navigationFragment.getLocationList().requestFocus(View.FOCUS_LEFT);
    }

    private void selectLocation(String id, String locationName) {
        // Loads the list first so that the new or selected location is placed in the full list.
        if (!navigationFragment.isLocationsLoaded()) {
            navigationFragment.loadLocations();
        }
        navigationFragment.addOrSelectLocation(id, locationName);
        navigationFragment.selectCurrentLocation();
        // The list takes focus only while the navigation fragment is visible.
        if(navigationFragment.isVisible()) {
            navigationFragment.getLocationList().requestFocus();
        }
    }

    private  void setNavigationVisible(final boolean visible) {
        if (getFragmentManager().isDestroyed()) return;

        // run load transition
        navigationVisible = visible;
        // The panel is made visible before the in transition; when hiding, it becomes GONE only
        // when the transition ends.
        if (navigationVisible) navigationFragment.getView().setVisibility(View.VISIBLE);
        // The list is locked to the new state and frozen during the transition; the end listener
        // unfreezes it.
        navigationFragment.lockList(navigationVisible);
        navigationFragment.freezeList();
        // Must run before runTransition, which reads the transition field this sets.
        loadNavigationTransition(navigationVisible);

        Object scene = visible ? showScene : hideScene;
        TransitionHelper.runTransition(scene, transition);
    }

    public void hideNavigation() {
        if (navigationVisible) {
            setNavigationVisible(false);
        }
    }

    private void loadNavigationTransition(final boolean visible) {
        transition = TransitionHelper.loadTransition(getActivity(),
                visible ? R.transition.tv_navigation_in : R.transition.tv_navigation_out);
        TransitionHelper.addTransitionListener(transition, new TransitionListener() {
            @Override
            public void onTransitionStart(Object o) {
            }

            @Override
            public void onTransitionEnd(Object o) {
                // Clearing the field ends the hold on focus search and child focus handling.
                transition = null;
                navigationFragment.unfreezeList(visible);
                if (!visible) {
                    // After hiding, the panel is removed from layout and the content takes focus.
                    navigationFragment.getView().setVisibility(View.GONE);
                    contentFragment.getView().requestFocus();
                }
            }
        });
    }

    private void updateNavigation(boolean visible) {
        navigationFragment.setChildrenVisible(visible);
        setNavigationMargin(visible);
    }

    private void setNavigationMargin(boolean visible) {
        View v = navigationFragment.getView();
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        // The hidden margin is -width + 1, which leaves one pixel of the panel on screen; a width
        // of 300 gives -299.
        int margin = visible? 0 : -navigationWidth + 1;
        p.setMarginStart(margin);
        v.setLayoutParams(p);
    }

    private boolean isTransitionRunning() {
        return transition != null;
    }

    @Override
    public boolean onBackPressed() {
        boolean result = false;
        // In debug builds, Back runs the screenshot debug action on the GL thread instead of
        // closing the panel, and always reports the press as handled.
        if (Log2.debug) {
            final AppController c = contentFragment.getAppController();
            c.glThreadController.post(new Runnable() {
                @Override
                public void run() {
                    c.getScreenshotManager().runDebugAction();
                }
            });

            result = true;
        } else if (navigationVisible) {
            // Confirms the selection and closes the panel; when the panel is closed and not in
            // debug, false lets the caller handle Back.
            navigationFragment.confirmSelection();
            hideNavigation();
            result = true;
        }

        return result;
    }

    @Override
    public void onPanelClosed() {

    }

    @Override
    public void onVisibilityChanged(boolean visible) {

    }
}
