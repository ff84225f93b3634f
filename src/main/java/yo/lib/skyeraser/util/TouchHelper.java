/*
 * Holds touch thresholds taken from the device configuration, a callback and an optional handler.
 * It starts enabled only for apps that target an API above Lollipop MR1.
 */
package yo.lib.skyeraser.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ViewConfiguration;

public class TouchHelper {

    private final Handler handler;
    private int touchSlop;
    private final Callback2 callback;
    private int minPixelSize;
    private boolean enabled;
    private int lastState = 0;

    public TouchHelper(Context context, Callback2 callback, Handler handler){
        this.callback = callback;
        ViewConfiguration vc = ViewConfiguration.get(context);
        // The slop is twice the system's scaled touch slop.
        touchSlop = vc.getScaledTouchSlop() * 2;
        // This is 2 millimetres converted to pixels with the current display metrics.
        minPixelSize = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_MM, 2, context.getResources().getDisplayMetrics());
        this.handler = handler;
        if (context.getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
            setEnabled(true);
        }
    }

    public TouchHelper(Context context, Callback2 callback){
       // There is no handler in this case, so the handler field is null.
       this(context, callback, null);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * This interface declares no methods, so NoOpCallback satisfies it without any code.
     */
    public static interface Callback2 {


    }

    public static class NoOpCallback implements Callback2 {

    }
}
