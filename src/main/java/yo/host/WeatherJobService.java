/*
 * JobScheduler service that runs one background weather load per job. onStartJob reads the
 * location and request ids from the job extras, returns false when that weather is already loading
 * or still fresh, and otherwise records a JobItem under the job id and starts a WeatherTask. The
 * task's finish listener later calls finishJob, which removes the item and reports jobFinished.
 * onStopJob removes the item and cancels its task, so both paths work on the shared jobItems map.
 */
package yo.host;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.support.annotation.MainThread;

import java.util.HashMap;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.TaskEvent;

import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;

@TargetApi(21)
public class WeatherJobService extends JobService {
    private HashMap<Integer,JobItem> jobItems = new HashMap<Integer, JobItem>();

    @MainThread
    @Override
    public boolean onStartJob(final JobParameters params) {
        int jobId = params.getJobId();
        rs.lib.Log2.debug("WeatherJobService.onStartJob(), jobId=" + jobId);
        final String locationId = params.getExtras().getString("locationId");
        String requestId = params.getExtras().getString("requestId");
        // Missing extras abort with an exception rather than a false return.
        if (locationId == null) {
            throw new RuntimeException("locationId is null, " + "requestId=" + requestId);
        }
        if (requestId == null) {
            throw new RuntimeException("requestId is null, " + "locationId=" + locationId);
        }

        // The resolved id, not the stored one, is the key for the loading and cache checks below.
        String resolvedId = Host.getInstance().getHostModel().getLocationManager().resolveId(locationId);
        if (resolvedId == null) {
            throw new RuntimeException("resolvedId is null, " + "locationId=" + locationId);
        }

        final WeatherRequest request = Host.getInstance().getHostModel().getLocationManager().createWeatherRequest(locationId, requestId);
        rs.lib.Log2.debug("WeatherJobService.onStartJob2(), jobId=" + jobId+", request="+request);
        if (WeatherManager.geti().isLoading(resolvedId, requestId)) {
            rs.lib.Log2.debug("WeatherJobService.onStartJob(), Weather update skipped because the weather is loading");
            // Returning false tells JobScheduler that no work is running, so no jobFinished call
            // follows for this run.
            return false;
        }
        else if (!WeatherManager.geti().getCache().isExpired(resolvedId, requestId, request.providerId)) {
            rs.lib.Log2.debug("WeatherJobService.onStartJob(), Weather update skipped because the weather is up to date");
            return false;
        }

        JobItem item = new JobItem();
        item.params = params;
        // Stored before the task starts so that finishJob and onStopJob can find it by job id.
        jobItems.put(jobId, item);

        request.background = true;
        final WeatherTask task = new WeatherTask(request);
        item.task = task;
        task.setName(task.getName() + ", from WeatherJobService");

        final int jobId_ = jobId;
        task.onFinishSignal.add(new EventListener() {

            @Override
            public void onEvent(Event event) {
                WeatherTask task1 = (WeatherTask) ((TaskEvent)event).getTask();
                rs.lib.Log2.debug("WeatherJobService.onWeatherTaskFinish(), jobId="+jobId_+", request=" + task1.getRequest());
                if (task1.getError() != null) {
                    rs.lib.Log2.debug("error=" + task1.getError());
                }
                // The listener removes itself so it acts only once for this task.
                task1.onFinishSignal.remove(this);
                // A cancelled task returns without jobFinished; onStopJob, which cancels tasks,
                // has already removed the item.
                if (task1.isCancelled()) {
                    return;
                }
                else if (task1.isCancelled()) {
                    rs.lib.Log2.error("WeatherJobService.onWeatherTaskFinish(), task cancelled, jobId=" + jobId_+", jobFinished() skipped");
                    return;
                }
                // On error, passing true asks JobScheduler to reschedule the job under its backoff
                // policy.
                boolean needsRescheduling = task1.getError() != null;
                finishJob(jobId_, needsRescheduling);
            }
        });
        rs.lib.Log2.debug("WeatherJobService.onStartJob2(), jobId=" + jobId_+" before task.start()");
        task.start();
        return true;
    }

    @MainThread
    @Override
    public boolean onStopJob(JobParameters params) {
        rs.lib.Log2.debug("WeatherJobService.onStopJob(), jobId=" + params.getJobId());
        int jobId = params.getJobId();
        JobItem item = jobItems.remove(jobId);
        if (item != null && item.task != null) item.task.cancel();
        // Returning false asks JobScheduler not to retry this stopped run.
        return false;
    }

    private void finishJob(int jobId, boolean needsRescheduling) {
        JobItem item = jobItems.remove(Integer.valueOf(jobId));
        // An unknown id, e.g. a job already removed by onStopJob, is only logged.
        if (item == null) {
            rs.lib.Log2.error("WeatherJobService.rsJobFinished, JobItem not found", "jobId="+jobId);
            return;
        }
        jobFinished(item.params, needsRescheduling);
    }

    /**
     * Pairs the job parameters, needed for jobFinished, with the running task, needed for
     * cancellation.
     */
    private static class JobItem {
        public JobParameters params;
        public WeatherTask task;
    }

}
