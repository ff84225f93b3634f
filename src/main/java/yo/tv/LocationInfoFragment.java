/*
 * onStart builds a world request for locationId and starts a JsonLoadTask whose finish comes to
 * loadListener. A failure shows the error screen and keeps listening, so a retry's result arrives
 * the same way. A success keeps the "l" node and calls finish(). onStop finishes a fragment that
 * has no result yet. locationId and locationName must be set before the fragment is created.
 */
package yo.tv;

import android.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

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

/**
 * Loads the server's info of a location found by the TV search, with the loading title meanwhile
 * and a network error screen with retry on failure. On success infoJson holds the location node
 * ("l"); either way finishSignal is dispatched and the fragment removes itself.
 */
public class LocationInfoFragment extends android.support.v17.leanback.app.ErrorFragment {
    public String locationId;
    /**
     * Read in onCreate for the loading title, so it must be set before then.
     */
    public String locationName;
    public JSONObject infoJson;
    public Signal finishSignal = new Signal();
    private JsonLoadTask loadTask;
    /**
     * Set by finish(), so an onStop after a completed load does not finish a second time.
     */
    private boolean finished;

    private EventListener loadListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            TaskEvent e = (TaskEvent) event;
            // A cancel from onStop also arrives here; the listener only detaches, since onStop has
            // already finished.
            if (loadTask.isCancelled()) {
                loadTask.onFinishSignal.remove(this);
                loadTask = null;
                return;
            }
            // A transport error and an error reported inside a well-formed server reply take the
            // same path.
            Exception error = loadTask.getError();
            if (error == null) {
                error = YoServer.findServerSideError(loadTask.getJson());
            }
            if (error != null) {
                // The listener stays attached, so the retry's finish comes here again.
                e.markHandled();
                // The event's errorCallback is kept by the retry button, which hands it back with
                // the same error.
                showNetworkError(e.errorCallback, error);
                return;
            }
            JSONObject json = loadTask.getJson();
            loadTask.onFinishSignal.remove(this);
            loadTask = null;
            infoJson = JsonUtil.getObject(json, "l");
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(buildLoadingTitle());
    }

    private String buildLoadingTitle() {
        return locationName + " - " + RsLocale.translate("Loading") + "...";
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fragment restarted while its load is still pending keeps that load rather than
        // starting a second one.
        if (loadTask != null) return;
        String url = YoServer.geti().locationServerUrl + "/cgi-bin/wimo/server/index.pl";
        url += "?request=world";
        // The id is percent-encoded, so an id such as "a b" is sent as "a%20b".
        url += "&id=" + Uri.encode(locationId);
        url += "&version=2";
        url += "&lang=" + RsLocale.normalizeLocale(RsLocale.getCurrentLocale());
        loadTask = new JsonLoadTask(url);
        loadTask.onFinishSignal.add(loadListener);
        loadTask.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving before a result still dispatches finishSignal, with infoJson left null.
        if (!finished) {
            if (loadTask != null && loadTask.isRunning()) {
                loadTask.cancel();
            }
            finish();
        }
    }

    private void showNetworkError(final TaskEvent.ErrorCallback callback, final Exception error) {
        setTitle(locationName);
        setImageDrawable(getResources().getDrawable(R.drawable.lb_ic_sad_cloud, null));
        setMessage(RsLocale.translate("Network error"));
        setDefaultBackground(true);
        setButtonText(RsLocale.translate("Retry"));
        setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTitle(buildLoadingTitle());
                callback.handle(error, true);
            }
        });
    }

    private void finish() {
        finished = true;
        // Listeners run before the back stack is popped, so they can read infoJson while the
        // fragment is still in place.
        finishSignal.dispatch(null);
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            try {
                fm.popBackStack();
            } catch (IllegalStateException e) {
                // The back stack cannot be popped once instance state is saved.
            }
        }
    }
}
