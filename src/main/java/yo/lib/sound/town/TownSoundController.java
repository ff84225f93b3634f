/*
 * Sound setup for a town scene: a shared UniversalSoundContext with its own TimerQueue, a
 * TownAmbientSoundController and a wind controller with leavesSupport off. start subscribes to
 * stage model changes and refreshes once. Each refresh reads the model snapshot before updating
 * the wind sound. dispose unsubscribes before disposing the parts and the context.
 */
package yo.lib.sound.town;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.time.TimerQueue;

import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.util.DynamicWindModel;

public class TownSoundController {

	private YoStageModel myStageModel;
	private UniversalSoundContext mySoundContext;
	
	/**
	 * Elevation at the last refresh; it starts as NaN, which equals nothing, so the first
	 * astronomy change refreshes.
	 */
	private double myCurrentSunElevation = Double.NaN;
	
	private TownAmbientSoundController myAmbientController;
	private WindSoundController myWindController; 
	
	public TownSoundController(YoStageModel stageModel, DynamicWindModel windModel) {
		myStageModel = stageModel;
		
		mySoundContext = new UniversalSoundContext(stageModel.soundManager, stageModel);
		mySoundContext.timerQueue = new TimerQueue();
		
		myAmbientController = new TownAmbientSoundController(mySoundContext);
		
		myWindController = new WindSoundController(mySoundContext, windModel);
		myWindController.leavesSupport = false;
	}
	
	public void dispose() {
    	myStageModel.onChange.remove(onStageModelChange);

		myAmbientController.dispose();
		myAmbientController = null;

		myWindController.dispose();
		myWindController = null;

		mySoundContext.dispose();
		mySoundContext = null;
	}
	
    public void start() {
		myStageModel.onChange.add(onStageModelChange);
		reflectModel();
	}
	
	private void reflectModel() {
		mySoundContext.readStageModel();
		myWindController.update();
		
	}

	
	public void setPlay(boolean value) {
		mySoundContext.setPlay(value);
	}
	
	private EventListener onStageModelChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta d = (YoStageModelDelta)((ValueEvent) event).value;
			if (d.all || d.weather) {
				// Full and weather changes refresh and store the current elevation as the new
				// baseline.
				myCurrentSunElevation = myStageModel.momentModel.astro.sunMoonState.sun.elevation;
				reflectModel();
			} else if (d.momentModelDelta != null) {
				if (d.momentModelDelta.astro) {
					float elevation = (float) myStageModel.momentModel.astro.sunMoonState.sun.elevation;
					// Only a changed elevation triggers a refresh, so astronomy updates that leave
					// the sun in place do no work.
					if (myCurrentSunElevation != elevation) {
						myCurrentSunElevation = elevation;
						
						reflectModel();
					}
				}
			}
		}
	};

}
