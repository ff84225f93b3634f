/*
 * Answers only through call(): the method name picks an AlarmStore operation, arg carries a
 * numeric id, and the extras carry JSON text under c.KEY_JSON. Reads put their JSON back under the
 * same key. Adds store the object, write the new id into it under "_id", save it again, and return
 * the id under c.KEY_ID. The table-style ContentProvider methods return null or 0.
 */
package yo.host.model.options;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.android.deskclock.b.c;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the alarm engine (com.android.deskclock) from AlarmStore, at the authority that Host hands
 * to the engine. Alarms and instances travel as JSON text; each stored object also carries its id
 * under "_id".
 */
public class AlarmStoreProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // No setup is needed, since every call goes to the static AlarmStore.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // A missing arg becomes -1. Text that is not a decimal long makes Long.parseLong throw
        // NumberFormatException before any store access.
        long id = arg == null ? -1 : Long.parseLong(arg);
        String text = extras == null ? null : extras.getString(c.KEY_JSON);
        Bundle result = new Bundle();
        try {
            // A null method throws NullPointerException, as switching on a null String does in
            // Java.
            switch (method) {
                case c.METHOD_GET_ALARMS:
                    putArray(result, AlarmStore.getAlarms(false));
                    break;
                case c.METHOD_GET_ALARM:
                    putObject(result, AlarmStore.getAlarm(id));
                    break;
                case c.METHOD_ADD_ALARM: {
                    // The store assigns the id only after the first write, so the id is added to
                    // the JSON afterwards and written again with the same id. After that the
                    // stored object carries its own "_id".
                    JSONObject json = new JSONObject(text);
                    long newId = AlarmStore.addAlarm(json);
                    json.put("_id", newId);
                    AlarmStore.updateAlarm(newId, json);
                    result.putLong(c.KEY_ID, newId);
                    break;
                }
                case c.METHOD_UPDATE_ALARM:
                    AlarmStore.updateAlarm(id, new JSONObject(text));
                    break;
                case c.METHOD_REMOVE_ALARM:
                    AlarmStore.removeAlarm(id);
                    break;
                case c.METHOD_GET_INSTANCES:
                    putArray(result, AlarmStore.getAlarmInstances(false));
                    break;
                case c.METHOD_GET_INSTANCE:
                    putObject(result, AlarmStore.getAlarmInstance(id));
                    break;
                case c.METHOD_ADD_INSTANCE: {
                    JSONObject json = new JSONObject(text);
                    long newId = AlarmStore.addAlarmInstance(json);
                    json.put("_id", newId);
                    AlarmStore.updateAlarmInstance(newId, json);
                    result.putLong(c.KEY_ID, newId);
                    break;
                }
                case c.METHOD_UPDATE_INSTANCE:
                    AlarmStore.updateAlarmInstance(id, new JSONObject(text));
                    break;
                case c.METHOD_REMOVE_INSTANCE:
                    AlarmStore.removeAlarmInstance(id);
                    break;
                default:
                    // Unknown method names are rejected rather than returning an empty bundle.
                    throw new IllegalArgumentException("unknown method " + method);
            }
        } catch (JSONException e) {
            // call() cannot declare the checked JSONException, so malformed JSON surfaces as an
            // unchecked exception to the caller.
            throw new RuntimeException(e);
        }
        return result;
    }

    private static void putArray(Bundle result, JSONArray array) {
        // A null list still yields valid array text, "[]", so callers can always parse the value.
        result.putString(c.KEY_JSON, array == null ? "[]" : array.toString());
    }

    private static void putObject(Bundle result, JSONObject json) {
        // A missing object stores a null value under the key, rather than leaving the key out.
        result.putString(c.KEY_JSON, json == null ? null : json.toString());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
