/*
 * Runs the app controller inside the daydream service and answers location and storage permission
 * requests by granting them at once, without prompting.
 */
package yo.daydream;

import yo.app.AppController;
import yo.app.PermissionCallback;

public class DreamController extends AppController {
    private YoDreamService service;

    public DreamController(YoDreamService service) {
        super(service);
        this.service = service;
    }

    @Override
    public void requestLocationPermission(PermissionCallback callback) {
        callback.onPermissionResult(true);
    }

    @Override
    public void requestStoragePermission(PermissionCallback callback) {
        callback.onPermissionResult(true);
    }

}
