/*
 * Plays a looping wind sound whose volume follows a DynamicWindModel. update, run after the
 * context has read the model, selects the loop, turns off any previously selected one, enables the
 * current loop and sets its volume. After that, each wind model change only recalculates the
 * volume.
 */
package yo.lib.sound;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.sound.SoundEffect;
import rs.lib.util.NumberUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.util.DynamicWindModel;

public class WindSoundController {

	private UniversalSoundContext mySoundContext;

	private SoundEffect myWindLoop;	
	private SoundEffect myCleanWindLoop;	

	private float myWindVolumeFactor;
	
	private DynamicWindModel myWindModel;
	
	public boolean leavesSupport = true;
	
	public WindSoundController(UniversalSoundContext soundContext, DynamicWindModel windModel) {
		
		mySoundContext = soundContext;
		myWindModel = windModel;
		
		
		// Registered with the context so that the context's setPlay and dispose also reach this
		// loop.
		myCleanWindLoop = new SoundEffect(soundContext.soundManager, "yolib/wind_loop_1.ogg");
		myCleanWindLoop.priority = 5;
		soundContext.add(myCleanWindLoop);
		
		myWindModel.onChange.add(onWindSpeedChange);
	}
	
	public void dispose() {
		myWindModel.onChange.remove(onWindSpeedChange);
	}
	
	public void update() {
		SoundEffect windLoop = myCleanWindLoop;
		
		boolean enabled = false;
		if (SeasonMap.SEASON_WINTER.equals(mySoundContext.seasonId)) {
		}
		else if (SeasonMap.SEASON_NAKED.equals(mySoundContext.seasonId)) {
		}
		
		
		// Switching loops disables the old one first, so the previous loop does not keep sounding
		// alongside the new one.
		if (myWindLoop != windLoop) {
			if (myWindLoop != null) {
				myWindLoop.setEnabled(false);
			}
			
			myWindLoop = windLoop;
		}
		
		myWindVolumeFactor = 1;
		enabled = !Float.isNaN(myWindVolumeFactor); 
		windLoop.setEnabled(enabled);
		if (enabled) updateVolume();
		
	}
	
	private void updateVolume() {
		float value = myWindVolumeFactor;
		if (Float.isNaN(value)) return;
		
		// The volume depends on the squared speed: speed 2 gives 4 and speed 20 gives 400. These
		// are the two ends of the input span that NumberUtil.interpolate maps onto a factor from
		// 0.08 to 1.
		float wm =  myWindModel.getSpeed();
		wm *= wm;
		wm = Math.abs(wm);
		
		value *= NumberUtil.interpolate(wm, 4, 400, 0.08f, 1);
		myWindLoop.setVolume(value);
	}
	
	private EventListener onWindSpeedChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			updateVolume();
		}
	};
}
