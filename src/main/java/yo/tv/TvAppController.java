/*
 * Adapts AppController to the TV fragment: it builds on the fragment's activity and sends the
 * location and storage permission requests to that fragment.
 */
package yo.tv;

import yo.app.AppController;
import yo.app.PermissionCallback;

public class TvAppController extends AppController {
    public TvAppController(TvFragment tv) {
        super(tv.getActivity());
        this.fragment = tv;
    }

    @Override
    public void requestLocationPermission(PermissionCallback callback) {
        // The cast only holds because the constructor stores a TvFragment in fragment.
        TvFragment tvFragment = (TvFragment)fragment;
        tvFragment.requestLocationPermission(callback);
    }

    @Override
    public void requestStoragePermission(PermissionCallback callback) {
        TvFragment tvFragment = (TvFragment)fragment;
        tvFragment.requestStoragePermission(callback);
    }
}
