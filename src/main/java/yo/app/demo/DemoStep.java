/*
 * Base class for demo steps built on TimerScript. start pauses the script and lets subclasses
 * prepare the scene in updateTimer. It resumes play only after a chain of five nested Deferrer
 * posts, recording startedAt at that moment. setSeason does nothing while the shared static
 * enabled flag is true; otherwise it can select a landscape first and wait for it. applySeason
 * then sets the debug season, applies the stage model, waits for any season load and sets up
 * daySwipe video capture before calling the onReady hook.
 */
package yo.app.demo;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.TimerScript;
import rs.lib.task.Task2;
import rs.lib.thread.Deferrer;
import rs.lib.thread.ThreadManager;

import yo.app.AppController;
import yo.app.model.ModelHolder;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;

public class DemoStep extends TimerScript
{
	/**
	 * Static, so every step shares it; while it is true, setSeason returns at once and subclasses
	 * skip renaming the location.
	 */
	protected static boolean enabled = true;
	protected float startedAt;
	protected DemoController controller;
	private String seasonId;
	
	public DemoStep(DemoController demoController)
	{
		controller = demoController;
	}

	public void start()
	{
		super.start();
		setPlay(false);
		updateTimer();
		
		//wait for several deferred passes before the timer starts playing
		final Deferrer deferrer = ThreadManager.getCurrent().getDeferrer();
		deferrer.schedule();
		deferrer.post(new Runnable() {

			@Override
			public void run() {
				deferrer.schedule();
				deferrer.post(new Runnable() {
					
					@Override
					public void run() {
						deferrer.post(new Runnable() {
							
							@Override
							public void run() {
								deferrer.post(new Runnable() {
									
									@Override
									public void run() {
										deferrer.post(new Runnable() {
									
											@Override
											public void run() {
												startedAt = System.currentTimeMillis();
												setPlay(true);
											}
										});									
									}
								});									
							}
						});
					}
				});

			}
		});
	}
	
	
	protected void updateTimer() {
		
	}
	
	protected void setSeason(String landscapeId, String seasonId)
	{
		if (enabled) return;
		
		final AppController app = controller.getApp();
		this.seasonId = seasonId;
		
		if (landscapeId != null) {
			Task2 selectTask = app.startLandscapeSelect(landscapeId, true);
			if (selectTask != null) {
				// When a select task exists, finishListener applies the season once that task
				// finishes; a null task means the season is applied right away.
				selectTask.onFinishSignal.add(finishListener);
				return;
			}
		}
		
		applySeason();
	}
	
	private EventListener finishListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			applySeason();
		}
	};
	
	private void applySeason()
	{
		final AppController app = controller.getApp();
		if (seasonId != null) {
			ModelHolder modelHolder = app.getModel();
			modelHolder.getLocation(); //not used
			MomentModel momentModel = modelHolder.getMomentModel();
			momentModel.day.setDebugSeasonId(seasonId);
		}
		
		YoStage stage = app.getViewHolder().stageView.yoStage;
		stage.getStageModel().apply();
		
		final Landscape landscape = stage.getLandscape();
		if (landscape.isSeasonLoading()) {
			landscape.onSeasonLoadFinish.add(new EventListener() {
				@Override
				public void onEvent(Event event) {
					// Removes itself so that later season loads do not start capture again.
					landscape.onSeasonLoadFinish.remove(this);
					startCapture();
				}
			});
		} else {
			startCapture();
		}
	}
	
	private void startCapture()
	{
		AppController app = controller.getApp();
		YoStage stage = app.getViewHolder().stageView.yoStage;
		Landscape landscape = stage.getLandscape();
		landscape.setupVideoCapture("daySwipe");
		onReady();
	}
	
	protected void onReady()
	{
		
	}
}
