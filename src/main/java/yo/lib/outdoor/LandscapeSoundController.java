/*
 * Builds and drives the outdoor ambient sound for a stage. One shared sound context feeds the
 * wind, bird, dog, rooster and cricket controllers, plus a quiet looping background effect.
 * Callers construct it, call start() to subscribe to stage-model changes and run a first update,
 * switch playback with setPlay, and call dispose() to unsubscribe and release the wind controller
 * and the context. Each relevant model change re-reads the stage model into the context before
 * every controller updates.
 */
package yo.lib.outdoor;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.time.TimerQueue;
import rs.lib.sound.SoundContext;
import rs.lib.sound.SoundEffect;

import yo.lib.sound.BirdMultiSoundController1;
import yo.lib.sound.CricketSoundController;
import yo.lib.sound.DogMultiSoundController;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.util.DynamicWindModel;

public class LandscapeSoundController {
	private YoStageModel stageModel;
	private UniversalSoundContext soundContext;
	private WindSoundController windSound;
	private BirdMultiSoundController1 birdSound;
	private DogMultiSoundController dogSound;
	private RoosterSoundController roosterSound;
	private CricketSoundController cricketSound;
	private SoundEffect loopSound;
	
	/**
	 * Refreshes sounds only on a full change, a weather change, or an astronomical change inside
	 * the moment delta; any other delta leaves the sounds as they are.
	 */
	private EventListener stageListener = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta)((ValueEvent)e).value;
			if (delta.all || delta.weather) updateSounds();
			else {
				if (delta.momentModelDelta != null && delta.momentModelDelta.astro) updateSounds();
			}
		}
	};
	
	
	public LandscapeSoundController(YoStageModel stageModel, DynamicWindModel windModel) {
		this.stageModel = stageModel;
		SoundContext soundManager = stageModel.soundManager;
		soundContext = new UniversalSoundContext(soundManager, this.stageModel);
		soundContext.timerQueue = new TimerQueue();
		windSound = new WindSoundController(soundContext, windModel);
		birdSound = new BirdMultiSoundController1(soundContext);
		dogSound = new DogMultiSoundController(soundContext);
		roosterSound = new RoosterSoundController(soundContext);
		cricketSound = new CricketSoundController(soundContext);
		
		loopSound = new SoundEffect(soundManager, "yolib/naked_loop_2.ogg");
		loopSound.priority = 5;
		soundContext.add(loopSound);

	}
	
	public void dispose() {
		stageModel.onChange.remove(stageListener);
		windSound.dispose();
		windSound = null;
		soundContext.dispose();
		soundContext = null;
	}

	public void start() {
		stageModel.onChange.add(stageListener);
		updateSounds();
	}
	
	private void updateSounds() {
		// Runs first so that every controller updated below reads the same fresh stage snapshot
		// from the context.
		soundContext.readStageModel();
		windSound.update();
		// The loop is re-enabled on every refresh, centred, and kept at a low fixed volume of
		// 0.04.
		loopSound.setEnabled(true);
		loopSound.setBalance(0);
		loopSound.setVolume(0.04f);
		birdSound.update();
		dogSound.update();
		roosterSound.updateSchedule();
		cricketSound.update();
	}

	public void setPlay(boolean value) {
		soundContext.setPlay(value);
	}
}
