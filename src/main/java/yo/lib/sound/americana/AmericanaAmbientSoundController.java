/*
 * Keeps the shared sound context that AmericanaSoundController hands it; the owner calls dispose
 * on teardown.
 */
package yo.lib.sound.americana;

import yo.lib.sound.UniversalSoundContext;

public class AmericanaAmbientSoundController {
	private UniversalSoundContext mySoundContext;
	
	public AmericanaAmbientSoundController(UniversalSoundContext soundContext) {
		mySoundContext = soundContext;
	}
	
	public void dispose() {
	}
	
	public void update() {
	}
	
	private void selectScheme(String value) {
		
	}

}
