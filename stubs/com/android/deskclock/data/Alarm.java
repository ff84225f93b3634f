// Stand-in for the deskclock alarm engine (served by no registry): an alarm as the user sets it (time of
// day, repeat days, ringtone), kept in the app's alarm store.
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

public final class Alarm {
    public long id = -1;
    public boolean enabled = true;
    public int hour;
    public int minutes;
    /** Bit (1 << (Calendar.DAY_OF_WEEK - 1)) per repeat day; 0 rings once. */
    public int daysOfWeek;
    public boolean vibrate = true;
    public String label = "";
    public Uri ringtone;
    public float volume = 1f;

    public Alarm() {
    }

    public Alarm(int hour, int minutes) {
        this.hour = hour;
        this.minutes = minutes;
    }

    /** The next instance of this alarm strictly after the given time. */
    public AlarmInstance createInstanceAfter(Calendar time) {
        Calendar next = (Calendar) time.clone();
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minutes);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (!next.after(time)) next.add(Calendar.DAY_OF_YEAR, 1);
        if (daysOfWeek != 0) {
            while ((daysOfWeek & (1 << (next.get(Calendar.DAY_OF_WEEK) - 1))) == 0) {
                next.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
        AlarmInstance instance = new AlarmInstance(next, id);
        instance.vibrate = vibrate;
        instance.label = label;
        instance.ringtone = ringtone;
        instance.volume = volume;
        return instance;
    }

    public static long addAlarm(ContentResolver resolver, Alarm alarm) {
        alarm.id = c.call(resolver, c.METHOD_ADD_ALARM, -1, alarm.toJson().toString()).getLong(c.KEY_ID);
        return alarm.id;
    }

    public static void updateAlarm(ContentResolver resolver, Alarm alarm) {
        c.call(resolver, c.METHOD_UPDATE_ALARM, alarm.id, alarm.toJson().toString());
    }

    public static void deleteAlarm(ContentResolver resolver, long id) {
        c.call(resolver, c.METHOD_REMOVE_ALARM, id, null);
    }

    public static Alarm getAlarm(ContentResolver resolver, long id) {
        String json = c.call(resolver, c.METHOD_GET_ALARM, id, null).getString(c.KEY_JSON);
        return json == null ? null : fromJson(json);
    }

    public static List<Alarm> getAlarms(ContentResolver resolver) {
        List<Alarm> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(c.call(resolver, c.METHOD_GET_ALARMS, -1, null).getString(c.KEY_JSON, "[]"));
            for (int i = 0; i < array.length(); i++) result.add(fromJson(array.getJSONObject(i).toString()));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("_id", id);
            json.put("enabled", enabled);
            json.put("hour", hour);
            json.put("minutes", minutes);
            json.put("days_of_week", daysOfWeek);
            json.put("vibrate", vibrate);
            json.put("label", label);
            if (ringtone != null) json.put("ringtone", ringtone.toString());
            json.put("volume", (double) volume);
            return json;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    static Alarm fromJson(String text) {
        try {
            JSONObject json = new JSONObject(text);
            Alarm alarm = new Alarm(json.getInt("hour"), json.getInt("minutes"));
            alarm.id = json.optLong("_id", -1);
            alarm.enabled = json.optBoolean("enabled", true);
            alarm.daysOfWeek = json.optInt("days_of_week", 0);
            alarm.vibrate = json.optBoolean("vibrate", true);
            alarm.label = json.optString("label", "");
            String ringtone = json.optString("ringtone", null);
            alarm.ringtone = ringtone == null ? null : Uri.parse(ringtone);
            alarm.volume = (float) json.optDouble("volume", 1);
            return alarm;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
