package yo.app.setup;

import android.content.Context;

import yo.lib.YoApp;

/**
 * Prepares the weather library for the app at its start: the main thread gets its library
 * session (weather icons, UI atlases), as each rendering thread does when it starts.
 */
public class AppSetup {
    public static void init(Context context) {
        Thread mainThread = context.getMainLooper().getThread();
        // Runs only on the main thread and only once; a call from another thread creates nothing.
        if (YoApp.current() == null && Thread.currentThread() == mainThread) YoApp.create(mainThread);
    }
}
