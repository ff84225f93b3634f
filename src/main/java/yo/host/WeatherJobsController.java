/*
 * Keeps JobScheduler's pending periodic weather jobs in line with what the app currently needs.
 * validateJobs builds the wanted set as "locationId/requestId" keys from the ongoing-notification
 * state and the widget list, keeps each pending job whose extras match a wanted key, cancels every
 * other pending job, and schedules the remaining keys with fresh ids. It runs once in start() and
 * again whenever the host state or the widget configuration fires an event. WeatherJobService
 * later reads the same two extras when each job runs.
 */
package yo.host;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.host.model.HostModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.widget.WidgetState;

@TargetApi(21)
public class WeatherJobsController {
    
    private JobScheduler jobScheduler;

    public void start() {
        rs.lib.Log2.debug("WeatherJobsController.start()");
        // The scheduler must be set before validateJobs, which queries and changes its pending
        // jobs.
        jobScheduler = (JobScheduler)Host.getInstance().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        validateJobs();
        HostModel hostModel = Host.getInstance().getHostModel();
        Host.getInstance().stateChangedEvent.add(ongoingNotificationListener);
        hostModel.getWidgetConfig().events.add(widgetInfosListener);
    }

    private void validateJobs() {
        rs.lib.Log2.debug("validateLocationWeatherJobs()");
        HostModel hostModel = Host.getInstance().getHostModel();

        // Keyed by getKey(), so each location and request pair appears once however many sources
        // ask for it.
        HashMap<String,JobKey> newJobInputs = new HashMap<String,JobKey>();


        //current weather job for the home location while the ongoing notification is active
        if (Host.getInstance().isOngoingNotificationActive()) {
            JobKey job = new JobKey(Location.ID_HOME, "current");
            newJobInputs.put(job.getKey(), job);
        }

        ArrayList<WidgetState> widgetInfos = hostModel.getWidgetConfig().getWidgets();
        int widgetCount = widgetInfos.size();
        for (int i = 0; i < widgetCount; i++) {
            WidgetState state = widgetInfos.get(i);
            // Ids are normalized before building keys, so widgets whose ids normalize alike share
            // one job.
            String locationId = LocationUtil.normalizeId(state.locationId);

            String key = locationId + "/current";
            JobKey job = newJobInputs.get(key);
            if (job == null) {
                job = new JobKey(locationId, "current");
                rs.lib.Log2.debug("key=" + key);
            }
            else {
                rs.lib.Log2.debug("key=" + key + ", duplicate");
            }
            newJobInputs.put(key, job);
            
            // widgets with providerId 3 also get a forecast job
            if (state.providerId == 3) {
                String forecastKey = locationId + "/forecast";
                JobKey forecastJob = newJobInputs.get(forecastKey);
                if (forecastJob == null) {
                    forecastJob = new JobKey(locationId, "forecast");
                    rs.lib.Log2.debug("key=" + forecastKey);
                }
                else {
                    rs.lib.Log2.debug("key=" + forecastKey + ", duplicate");
                }
                newJobInputs.put(forecastKey, forecastJob);
            }
        }

        //cancel Jobs that are not found in the input list
        int largestExistingJobId = -1;
        List<JobInfo> allJobs = jobScheduler.getAllPendingJobs();
        for (JobInfo job : allJobs) {
            int id = job.getId();
            PersistableBundle extras = job.getExtras();
            // Rebuilds the key from the extras written by scheduleLocationUpdate2, so a pending
            // job matches exactly when its location and request ids equal a wanted pair.
            String key = extras.getString("locationId") + "/" + extras.getString("requestId");
            if (newJobInputs.containsKey(key)) {
                //no more need to schedule this job again
                newJobInputs.remove(key);
                // Tracks the highest kept id so new jobs get ids above every job still scheduled.
                largestExistingJobId = Math.max(largestExistingJobId, id);
            }
            else {
                jobScheduler.cancel(id);
                rs.lib.Log2.debug("Job cancelled, id="+id+", key="+key+", missing in newJobInputs");
            }
        }

        //schedule new jobs
        rs.lib.Log2.debug("Jobs to schedule count="+newJobInputs.size());
        // Example: if jobs 3 and 7 are kept, new jobs get ids 8, 9 and so on; with none kept they
        // start at 1.
        int jobId = largestExistingJobId != -1 ? largestExistingJobId + 1 : 1;
        for (Map.Entry<String,JobKey> entry : newJobInputs.entrySet()) {
            JobKey jobKey = entry.getValue();
            // Ids are consumed even when scheduleLocationUpdate2 skips a location, so gaps in the
            // sequence are possible.
            scheduleLocationUpdate2(jobId, jobKey.locationId, jobKey.requestId);
            jobId++;
        }

    }

    private static class JobKey {
        public String locationId;
        public String requestId;

        public JobKey(String locationId_, String requestId_) {
            locationId = locationId_;
            requestId = requestId_;
        }

        public String getKey() {
            return locationId + "/" + requestId;
        }
    }
    
    private void scheduleLocationUpdate2(int jobId, String locationId, String requestId) {
        String resolvedId = Host.getInstance().getHostModel().getLocationManager().resolveId(locationId);
        LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
        // A location with no LocationInfo gets no job, and nothing is logged.
        if (info == null) return;
        
        rs.lib.Log2.debug("scheduleLocationUpdate()"+", jobId="+jobId+", locationId=" + locationId + ", name=" + info.getName()+", requestId="+requestId);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(Host.getInstance().getPackageName(), WeatherJobService.class.getName()));
        // A persisted job survives a device reboot.
        builder.setPersisted(true);
        long minute = 60 * 1000;
        minute = 15l * minute; //every 15 minutes
        // 15 × 60 × 1000 = 900000 ms is the period passed here.
        builder.setPeriodic(minute);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        PersistableBundle extras = new PersistableBundle();
        // The unresolved id is stored, so WeatherJobService resolves it at run time and the key
        // still matches the one validateJobs builds.
        extras.putString("locationId", locationId);
        extras.putString("requestId", requestId);
        builder.setExtras(extras);

        int errorCode = jobScheduler.schedule(builder.build());
        // schedule() returns JobScheduler.RESULT_SUCCESS (1) on success and RESULT_FAILURE (0)
        // otherwise, so 0 or below is an error.
        if (errorCode <= 0) {
            rs.lib.Log2.error("JobScheduler.schedule() error", "errorCode=" + errorCode);
        }
    }

    private EventListener ongoingNotificationListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            rs.lib.Log2.debug("onOngoingNotificationSwitch(), b="+Host.getInstance().isOngoingNotificationActive());
            // Toggling the notification adds or removes the home "current" job.
            validateJobs();
        }
    };

    private EventListener widgetInfosListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            rs.lib.Log2.debug("onWidgetInfosChange()");
            validateJobs();
        }
    };


}
