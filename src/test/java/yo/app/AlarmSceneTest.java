/*
 * Runs an alarm through Android's alarm path under Robolectric and checks the app's alarm scene.
 * An alarm ten minutes ahead is added and scheduled. The saved intent of the earliest scheduled
 * alarm is handed straight to AlarmStateManager, and the activity intent this starts carries the
 * fired instance's id. That intent goes to the open main screen as a new intent. The test then
 * waits for the scene, taps the second child of the scene's view, and waits until the instance is
 * gone.
 */
package yo.app;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.android.deskclock.AlarmInitReceiver;
import com.android.deskclock.alarms.AlarmStateManager;
import com.android.deskclock.data.Alarm;
import com.android.deskclock.data.AlarmInstance;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import rs.lib.ui2.Container;
import yo.app.activity.MainActivity;
import yo.app.view.hud2.AlarmScene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An alarm that goes off while the main screen is open brings the alarm scene (snooze, dismiss)
 * over the landscape; Dismiss ends the alarm and the scene.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSceneTest {
    @BeforeClass
    public static void startServer() throws Exception {
        MainScreen.startServer();
    }

    @Test
    public void firedAlarmShowsTheSceneAndDismissEndsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MainScreen screen = MainScreen.open(new Intent(context, MainActivity.class));
        ContentResolver resolver = context.getContentResolver();
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 10);
        Alarm.addAlarm(resolver, new Alarm(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE)));
        AlarmInitReceiver.scheduleAlarms(context);
        // Instead of waiting ten minutes, the test takes the earliest alarm the shadowed
        // AlarmManager holds, and the next line delivers its PendingIntent's saved intent to the
        // receiver by hand.
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        new AlarmStateManager().onReceive(context, shadowOf(scheduled.operation).getSavedIntent());
        Intent ring = shadowOf((android.app.Application) context).getNextStartedActivity();
        // A ring intent without the _id extra yields -1, which fails the state lookup on the next
        // line.
        long instanceId = ring.getLongExtra("_id", -1);
        assertEquals(AlarmInstance.FIRED_STATE, AlarmInstance.getInstance(resolver, instanceId).state);

        // The ring intent reaches the running activity as a new intent, which is how the open main
        // screen learns of the alarm here.
        screen.controller.newIntent(ring);
        AlarmScene scene = screen.app.getViewHolder().stageView.getAlarmPrompt();
        MainScreen.waitFor("the alarm scene shows", () -> scene.isShowing() && MainScreen.shows(scene.getView()));
        Container dismiss = screen.onGl(() -> (Container) scene.getView().getChildAt(1));
        assertTrue(MainScreen.shows(dismiss));

        screen.tap(screen.pointOf(dismiss, 0.5f, 0.5f));
        MainScreen.waitFor("Dismiss hides the scene", () -> !scene.isShowing());
        assertEquals(2, scene.result);
        // the alarm engine takes the dismissed ring off its list
        MainScreen.waitFor("the alarm is dismissed", () -> AlarmInstance.getInstance(resolver, instanceId) == null);
    }
}
