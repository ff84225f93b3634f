/*
 * Drives WeatherJobService the way JobScheduler would: after Host's start leaves one pending job,
 * the test builds JobParameters from it and calls onStartJob directly. Home's current-weather
 * cache entry must be expired before the call and fresh after it. The job must finish without
 * asking to be rescheduled. A second onStartJob with the same parameters returns false because
 * nothing is left to load.
 */
package yo.host;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.Location;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.server.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The weather-update job that Host schedules runs as JobScheduler runs it: the service gets the
 * pending job's parameters, loads home's current weather from the server replacement and
 * finishes the job.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherJobServiceTest {
    /**
     * Static and null-checked below, so a running server is reused rather than a second one
     * started.
     */
    private static WeatherServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // before Host starts, so that the app asks this machine for weather
        if (server == null) server = WeatherServer.start("127.0.0.1", 0);
        // Port 0 leaves the port to the system, so the URL is taken from the running server.
        System.setProperty(YoServer.SERVER_URL_PROPERTY, server.getUrl());
    }

    @Test
    public void scheduledJobUpdatesTheWeatherAndFinishes() {
        Host host = (Host) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        List<JobInfo> jobs = ((JobScheduler) host.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        JobInfo job = jobs.get(0);
        // JobParameters has no public constructor, so it is built by reflection with this exact
        // parameter list; only the job id and the two extras bundles come from the pending job,
        // and every other argument is null, zero or false.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null),
                ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, job.getId()),
                ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, job.getTransientExtras()),
                ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null),
                ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));

        // setupService creates the service through its lifecycle, so onStartJob is called on a
        // live instance.
        WeatherJobService service = Robolectric.setupService(WeatherJobService.class);
        // The request is built only for its location, request and provider ids, which key the
        // weather cache checked before and after the job.
        WeatherRequest request = host.getHostModel().getLocationManager().createWeatherRequest(Location.ID_HOME, WeatherRequest.CURRENT);
        assertTrue(WeatherManager.geti().getCache().isExpired(request.locationId, request.requestId, request.providerId));
        // Returning true means the work continues after onStartJob returns and the service must
        // call jobFinished later, which runUntil waits for.
        assertTrue("the job goes on in the background", service.onStartJob(params));

        ModelTestSupport.runUntil(() -> shadowOf(service).getIsJobFinished());
        // No reschedule request means the service reported the job as done rather than retryable.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertFalse(WeatherManager.geti().getCache().isExpired(request.locationId, request.requestId, request.providerId));
        // With the cache entry no longer expired, the service returns false at once and starts no
        // load.
        assertFalse("with the weather up to date the next run has nothing to do", service.onStartJob(params));
    }
}
