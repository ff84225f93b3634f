package yo.app.alarm;

import android.media.AudioManager;

import rs.lib.sound.SoundContext;
import rs.lib.sound.SoundManager;
import rs.lib.time.TimerQueue;

/**
 * A ringing alarm played by the app itself on the alarm stream. Subclasses schedule their sounds
 * on the scheduler between onStart and onStop.
 */
public abstract class AlarmSound {
	/**
	 * Whether another alarm was already active when this one started ringing.
	 */
	public boolean otherAlarmActive = false;
	/**
	 * Alarm volume, 0 to 1.
	 */
	public float volume = 1f;
	protected SoundManager soundManager;
	protected TimerQueue scheduler;
	protected boolean active = false;

	public AlarmSound(SoundContext soundContext) {
		// Plays on the alarm stream, so the alarm volume applies, not the media volume.
		soundManager = new SoundManager(soundContext, AudioManager.STREAM_ALARM);
		scheduler = new TimerQueue();
	}

	public void start() {
		// A second start while ringing does nothing.
		if (active) return;
		active = true;
		soundManager.setEnabled(true);
		scheduler.setRunning(true);
		onStart();
	}

	/**
	 * Stops the sound for good and releases its player.
	 */
	public void stop() {
		if (!active) return;
		active = false;
		// onStop runs before the scheduler and player are released, so subclasses can still stop
		// their sounds.
		onStop();
		scheduler.dispose();
		soundManager.release();
	}

	protected float getBaseVolume() {
		return volume;
	}

	protected abstract void onStart();

	protected abstract void onStop();
}
