// Stand-in for the deskclock alarm engine (served by no registry): the link to the app's alarm store, a
// content provider at the authority the app names; alarms and instances travel as JSON text.
package com.android.deskclock.b;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;

public final class c {
    public static final String METHOD_GET_ALARMS = "getAlarms";
    public static final String METHOD_GET_ALARM = "getAlarm";
    public static final String METHOD_ADD_ALARM = "addAlarm";
    public static final String METHOD_UPDATE_ALARM = "updateAlarm";
    public static final String METHOD_REMOVE_ALARM = "removeAlarm";
    public static final String METHOD_GET_INSTANCES = "getInstances";
    public static final String METHOD_GET_INSTANCE = "getInstance";
    public static final String METHOD_ADD_INSTANCE = "addInstance";
    public static final String METHOD_UPDATE_INSTANCE = "updateInstance";
    public static final String METHOD_REMOVE_INSTANCE = "removeInstance";
    /** Bundle key of the JSON text, in both directions. */
    public static final String KEY_JSON = "json";
    /** Bundle key of the id that an add returns. */
    public static final String KEY_ID = "id";

    private static String authority = "com.android.deskclock";

    private c() {
    }

    /** Sets the authority of the provider that stores the alarms. */
    public static void a(String value) {
        authority = value;
    }

    public static Uri getUri() {
        return Uri.parse("content://" + authority);
    }

    /** Calls the store; id is the argument (-1 for none). Returns the provider's answer, never null. */
    public static Bundle call(ContentResolver resolver, String method, long id, String json) {
        Bundle extras = new Bundle();
        if (json != null) extras.putString(KEY_JSON, json);
        Bundle result = resolver.call(getUri(), method, id == -1 ? null : Long.toString(id), extras);
        if (result == null) throw new IllegalStateException("alarm store missing, authority=" + authority);
        return result;
    }
}
