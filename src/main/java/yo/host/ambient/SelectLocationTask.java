/*
 * Switches a stage to one location as a composite task: it makes sure the location's info is
 * known, applies the location to the stage's moment model, then adds child tasks for current
 * weather and, if needed, a different landscape. When the resolved info is already in the
 * collection, doInit applies the location at once; otherwise a child load runs first and
 * applyLocation follows from onInfoLoaded. The stage stays hidden from doStart until doFinish
 * shows it again, unless cancelled.
 */
package yo.host.ambient;

import rs.lib.AppContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.CompositeTask;
import rs.lib.task.DelegatingTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskBuilder;
import rs.lib.task.TaskEvent;
import rs.lib.util.CoreUtil;

import yo.host.Host;
import yo.host.model.HostModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.stage.landscape.LandscapeLoadTaskFactory;

public class SelectLocationTask extends CompositeTask {

	/**
	 * Clears infoTask and detaches itself before acting, so a later dispatch can't apply the
	 * location twice; a cancelled or failed load applies nothing.
	 */
	private EventListener onInfoLoaded = new EventListener() {
		public void onEvent(Event event) {
			Task2 task = ((TaskEvent) event).getTask();
			infoTask = null;
			task.onFinishSignal.remove(this);
			if (!task.isCancelled() && task.getError() == null) {
				applyLocation();
			}
		}
	};

	private String locationId;
	private YoStage stage;
	private String landscapeId;
	private LandscapeLoadTask landscapeTask;
	private ServerLocationInfoLoadTask infoTask;

	public SelectLocationTask (YoStage stage, String id) {
		this.stage = stage;
		this.locationId = id;
		this.userCanCancel = true;
	}

	@Override
	protected void doInit() {
		super.doInit();
		final LocationManager manager = Host.getInstance().getHostModel().getLocationManager();
		final String resolvedId = manager.resolveId(locationId);
		// The lookup uses the resolved id, while applyLocation sets the unresolved locationId on
		// the model.
		LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
		if (info != null) {
			applyLocation();
		}
		else {
			// The info load is a child from the start. Its task is created on the loader (the main
			// thread) when the child starts, and its finish reaches onInfoLoaded on this task's thread.
			// Its error is the error of this task, so no caller selects a location without info.
			DelegatingTask infoLoad = new DelegatingTask(AppContext.getInstance().loader, new TaskBuilder() {
				public Task2 build() {
					ServerLocationInfoRequest request = new ServerLocationInfoRequest(resolvedId);
					infoTask = new ServerLocationInfoLoadTask(request, manager);
					return infoTask;
				}
			});
			infoLoad.onFinishSignal.add(onInfoLoaded);
			add(infoLoad);
		}
	}

	@Override
	protected void doStart() {
		stage.setVisible(false);
		super.doStart();
	}

	private void applyLocation() {
		MomentModel momentModel = stage.getModel().momentModel;
		Location location = momentModel.location;
		location.setId(locationId);
		momentModel.apply();
		// Without a network no weather child is added; the 2000 ms timeout and disabled retry
		// limit how long weather can hold the selection.
		if (AppContext.getInstance().isNetworkAvailable()) {
			WeatherRequest request = location.weather.current.createLoadRequest();
			WeatherTask task = new WeatherTask(request);
			task.setName(task.getName() + " from onLocationInfoKnown.SelectLocationTask");
			task.setTimeoutMs(2000);
			task.userCanRetryAfterError = false;
			add(new DelegatingTask(task), true);

		}
		// A null task means the current landscape already matches and stays open; otherwise it is
		// closed before the replacement loads.
		landscapeTask = createLandscapeTask();
		if (landscapeTask != null) {
			stage.closeLandscape();
			add(landscapeTask, true);
		}
	}

	/**
	 * An id from setLandscapeId wins; with none, the host model's landscape for locationId is
	 * used. The comparison is null-safe, so two null ids also count as equal and yield null.
	 */
	private LandscapeLoadTask createLandscapeTask () {
		String landscapeId = this.landscapeId;
		HostModel hostModel = Host.getInstance().getHostModel();
		if (landscapeId == null) {
			landscapeId = hostModel.getLocationLandscapeId(locationId);
		}
		Landscape currentLandscape = stage.getLandscape();
		if (CoreUtil.equalsNullSafe(currentLandscape.info.getId(), landscapeId)) return null;

		return LandscapeLoadTaskFactory.build(stage, landscapeId);
	}

	/**
	 * The stage is shown again even after an error; only on success does the loaded landscape,
	 * with its own error, go to selectLandscape.
	 */
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		if (!isCancelled()) {
			stage.setVisible(true);
			if (getError() == null) {
				if (landscapeTask != null) {
					stage.selectLandscape(landscapeTask.landscape, landscapeTask.getError());
				}
			}
		}
	}

	public String getLocationId() {
		return locationId;
	}

	/**
	 * Takes effect only if set before applyLocation runs, which can happen inside doInit.
	 */
	public void setLandscapeId(String id) {
		landscapeId = id;
	}

}
