/*
 * Loads one world's info from the location server, showing a spinner meanwhile and an error screen
 * with Retry on failure. onStart builds the request URL and starts a JsonLoadTask. When the task
 * finishes, loadListener removes the spinner and then either shows the network error or stores the
 * "l" object in worldInfo. Both success and onStop end in cancelLoad, which dispatches
 * resultSignal with a null payload and removes this fragment, so receivers read worldInfo
 * themselves; it stays null if no result arrived. worldId and baseTitle must be set before
 * onCreate, which reads baseTitle, and onStart, which reads worldId.
 */
package yo.tv;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v17.leanback.app.ErrorFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.json.JSONObject;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.json.JsonLoadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.task.TaskEvent;

import yo.app.R;
import yo.lib.model.server.YoServer;

public class WorldInfoLoadFragment extends ErrorFragment {
    public String worldId;
    public String baseTitle;
    public JSONObject worldInfo;
    private JsonLoadTask loadTask;
    /**
     * Set by cancelLoad, so onStop does not run cancelLoad a second time.
     */
    private boolean cancelled;
    private LoadingFragment loadingFragment;
    int attemptCount = 0;
    private EventListener loadListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            TaskEvent e = (TaskEvent) event;
            FragmentManager fm = getFragmentManager();
            // The spinner is removed on success, on failure and on cancel; commitAllowingStateLoss
            // avoids an exception if state has already been saved.
            fm.beginTransaction().remove(loadingFragment).commitAllowingStateLoss();
            // For a cancelled task, the listener is detached and the task dropped, with no result
            // or error shown.
            if (loadTask.isCancelled()) {
                loadTask.onFinishSignal.remove(this);
                loadTask = null;
                return;
            }
            Exception error = loadTask.getError();
            if (error == null) {
                // A transport success can still carry a server-side error inside the JSON.
                error = YoServer.findServerSideError(loadTask.getJson());
            }
            if (error != null) {
                // The listener stays attached on error, and the Retry button hands the error back
                // through this event's callback.
                e.markHandled();
                showNetworkError(e.errorCallback, error);
                return;
            }
            JSONObject json = loadTask.getJson();
            loadTask.onFinishSignal.remove(this);
            loadTask = null;
            worldInfo = JsonUtil.getObject(json, "l");
            // On success, the fragment closes itself; loadTask is already null here, so nothing is
            // cancelled.
            cancelLoad();
        }
    };
    public Signal resultSignal;

    public WorldInfoLoadFragment() {
        this.resultSignal = new Signal();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(buildLoadingTitle());
        loadingFragment = new LoadingFragment();
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction().add(R.id.main_dock, loadingFragment).commit();
    }

    @NonNull
    private String buildLoadingTitle() {
        return baseTitle + " - " + RsLocale.translate("Loading") + "...";
    }

    @Override
    public void onStart() {
        super.onStart();
        if (loadTask != null) {
            // A second start while a task still exists is treated as an error.
            throw new RuntimeException("myInfoLoadTask is not null");
        }
        // For worldId w1, this yields index.pl?request=world&id=w1&version=2&lang= followed by the
        // normalized current locale.
        String result = YoServer.geti().locationServerUrl + "/cgi-bin/wimo/server/index.pl";
        result += "?request=world";
        result += "&id=" + worldId;
        result += "&version=2";
        result += "&lang=" + RsLocale.normalizeLocale(RsLocale.getCurrentLocale());
        loadTask = new JsonLoadTask(result);

        loadTask.onFinishSignal.add(loadListener);
        loadTask.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen before a result arrives closes the fragment, with worldInfo unset.
        if (!cancelled) {
            cancelLoad();
        }
    }

    private void showNetworkError(final TaskEvent.ErrorCallback callback, final Exception error) {
        setTitle(baseTitle);
        setImageDrawable(getResources().getDrawable(R.drawable.lb_ic_sad_cloud, null));
        setMessage(RsLocale.translate("Network error"));
        setDefaultBackground(true);
        setButtonText(RsLocale.translate("Retry"));
        setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry restores the loading title before handing the error back to the callback
                // with true.
                setTitle(buildLoadingTitle());
                callback.handle(error, true);
            }
        });
    }

    private void cancelLoad() {
        cancelled = true;
        // Only a task that is still running is cancelled.
        if (loadTask != null && loadTask.isRunning()) {
            loadTask.cancel();
        }
        resultSignal.dispatch(null);
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction().remove(this).commitAllowingStateLoss();
        try {
            fm.popBackStack();
        } catch (IllegalStateException e) {
            // The back stack cannot be popped once instance state is saved.
        }
    }

    public static class LoadingFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            ProgressBar result = new ProgressBar(container.getContext());
            // Sizes and centres the spinner only inside a FrameLayout container; any other
            // container keeps the default parameters.
            if (container instanceof FrameLayout) {
                Resources r = getResources();
                int width = r.getDimensionPixelSize(R.dimen.spinner_width);
                int height = r.getDimensionPixelSize(R.dimen.spinner_height);
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
                result.setLayoutParams(p);
            }
            return result;
        }
    }
}
