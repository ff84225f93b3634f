// Stand-in for Google app indexing (no index service here): keeps, per connected client, the actions
// the app has started and not yet ended.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class AppIndex {
    public static final Api API = new Api("AppIndex.API");
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }

    public static final class AppIndexApi {
        private final Map<GoogleApiClient, List<Action>> started = new WeakHashMap<>();

        /**
         * Returns a boolean where the library returns a PendingResult of Status, and the action is
         * only kept in memory, never sent to any index service.
         */
        public synchronized boolean start(GoogleApiClient client, Action action) {
            if (!client.isConnected() || !client.hasApi(API)) return false;
            List<Action> actions = started.get(client);
            if (actions == null) started.put(client, actions = new ArrayList<>());
            actions.add(action);
            return true;
        }

        public synchronized boolean end(GoogleApiClient client, Action action) {
            List<Action> actions = started.get(client);
            return actions != null && actions.remove(action);
        }
    }
}
