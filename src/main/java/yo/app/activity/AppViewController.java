package yo.app.activity;

import rs.lib.AppContext;

import yo.app.AppController;
import yo.app.PermissionCallback;

/**
 * The app controller of the main screen: runs in MainFragment, which answers its permission
 * requests. Without a fragment (a test screen) it runs on the application context and every
 * permission counts as granted.
 */
public class AppViewController extends AppController {

    public AppViewController(MainFragment fragment) {
        // A null fragment has no activity, so the application context is handed to super instead.
        super(fragment != null ? fragment.getActivity() : AppContext.getInstance().getContext());
        this.fragment = fragment;
    }

    private MainFragment getMainFragment() {
        return (MainFragment) fragment;
    }

    @Override
    public void requestLocationPermission(PermissionCallback callback) {
        // With no fragment there is nobody to ask, so the callback is answered at once and the
        // caller never waits.
        if (fragment == null) {
            callback.onPermissionResult(true);
            return;
        }
        getMainFragment().requestLocationPermission(callback);
    }

    @Override
    public void requestStoragePermission(PermissionCallback callback) {
        if (fragment == null) {
            callback.onPermissionResult(true);
            return;
        }
        getMainFragment().requestStoragePermission(callback);
    }
}
