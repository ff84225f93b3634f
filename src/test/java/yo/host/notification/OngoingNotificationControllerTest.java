/*
 * Reports the unlimited purchase, starts the local server and creates the ongoing notification
 * service. It then takes the first day action of notification 30 and sends its PendingIntent three
 * times. The first send should mark that day in the notification, seen as an action title starting
 * with "[". Each of the next two sends should start MainProxyActivity in a new task.
 */
package yo.host.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yo.app.activity.MainProxyActivity;
import yo.app.service.OngoingNotificationService;
import yo.host.model.PurchaseManager;
import yo.lib.model.ModelTestSupport;
import yo.widget.WidgetTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ongoing notification's forecast day buttons (the paid forecast): the first tap on a day
 * shows it in the notification, each further tap on it opens the app on that day.
 */
@RunWith(RobolectricTestRunner.class)
public class OngoingNotificationControllerTest {
    @BeforeClass
    public static void startServer() {
        WidgetTestSupport.startServer();
        PurchaseManager.Store.setUnlimitedPurchased(true);
    }

    @Test
    public void dayButtonOpensTheAppEachTime() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(OngoingNotificationService.class).create();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The action is read once and its PendingIntent reused for every send below.
        Notification.Action day = shadowOf(manager).getNotification(30).actions[0];

        day.actionIntent.send();
        // Waiting for the bracket confirms the first tap was handled before the later taps are
        // checked.
        ModelTestSupport.runUntil(() -> shadowOf(manager).getNotification(30).actions[0].title.toString().startsWith("["));
        for (int i = 0; i < 2; i++) {
            day.actionIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so each round checks the
            // activity that round started.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainProxyActivity.class.getName(), started.getComponent().getClassName());
            // A new task is needed because the activity is started from outside any activity.
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }
}
