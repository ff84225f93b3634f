/*
 * Base for the shared-context sound controllers: it keeps the context and registers its own new
 * SoundManager clip pool with it.
 */
package yo.lib.sound;

import rs.lib.sound.SoundManager;

public class MultiSoundController {
	protected SoundManager myPool;
	protected UniversalSoundContext mySoundContext;

	public MultiSoundController(UniversalSoundContext context) {
		mySoundContext = context;
		myPool = new SoundManager(context.soundManager);
		context.add(myPool);
	}

}
