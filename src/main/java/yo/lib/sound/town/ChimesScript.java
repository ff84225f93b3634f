/*
 * Script that plays one clock chime sequence: an optional melody, then a number of hour strikes
 * spaced strikeDelay milliseconds apart, timed by the host's ticker. The host sets strikeCount,
 * melodyName and melodyMs before start. Each tick subtracts the frame time from whichever timer is
 * active, and finish runs after the last strike.
 */
package yo.lib.sound.town;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;

public class ChimesScript extends Script {
	private static final float DEFAULT_STRIKE_DELAY = 3000;
	private static final String STRIKE_SOUND_NAME = "chimes_1_hour";
	
	private EventListener tickerTick = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			float ms = myHost.getTicker().deltaTime;
			
			// The melody timer counts down first. When it ends, the strike timer is armed with the
			// index still at 0, so the first strike comes strikeDelay after the melody, for
			// example 2000 ms plus 3000 ms.
			if (myMelodyTimer != 0) {
				myMelodyTimer -= ms;
				if (myMelodyTimer <= 0) {
					myMelodyTimer = 0;
					myStrikeTimer = strikeDelay;
				}
			} else {
				if (myStrikeTimer != 0) {
					myStrikeTimer -= ms;
					if (myStrikeTimer <= 0) {
						// With strikeCount 3 and no melody, strike 1 plays on start and strikes 2
						// and 3 play at 3000 and 6000 ms. At 9000 ms the index reaches 4 and the
						// script finishes.
						myStrikeIndex++;
						myStrikeTimer = strikeDelay;
						if (myStrikeIndex > strikeCount) {
							myStrikeTimer = 0;
							finish();
						} else {
							myHost.startSound(STRIKE_SOUND_NAME);
						}
					}
				}
			}
		}
	};
	
	private TownClockSoundController myHost;
	private int myStrikeIndex = 0;
	
	public int strikeCount = 1;
	public String melodyName = null;
	public float melodyMs = 0;
	private float myMelodyTimer = 0;
	public float strikeDelay = DEFAULT_STRIKE_DELAY;  
	private float myStrikeTimer = 0;

	
	public ChimesScript (TownClockSoundController host) {
		myHost = host;
	}

	@Override
	protected void doStart() {
		
		//If we have a melody - play it first, the strikes follow when it ends
		if (melodyName != null) {
			myMelodyTimer = melodyMs;
			myHost.startSound(melodyName);
		} else {
			myStrikeTimer = strikeDelay;
			myStrikeIndex++;
			myHost.startSound(STRIKE_SOUND_NAME);
		}
		
		myHost.getTicker().tickSignal.add(tickerTick);
	}

	@Override
	protected void doFinish() {
		myHost.getTicker().tickSignal.remove(tickerTick);
	}
}
