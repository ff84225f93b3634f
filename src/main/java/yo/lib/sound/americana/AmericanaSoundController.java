/*
 * Sound setup for an Americana scene: a shared UniversalSoundContext with its own TimerQueue, an
 * ambient controller and a wind controller. start subscribes to stage model changes and refreshes
 * once. A refresh reads the model snapshot and then updates the wind sound. setPlay and dispose go
 * through the context, which reaches every loop the controllers registered.
 */
package yo.lib.sound.americana;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.time.TimerQueue;

import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.util.DynamicWindModel;

public class AmericanaSoundController {

	private YoStageModel myStageModel;
	private UniversalSoundContext mySoundContext;
	
	/**
	 * Sun elevation at the last refresh; NaN compares unequal to every value, so the first
	 * astronomy change always refreshes.
	 */
	private double myCurrentSunElevation = Double.NaN;
	
	private AmericanaAmbientSoundController myAmbientController;
	private WindSoundController myWindController; 
	
	public AmericanaSoundController(YoStageModel stageModel, DynamicWindModel windModel) {
		myStageModel = stageModel;
		
		mySoundContext = new UniversalSoundContext(stageModel.soundManager, stageModel);
		mySoundContext.timerQueue = new TimerQueue();
		
		myAmbientController = new AmericanaAmbientSoundController(mySoundContext);
		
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
				// A full or weather change refreshes unconditionally and records the elevation, so
				// a following astronomy change at the same elevation is skipped.
				myCurrentSunElevation = myStageModel.momentModel.astro.sunMoonState.sun.elevation;
				reflectModel();
			} else if (d.momentModelDelta != null) {
				if (d.momentModelDelta.astro) {
					double elevation = myStageModel.momentModel.astro.sunMoonState.sun.elevation;
					// An astronomy change that leaves the sun where it was, for example still at
					// 12.5 degrees, does not refresh.
					if (myCurrentSunElevation != elevation) {
						myCurrentSunElevation = elevation;
						
						reflectModel();
					}
				}
			}
		}
	};

}
