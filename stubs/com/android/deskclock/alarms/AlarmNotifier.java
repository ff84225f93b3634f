// Stand-in for the deskclock alarm engine (served by no registry): plays the alarm's ringtone and
// vibrates until stopped.
package com.android.deskclock.alarms;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import com.android.deskclock.data.AlarmInstance;
import com.android.deskclock.g;

public final class AlarmNotifier {
    private static final long[] VIBRATE_PATTERN = new long[] {500, 500};
    private static Ringtone ringtone;
    private static Vibrator vibrator;

    private AlarmNotifier() {
    }

    /**
     * Starts ringing; when another alarm is already active, its ringing is replaced by this one.
     */
    public static void start(Context context, AlarmInstance instance, boolean otherAlarmActive) {
        if (otherAlarmActive || ringtone != null || vibrator != null) stop(context);
        Uri uri = instance.ringtone != null ? instance.ringtone : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        ringtone = uri == null ? null : RingtoneManager.getRingtone(context, uri);
        if (ringtone != null) {
            if (Build.VERSION.SDK_INT >= 21) {
                ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            }
            if (Build.VERSION.SDK_INT >= 28) {
                ringtone.setLooping(true);
                ringtone.setVolume(instance.volume);
            }
            ringtone.play();
        }
        if (instance.vibrate) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) vibrator.vibrate(VIBRATE_PATTERN, 0);
        }
        g.log("alarm ringing, id=" + instance.id + ", ringtone=" + uri);
    }

    public static void stop(Context context) {
        if (ringtone != null) ringtone.stop();
        ringtone = null;
        if (vibrator != null) vibrator.cancel();
        vibrator = null;
    }
}
