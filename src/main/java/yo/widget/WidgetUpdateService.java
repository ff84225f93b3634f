/*
 * Service started to refresh every widget through the host's widget manager; it does not allow
 * binding. It skips updating when the host failed to initialise, and both paths return
 * START_STICKY.
 */
package yo.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import rs.lib.Log2;

import yo.host.Host;

public class WidgetUpdateService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log2.log("WidgetUpdateService.onStartCommand()" + ", startId=" + startId);
        if (Host.getInstance().initError != null) {
            Log2.log("WidgetUpdateService.onStartCommand() skipped because of launchException");
            return START_STICKY;
        }

        Host.getInstance().getWidgetManager().updateWidgets();
        return START_STICKY;

    }

    @Override
    public void onDestroy() {
        Log2.log("WidgetUpdateService.onDestroy()");
    }
}
