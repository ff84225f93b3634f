/*
 * Keeps seaside ambient sounds in step with the stage model through a UniversalSoundContext that
 * wraps the model's sound manager and feeds a cricket sound controller. start subscribes to model
 * changes and updates once. Weather or all changes, and astro changes in the moment model, make
 * the context re-read the model and the crickets update. dispose unsubscribes and disposes the
 * context, leaving it null.
 */
package yo.lib.seaside;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.sound.SoundContext;
import yo.lib.sound.CricketSoundController;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

public class SeasideSoundController {
	private UniversalSoundContext soundContext;
	private CricketSoundController cricketSound;
	private YoStageModel stageModel;
	
	public SeasideSoundController(YoStageModel stageModel) {
		this.stageModel = stageModel;
		SoundContext soundContext = stageModel.soundManager;
		this.soundContext = new UniversalSoundContext(soundContext, stageModel);
		this.cricketSound = new CricketSoundController(this.soundContext);
	}
	
	public void dispose() {
		stageModel.onChange.remove(stageChangeListener);
		soundContext.dispose();
		soundContext = null;
	}
	
	public void start() {
		stageModel.onChange.add(stageChangeListener);
		updateSounds();
		
	}
	
	private EventListener stageChangeListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			ValueEvent value = (ValueEvent)e;
			YoStageModelDelta delta = (YoStageModelDelta)value.value;
			if (delta.all || delta.weather) {
				updateSounds();
			}
			else if (delta.momentModelDelta != null && delta.momentModelDelta.astro) {
				updateSounds();
			}
		};
	 };
	 
	 private void updateSounds() {
		 // The context reads the model before the cricket controller updates from it.
		 soundContext.readStageModel();
		 cricketSound.update();
	 }

	public void setPlay(boolean play) {
		soundContext.setPlay(play);
	}
}
