package yo.lib.sound.town;

import yo.lib.sound.UniversalSoundContext;

/**
 * Holds the context for the town's ambient sounds; the town scene has no ambient scheme yet, so
 * the wind controller beside it carries the sound.
 */
public class TownAmbientSoundController {
	private UniversalSoundContext mySoundContext;
	
	public TownAmbientSoundController(UniversalSoundContext soundContext) {
		mySoundContext = soundContext;
	}
	
	public void dispose() {
		// Only drops the reference; the context itself is not disposed here.
		mySoundContext = null;
	}

}
