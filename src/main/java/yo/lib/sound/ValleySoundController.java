/*
 * Drives the sounds of a valley scene: the constructor builds a shared UniversalSoundContext with
 * its own TimerQueue and attaches wind, bird, cricket and sheep controllers to it, while the town
 * clock runs on its own sound pool at one tenth volume. start subscribes to stage model changes
 * and does a first refresh. Each refresh reads the model snapshot and then updates the
 * context-based controllers in turn. setPlay must reach both the context and the clock, because
 * the clock is not registered with the context.
 */
package yo.lib.sound;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.time.TimerQueue;

import yo.lib.sound.town.TownClockSoundController;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.util.DynamicWindModel;

public class ValleySoundController {
	
	private YoStageModel myStageModel;
	
	private WindSoundController myWindController; 
	private BirdMultiSoundController1 myBirdMultiController;
	private CricketSoundController myCricketController;
	private TownClockSoundController myClockController; 
	private SheepFlockSoundController mySheepFlockController;
	
	private UniversalSoundContext mySoundContext;
	
	
	public ValleySoundController(YoStageModel stageModel, DynamicWindModel windModel) {
		myStageModel = stageModel;
		
		mySoundContext = new UniversalSoundContext(myStageModel.soundManager, myStageModel);
		mySoundContext.timerQueue = new TimerQueue();
		myWindController = new WindSoundController(mySoundContext, windModel);
		myWindController.leavesSupport = false;
		myBirdMultiController = new BirdMultiSoundController1(mySoundContext);
		myCricketController = new CricketSoundController(mySoundContext);
		
		// The clock gets the raw sound manager and stage model rather than the context, so its
		// pool is not in the context's registries.
		myClockController = new TownClockSoundController(stageModel.soundManager, stageModel);
		myClockController.volumeFactor = 0.1f;
		
		mySheepFlockController = new SheepFlockSoundController(mySoundContext);
		mySheepFlockController.pan = 0.5f;
	}
	
	public void dispose() {
		myStageModel.onChange.remove(onStageModelChange);
		
		myClockController.dispose();
		myClockController = null;
		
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
		// readStageModel has to come first, since each controller's update reads the fields it
		// fills.
		mySoundContext.readStageModel();
		myWindController.update();
		myBirdMultiController.update();
		myCricketController.update();
		mySheepFlockController.update();

	}

	
	public void setPlay(boolean value) {
		mySoundContext.setPlay(value);
		myClockController.setPlay(value);
	}
	
	private EventListener onStageModelChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			// A full or weather change always refreshes; otherwise only a moment change that
			// touches astronomy does, so plain time changes cause no work.
			YoStageModelDelta d = (YoStageModelDelta)((ValueEvent) event).value;
			if (d.all || d.weather) {
				reflectModel();
				return;
			}
			
			if (d.momentModelDelta != null) {
				if (d.momentModelDelta.astro) {
					reflectModel();
				}
			}
		}
	};
}
