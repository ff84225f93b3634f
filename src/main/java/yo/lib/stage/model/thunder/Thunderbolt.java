/*
 * Runs one lightning strike as a timed sequence on a single Timer: a start delay, a flash lasting
 * myFlashDelay, then, only if a sound clip was assigned, a wait of mySoundDelay before the clip
 * plays. start registers onTick and starts the timer, and each tick moves the state one step and
 * restarts the timer with the next delay. Progress is reported through the onFlashStart,
 * onFlashEnd and onFinish callbacks. finish, reached at the end of the sequence or through
 * dispose, detaches the tick listener.
 */
package yo.lib.stage.model.thunder;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.sound.SoundManager;
import rs.lib.util.Timer;

public class Thunderbolt {
    public abstract static class Callback {
		public abstract void run(Thunderbolt t);
	}

    private static final int STATE_START = 0;
    private static final int STATE_FLASH = 2;
    private static final int STATE_SOUND_DELAY = 3;
    private static final int STATE_SOUND = 4;

	/**
	 * Shared across all instances; each constructor takes the next value, so the first bolt gets
	 * uin "1" and the second "2".
	 */
	private static long ourUinCounter = 1;
	private float myPower;
	private long myStartDelay;
	private long myFlashDelay;
	private long mySoundDelay;

	public Callback onFlashStart;
	public Callback onFlashEnd;
	public Callback onFinish;
	
	/**
	 * Must be set before the flash ends; if it is still null then, the bolt finishes right after
	 * the flash with no sound delay.
	 */
	public SoundManager.Clip sound;
	
	private String myUin;
	
	public Thunderbolt(float power, long startDelay, long flashDelay, long soundDelay) {
		myPower = power;
		myStartDelay = startDelay;
		myFlashDelay = flashDelay;
		mySoundDelay = soundDelay;
		
		myUin = "" + ourUinCounter++;

		myTimer = new Timer(startDelay, 1);
	}
	
	public void dispose() {
		finish();
	}
	
	public void start() {
        myState = STATE_START;
        myTimer.tickDispatcher.addListener(onTick);
		myTimer.start();
	}
	
	private void finish() {
		myTimer.stop();
        myTimer.tickDispatcher.removeListener(onTick);
		sound = null;
		// If finish runs mid-flash, as it can through dispose, the flash end is still reported, so
		// listeners see the flash close.
		if (myState == STATE_FLASH && onFlashEnd != null) onFlashEnd.run(this);
		if (onFinish != null) onFinish.run(this);
	}
	
	public float getPower() {
		return myPower;
	}

	public String getUin() {
		return myUin;
	}
	
	public boolean isFlash() {
		return myState == STATE_FLASH;
	}
	
	// Advances start -> flash -> sound delay -> sound on each timer tick
	private EventListener onTick = new EventListener() {

        @Override
        public void onEvent(Event event) {
            if (myState == STATE_START) {
                myState = STATE_FLASH;
                if (onFlashStart != null) onFlashStart.run(Thunderbolt.this);
                myTimer.setDelay(myFlashDelay);
                myTimer.reset();
                myTimer.start();
            }
            else if (myState == STATE_FLASH) {
                myState = STATE_SOUND_DELAY;
                if (onFlashEnd != null) onFlashEnd.run(Thunderbolt.this);
                if (sound == null) {
                    finish();
                }
                else {
                    myTimer.setDelay(mySoundDelay);
                    myTimer.reset();
                    myTimer.start();
                }
            }
            else if (myState == STATE_SOUND_DELAY){
                myState = STATE_SOUND;
                if (sound != null) sound.play();
                finish();
            }
            
        }
	};
	
    private Timer myTimer;
    private int myState = STATE_START;
	public float pan = 0;
}
