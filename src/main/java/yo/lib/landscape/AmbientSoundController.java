/*
 * Drives the scene's background sounds from the stage model. The constructor builds one
 * UniversalSoundContext with its own TimerQueue, and the wind, bird, pond and cricket controllers
 * and the brook effect all share it. start() subscribes to stage model changes and runs a first
 * update; each update reads the model into the context before the controllers use it. dispose()
 * unsubscribes and releases the wind controller and the context.
 */
package yo.lib.landscape;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.sound.SoundContext;
import rs.lib.sound.SoundEffect;
import rs.lib.time.TimerQueue;

import yo.lib.sound.BirdMultiSoundController1;
import yo.lib.sound.CricketSoundController;
import yo.lib.sound.PondSoundController;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.util.DynamicWindModel;

public class AmbientSoundController {
	private UniversalSoundContext soundContext;
	private WindSoundController windSound;
	private YoStageModel stageModel;
	private SoundEffect brookSound;
	private EventListener stageModelListener = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			// Full, weather and moment changes all trigger the same refresh; any other delta is
			// ignored.
			YoStageModelDelta d = (YoStageModelDelta)((ValueEvent)e).value;
			if (d.all || d.weather) {
				updateSounds();
			}
			else if (d.momentModelDelta != null) {
				updateSounds();
			}
		}
	};
	private BirdMultiSoundController1 birdSound;
	private PondSoundController pondSound;
	private CricketSoundController cricketSound;

	public AmbientSoundController(YoStageModel stageModel, DynamicWindModel windModel) {
		this.stageModel = stageModel;
		SoundContext sc = stageModel.soundManager;
		soundContext = new UniversalSoundContext(sc, stageModel);
		soundContext.timerQueue = new TimerQueue();
		windSound = new WindSoundController(soundContext, windModel);
		birdSound = new BirdMultiSoundController1(soundContext);
		pondSound = new PondSoundController(soundContext);
		cricketSound = new CricketSoundController(soundContext);
		brookSound = new SoundEffect(sc, "yolib/brook_loop_1.ogg");
		brookSound.priority = 1;
		soundContext.add(brookSound);
	}
	
	public void dispose() {
		stageModel.onChange.remove(stageModelListener);
		windSound.dispose();
		windSound = null;
		soundContext.dispose();
		soundContext = null;
	}
	
	public void start() {
		stageModel.onChange.add(stageModelListener);
		// Runs once right away so the sounds match the model before any change event arrives.
		updateSounds();
	}
	
	private void updateSounds() {
		UniversalSoundContext sc = soundContext;
		// Must come first: the brook block and the controllers read values such as sc.tem that
		// this call refreshes.
		sc.readStageModel();
		windSound.update();
		{
			SoundEffect v = brookSound;
			float tem = sc.tem;
			float effectiveVolume = Float.NaN;
			if (!Float.isNaN(tem)) {
				if (tem <= -2) {
					// the brook is silent when frozen
					effectiveVolume = Float.NaN;
				}
				else {
					effectiveVolume = 1;
				}
			}
			else {
				// A NaN value, meaning nothing is known, leaves the brook playing.
				effectiveVolume = 1;
			}
			boolean enabled = !Float.isNaN(effectiveVolume);
			v.setEnabled(enabled);
			if (enabled) {
				float volume = effectiveVolume;
				v.setBalance(1);
				// With effectiveVolume 1 this sets 0.2 × 1 × 4 = 0.8.
				v.setVolume(0.2f * volume * 4);
			}
		}
		birdSound.update();
		pondSound.update();
		cricketSound.update();
	}

	public void setPlay(boolean value) {
		soundContext.setPlay(value);
	}
	
}
