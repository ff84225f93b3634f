/*
 * Starts a local weather server before the application and points the app at it through a system
 * property. It then checks what Host does at start with notifications on: the ongoing notification
 * is reported active, OngoingNotificationService is among the started services, and exactly one
 * JobScheduler job is pending for home's current weather, handled by WeatherJobService.
 * Robolectric only records start requests, so the service is then created by hand, and the test
 * waits until notification 30 carries a temperature in its title.
 */
package yo.host;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import yo.app.service.OngoingNotificationService;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.Location;
import yo.lib.model.server.YoServer;
import yo.server.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With notifications on (the default), Host starts the temperature notification's service, which
 * posts the ongoing notification and updates it with home's temperature from the server
 * replacement, and a weather-update job is scheduled for home.
 */
@RunWith(RobolectricTestRunner.class)
public class OngoingNotificationTest {
    /**
     * Static and null-checked in startServer, so an already running server is reused rather than a
     * second one started.
     */
    private static WeatherServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // before Host starts, so that the app asks this machine for weather
        if (server == null) server = WeatherServer.start("127.0.0.1", 0);
        // Port 0 leaves the choice of port to the system, so the URL has to come from the server
        // after it has started.
        System.setProperty(YoServer.SERVER_URL_PROPERTY, server.getUrl());
    }

    @Test
    public void notificationShowsAndHomeWeatherJobIsScheduled() {
        Host host = (Host) RuntimeEnvironment.getApplication();
        // Idling runs the work Host posted while starting, such as the service start and the job
        // scheduling, before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(host.isOngoingNotificationActive());
        boolean serviceStarted = false;
        for (Intent started : shadowOf(host).getAllStartedServices()) {
            // Matches the explicit intent by its component's class name; intents without a
            // component are skipped rather than dereferenced.
            if (started.getComponent() != null && OngoingNotificationService.class.getName().equals(started.getComponent().getClassName())) serviceStarted = true;
        }
        assertTrue(serviceStarted);

        // Creating the service runs its onCreate, which posts the notification with id 30 that is
        // read below.
        Robolectric.buildService(OngoingNotificationService.class).create();
        NotificationManager manager = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(30);
        assertNotNull(notification);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The pattern accepts an optional plus, Unicode minus or hyphen followed by digits, e.g.
        // "−3°" or "12°", so the wait ends once the title starts with a temperature.
        ModelTestSupport.runUntil(() -> String.valueOf(shadowOf(manager).getNotification(30).extras.getCharSequence(Notification.EXTRA_TITLE)).matches("[+\\u2212-]?\\d+.*"));

        List<JobInfo> jobs = ((JobScheduler) host.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        // A single pending job whose extras name home and the "current" request, the values
        // WeatherJobService reads when the job runs.
        assertEquals(1, jobs.size());
        assertEquals(Location.ID_HOME, jobs.get(0).getExtras().getString("locationId"));
        assertEquals("current", jobs.get(0).getExtras().getString("requestId"));
        assertEquals(WeatherJobService.class.getName(), jobs.get(0).getService().getClassName());
    }
}
