// Stand-in for the deskclock alarm engine (served by no registry): one scheduled ring of an alarm, with
// its state, kept in the app's alarm store.
package com.android.deskclock.data;

import android.content.ContentResolver;
import android.net.Uri;

import com.android.deskclock.b.c;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class AlarmInstance {
    public static final int SILENT_STATE = 0;
    public static final int SNOOZE_STATE = 4;
    public static final int FIRED_STATE = 5;
    public static final int DISMISSED_STATE = 7;

    public long id = -1;
    public long alarmId;
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int state = SILENT_STATE;
    public boolean vibrate = true;
    public String label = "";
    public Uri ringtone;
    public float volume = 1f;

    public AlarmInstance(Calendar time, long alarmId) {
        this.alarmId = alarmId;
        setAlarmTime(time);
    }

    public Calendar getAlarmTime() {
        Calendar time = Calendar.getInstance();
        time.clear();
        time.set(year, month, day, hour, minute, 0);
        return time;
    }

    public void setAlarmTime(Calendar time) {
        year = time.get(Calendar.YEAR);
        month = time.get(Calendar.MONTH);
        day = time.get(Calendar.DAY_OF_MONTH);
        hour = time.get(Calendar.HOUR_OF_DAY);
        minute = time.get(Calendar.MINUTE);
    }

    public static AlarmInstance getInstance(ContentResolver resolver, long id) {
        String json = c.call(resolver, c.METHOD_GET_INSTANCE, id, null).getString(c.KEY_JSON);
        return json == null ? null : fromJson(json);
    }

    public static List<AlarmInstance> getInstances(ContentResolver resolver) {
        List<AlarmInstance> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(c.call(resolver, c.METHOD_GET_INSTANCES, -1, null).getString(c.KEY_JSON, "[]"));
            for (int i = 0; i < array.length(); i++) result.add(fromJson(array.getJSONObject(i).toString()));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    public static long addInstance(ContentResolver resolver, AlarmInstance instance) {
        instance.id = c.call(resolver, c.METHOD_ADD_INSTANCE, -1, instance.toJson().toString()).getLong(c.KEY_ID);
        return instance.id;
    }

    public static void updateInstance(ContentResolver resolver, AlarmInstance instance) {
        c.call(resolver, c.METHOD_UPDATE_INSTANCE, instance.id, instance.toJson().toString());
    }

    public static void deleteInstance(ContentResolver resolver, long id) {
        c.call(resolver, c.METHOD_REMOVE_INSTANCE, id, null);
    }

    JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("_id", id);
            json.put("alarm_id", alarmId);
            json.put("year", year);
            json.put("month", month);
            json.put("day", day);
            json.put("hour", hour);
            json.put("minutes", minute);
            json.put("alarm_state", state);
            json.put("vibrate", vibrate);
            json.put("label", label);
            if (ringtone != null) json.put("ringtone", ringtone.toString());
            json.put("volume", (double) volume);
            return json;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    static AlarmInstance fromJson(String text) {
        try {
            JSONObject json = new JSONObject(text);
            Calendar time = Calendar.getInstance();
            time.clear();
            time.set(json.getInt("year"), json.getInt("month"), json.getInt("day"), json.getInt("hour"), json.getInt("minutes"), 0);
            AlarmInstance instance = new AlarmInstance(time, json.optLong("alarm_id", -1));
            instance.id = json.optLong("_id", -1);
            instance.state = json.optInt("alarm_state", SILENT_STATE);
            instance.vibrate = json.optBoolean("vibrate", true);
            instance.label = json.optString("label", "");
            String ringtone = json.optString("ringtone", null);
            instance.ringtone = ringtone == null ? null : Uri.parse(ringtone);
            instance.volume = (float) json.optDouble("volume", 1);
            return instance;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
