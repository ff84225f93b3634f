// Stand-in for the deskclock alarm engine (served by no registry): after boot, a time change or an app
// start, schedules every enabled alarm again and drops instances whose alarm is gone or disabled.
package com.android.deskclock;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.android.deskclock.alarms.AlarmStateManager;
import com.android.deskclock.data.Alarm;
import com.android.deskclock.data.AlarmInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmInitReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        scheduleAlarms(context);
    }

    public static void scheduleAlarms(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Map<Long, Alarm> enabled = new HashMap<>();
        for (Alarm alarm : Alarm.getAlarms(resolver)) {
            if (alarm.enabled) enabled.put(alarm.id, alarm);
        }
        List<AlarmInstance> instances = AlarmInstance.getInstances(resolver);
        for (AlarmInstance instance : instances) {
            if (enabled.remove(instance.alarmId) == null) {
                AlarmStateManager.unregisterInstance(context, instance);
                AlarmInstance.deleteInstance(resolver, instance.id);
            } else if (instance.state != AlarmInstance.FIRED_STATE) {
                AlarmStateManager.registerInstance(context, instance);
            }
        }
        for (Alarm alarm : enabled.values()) {
            AlarmStateManager.setupAlarmInstance(context, alarm);
        }
    }
}
