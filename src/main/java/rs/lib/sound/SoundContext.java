/*
 * Shared settings for a group of players: an asset category folder prefixed to paths, a master
 * volume and a Signal event bus. Changing the volume dispatches a null event, so listening players
 * recheck playback and gains.
 */
package rs.lib.sound;

import android.content.Context;
import android.media.AudioManager;

import rs.lib.event.Event;
import rs.lib.event.Signal;

public class SoundContext {
	private Context context;
	private String category;
	private AudioManager audioManager;

	private float volume = 1;

	public Signal eventBus = new Signal();

	public SoundContext(Context context, String category) {
		this.context = context;
		this.category = category;
		audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
	}


	public void dispose() {
		release();
	}

	public void release() {
		// Volume drops to zero first, so listeners pause before the references are cleared.
		setVolume(0);
		context = null;
        audioManager = null;
	}


	public String getCategory() {
		return category;
	}

	public void setVolume(float value) {
		if (volume == value) return;
		volume = value;
		eventBus.dispatch((Event)null);
	}

	public float getVolume() {
		return volume;
	}


	public AudioManager getAudioManager() {
		return audioManager;
	}

}
