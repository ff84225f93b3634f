// Stand-in for the deskclock alarm engine (served by no registry): schedules each alarm instance with
// Android's AlarmManager and moves it between states when that alarm goes off or the user snoozes or
// dismisses it.
package com.android.deskclock.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.android.deskclock.b.c;
import com.android.deskclock.data.Alarm;
import com.android.deskclock.data.AlarmInstance;
import com.android.deskclock.g;

import java.util.Calendar;

public class AlarmStateManager extends BroadcastReceiver {
    public static final String CHANGE_STATE_ACTION = "com.android.deskclock.change_state";
    /** The action of the intent that opens the app's activity when an alarm rings. */
    public static final String ALARM_TRIGGERED_ACTION = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED";
    public static final String EXTRA_ID = "_id";
    public static final String EXTRA_STATE = "state";
    public static final int SNOOZE_MINUTES = 10;

    public static Intent createStateChangeIntent(Context context, String tag, AlarmInstance instance, int state) {
        Intent intent = new Intent(context, AlarmStateManager.class);
        intent.setAction(CHANGE_STATE_ACTION);
        intent.addCategory(tag);
        intent.setData(c.getUri().buildUpon().appendPath("instances").appendPath(Long.toString(instance.id)).build());
        intent.putExtra(EXTRA_ID, instance.id);
        intent.putExtra(EXTRA_STATE, state);
        return intent;
    }

    /** Asks AlarmManager to wake the device at the instance's time and fire it. */
    public static void registerInstance(Context context, AlarmInstance instance) {
        long time = instance.getAlarmTime().getTimeInMillis();
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = createFirePendingIntent(context, instance);
        if (Build.VERSION.SDK_INT >= 21) {
            manager.setAlarmClock(new AlarmManager.AlarmClockInfo(time, operation), operation);
        } else {
            manager.set(AlarmManager.RTC_WAKEUP, time, operation);
        }
        g.log("alarm instance scheduled, id=" + instance.id + ", time=" + instance.getAlarmTime().getTime());
    }

    public static void unregisterInstance(Context context, AlarmInstance instance) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(createFirePendingIntent(context, instance));
    }

    private static PendingIntent createFirePendingIntent(Context context, AlarmInstance instance) {
        Intent intent = createStateChangeIntent(context, "FIRE_TAG", instance, AlarmInstance.FIRED_STATE);
        return PendingIntent.getBroadcast(context, (int) instance.id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Stores and schedules the next instance of the alarm. */
    public static AlarmInstance setupAlarmInstance(Context context, Alarm alarm) {
        AlarmInstance instance = alarm.createInstanceAfter(Calendar.getInstance());
        AlarmInstance.addInstance(context.getContentResolver(), instance);
        registerInstance(context, instance);
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!CHANGE_STATE_ACTION.equals(intent.getAction())) return;
        ContentResolver resolver = context.getContentResolver();
        AlarmInstance instance = AlarmInstance.getInstance(resolver, intent.getLongExtra(EXTRA_ID, -1));
        if (instance == null) return;
        int state = intent.getIntExtra(EXTRA_STATE, -1);
        g.log("alarm instance state change, id=" + instance.id + ", state=" + state);
        // Firing only stores the state and opens the activity in this stub; in deskclock a fired
        // instance goes through AlarmService, which rings and shows the alarm.
        if (state == AlarmInstance.FIRED_STATE) {
            instance.state = AlarmInstance.FIRED_STATE;
            AlarmInstance.updateInstance(resolver, instance);
            AlarmService.activeState = AlarmInstance.FIRED_STATE;
            Class<?> activityClass = b.getActivityClass();
            if (activityClass != null) {
                Intent ring = new Intent(context, activityClass);
                ring.setAction(ALARM_TRIGGERED_ACTION);
                ring.putExtra(EXTRA_ID, instance.id);
                ring.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(ring);
            }
        } else if (state == AlarmInstance.SNOOZE_STATE) {
            AlarmService.activeState = 0;
            Calendar time = Calendar.getInstance();
            // The snooze is a fixed ten minutes in this stub; the deskclock app takes the snooze
            // length from the user's settings.
            time.add(Calendar.MINUTE, SNOOZE_MINUTES);
            instance.setAlarmTime(time);
            instance.state = AlarmInstance.SNOOZE_STATE;
            AlarmInstance.updateInstance(resolver, instance);
            registerInstance(context, instance);
        } else if (state == AlarmInstance.DISMISSED_STATE) {
            AlarmService.activeState = 0;
            unregisterInstance(context, instance);
            AlarmInstance.deleteInstance(resolver, instance.id);
            Alarm alarm = Alarm.getAlarm(resolver, instance.alarmId);
            if (alarm == null) return;
            if (alarm.daysOfWeek != 0) {
                setupAlarmInstance(context, alarm);
            } else {
                alarm.enabled = false;
                Alarm.updateAlarm(resolver, alarm);
            }
        }
    }
}
