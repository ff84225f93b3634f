/*
 * Base stage controller whose lifecycle hooks do nothing and whose three public signals are
 * created up front; canClose and hasPendingWork both return false.
 */
package yo.app;

import android.content.Context;
import android.support.annotation.NonNull;

import rs.lib.event.Signal;

public class StageController {
    public Signal onShowSignal = new Signal();
    public Signal onHideSignal = new Signal();
    public Signal onUpdateSignal = new Signal();

    public StageController(@NonNull Context context) {
    }

    public void onShow() {

    }

    public void onHide() {

    }

    public boolean canClose() {
        return false;
    }

    public void onPause() {
    }

    public void onResume () {
    }

    public boolean hasPendingWork() {
        return false;
    }
}
