/*
 * Receives a broadcast and only logs that it arrived.
 */
package yo.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import rs.lib.Log2;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log2.log("BootReceiver.onReceive()");
    }
}
