/*
 * Base lifecycle for guides. begin() adds four listeners (activity resume, pause and resize, and
 * GL view touches) and then calls doStart. stop() removes them, calls doFinish and dispatches on
 * events, which tells observers the guide ended. Subclasses override the empty do* hooks. Host
 * objects are always reached through the activity field's getHostActivity().
 */
package yo.app.activity.guide;

import rs.lib.AppContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

import yo.app.AppController;
import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.app.view.StageViewHolder;

public class GuideController {
    /**
     * Dispatched with a null event on each stop().
     */
    public Signal events = new Signal();
    /**
     * True between begin() and stop().
     */
    protected boolean started;
    /**
     * Set only by cancel(); a direct stop() leaves it false.
     */
    protected boolean cancelled;
    protected boolean disposed;
    protected final GuideController2 activity;

    /**
     * The listeners are kept in fields, so stop() removes the same instances that begin() added.
     */
    private EventListener resumeListener = new EventListener() {
        public void onEvent(Event e) {
            GuideController.this.doResume();
        }
    };

    private EventListener pauseListener = new EventListener() {
        public void onEvent(Event e) {
            GuideController.this.doPause();
        }
    };

    private EventListener sizeListener = new EventListener() {
        public void onEvent(Event e) {
            GuideController.this.onSizeChanged();
        }
    };

    private EventListener touchListener = new EventListener() {
        public void onEvent(Event e) {
            GuideController.this.doViewTouch();
        }
    };

    public GuideController(GuideController2 a) {
        this.activity = a;
    }

    /**
     * Sets disposed to true on the first call, so later calls do nothing. Subclasses check
     * disposed to drop posted work.
     */
    public final void dispose() {
        if (!disposed) {
            this.disposed = true;

            // Only a started guide is cancelled; doDispose still runs exactly once.
            if (started) {
                cancel();
            }
            doDispose();
        }
    }

    protected void doDispose() {}

    public final void begin() {
        // The flag and the listeners are set before doStart, so the subclass hook runs on a
        // started guide.
        started = true;
        getMainActivity().onResumeSignal.add(resumeListener);
        getMainActivity().onPauseSignal.add(pauseListener);
        getMainActivity().onResizeSignal.add(sizeListener);
        MainFragment mainFragment = getActivityHolder();
        AppController appController = mainFragment.getAppController();
        StageViewHolder viewController = appController.getViewHolder();
        viewController.glView.touchEvents.add(touchListener);
        doStart();
    }

    protected void doStart() {}

    /**
     * Marks the guide as cancelled and stops it at once.
     */
    public void cancel() {
        cancelled = true;
        stop();
    }

    /**
     * Order matters: listeners come off first, then doFinish, then observers are notified.
     */
    public void stop() {
        this.started = false;
        getMainActivity().onResumeSignal.remove(resumeListener);
        getMainActivity().onPauseSignal.remove(pauseListener);
        getMainActivity().onResizeSignal.remove(sizeListener);
        MainFragment mainFragment = getActivityHolder();
        AppController appController = mainFragment.getAppController();
        StageViewHolder viewController = appController.getViewHolder();
        viewController.glView.touchEvents.remove(touchListener);

        doFinish();
        events.dispatch(null);
    }

    protected void doFinish() {}

    protected void doResume() {}

    protected void doPause() {}

    protected void onSizeChanged() {}

    protected void doViewTouch() {}

    protected MainFragment getActivityHolder() {
        return activity.getHostActivity();
    }

    protected MainActivity getMainActivity() {
        return getActivityHolder().getMainActivity();
    }

    protected AppController getAppScreen() {
        return getActivityHolder().getAppController();
    }

    /**
     * Subclasses check this before acting on posted work.
     */
    protected boolean isActivityBusy() {
        return getActivityHolder().isBusy();
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Deferred to the main thread, and skipped if the guide has been disposed by then.
     */
    protected void postHide() {
        // Posted work can run after dispose(); the disposed check keeps it from stopping a
        // disposed guide.
        AppContext.getInstance().mainThread.post(new Runnable() {
            public void run() {
                if (disposed) return;
                stop();
            }
        });
    }
}
