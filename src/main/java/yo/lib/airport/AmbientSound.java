/*
 * Plays one looping ambience track through a UniversalSoundContext that has its own TimerQueue,
 * and resets the volume when the stage model reports a full, weather or astronomical change. The
 * calls must come in order: the constructor builds the player, start subscribes to model changes
 * and sets the first volume, setPlay follows the landscape's play state, and dispose releases the
 * context and unsubscribes.
 */
package yo.lib.airport;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.sound.MusicPlayer;
import rs.lib.sound.SoundContext;
import rs.lib.time.TimerQueue;

import yo.lib.sound.UniversalSoundContext;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

public class AmbientSound { 
	
		private UniversalSoundContext soundContext;
		private MusicPlayer ambientLoop;
		private YoStageModel stageModel;
		/**
		 * A volume update runs only for deltas flagged all or weather, or whose moment delta has
		 * astro set; other deltas are ignored.
		 */
		private EventListener changeListener = new EventListener(){

			@Override
			public void onEvent(Event event) {
				YoStageModelDelta delta = (YoStageModelDelta)((ValueEvent)event).value;
				
				if (delta.all || delta.weather) 
				{
					updateVolume();
				}
				else if (delta.momentModelDelta != null)
				{
					if  (delta.momentModelDelta.astro)
					{
						updateVolume();
					}
				}
				
			}};
			
		public AmbientSound(YoStageModel model)
		{
			SoundContext sc = model.soundManager;
			soundContext = new UniversalSoundContext(sc, model);
			// This private timer queue is refreshed after each volume change.
			soundContext.timerQueue = new TimerQueue();
			stageModel = model;
			
			MusicPlayer ambientLoop = new MusicPlayer(sc, "yolib/airport_ambient_loop_1");  
			ambientLoop.setLooping(true);
			this.ambientLoop = ambientLoop;
			
			soundContext.add(this.ambientLoop);
		} 
		
		public void dispose()
		{
			soundContext.dispose();
			soundContext = null;
			
			stageModel.onChange.remove(changeListener);
		}
		
		public void start()
		{
			// Once dispose has cleared the context, start does nothing.
			if (soundContext != null)
			{
				stageModel.onChange.add(changeListener);
	
				updateVolume();
			}
		}
		
		private void updateVolume()
		{
			float v = 1;
			
			MusicPlayer mp = ambientLoop;
			boolean allowPlay = !Float.isNaN(1);
			mp.setPlayRequested(allowPlay);
			
			if (allowPlay)
			{
				// With v = 1 the requested volume is 4 × 0.4 = 1.6.
				float volume = v * 0.4f;
				mp.setVolume(4 * volume);
			}

			 soundContext.timerQueue.refresh();
		} 
		
		public void setPlay(boolean value) {
			soundContext.setPlay(value);
		} 

}
