/*
 * Plays one asset as an endlessly looping stream from its own SoundPool. The stream runs only
 * while enabled, loaded, active and a context volume above zero all hold. The first
 * setEnabled(true) starts the load; the load-complete callback marks it loaded and starts the
 * stream, after which the same stream id is paused and resumed rather than replayed. Context
 * volume events re-run the playback and gain updates.
 */
package rs.lib.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;

import java.io.IOException;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.PathUtil;

public class SoundEffect {
	private SoundContext context;
	private SoundPool soundPool;
	private String path;
	private int loadStatus;
    private EventListener eventListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
        	if (soundPool == null) return;
            updatePlayback();
            updateVolume();
        }
    };


	public int priority = 0;
	
	/**
	 * -1 until the first play; after that it is reused for pause, resume and setVolume.
	 */
	private int streamId = -1;

    /**
     * -1 until load runs; setEnabled uses this to detect the first enable.
     */
    private int soundId = -1;
    private boolean loaded = false;

    // Indicates that music should be played
    // as soon as track is loaded and user presses 'play'
    private boolean enabled = false;
	/**
	 * A gate separate from enabled; release clears it so the stream is paused before the pool is
	 * released.
	 */
	private boolean active = true;

	/**
	 * Volume is clamped to 0..1 and balance to -1..1; with balance 0, left and right weights are 0.5
	 * before correction.
	 */
	private float volume = 1;
	private float balance = 0f;
	private float leftVolume = 0.5f;
	private float rightVolume = 0.5f;
	
	public SoundEffect(SoundContext context, String path) {
		this.context = context;
        this.context.eventBus.add(eventListener);
        if (PathUtil.getExtension(path) == null) {
            path += ".mp3";
        }
		this.path = path;

		// Only caches gains here: loaded is false, so nothing is sent to the pool.
		updateVolume();
		
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(loadListener);
	}

	public void release() {
        this.context.eventBus.remove(eventListener);
		setActive(false);
		soundPool.setOnLoadCompleteListener(null);
		soundPool.release();
		soundPool = null;
		context = null;
	}

	public void setActive(boolean value) {
		if (active == value) return;
		active = value;
		updatePlayback();
	}

    public void setEnabled(boolean value) {
		if (enabled == value) return;
		enabled = value;
		// First enabling triggers the load; playback starts once loading completes
		if (enabled && soundId == -1) {
			load();
		}
		else {
			updatePlayback();
			updateVolume();
		}
    }

	private void updatePlayback() {
		boolean value = enabled && loaded && active && context.getVolume() > 0;
		applyPlayback(value);
	}
		
	/**
	 * There is no change check here, so pause or resume is re-issued on every call; a stream is
	 * started only once and then resumed by id.
	 */
	private void applyPlayback(boolean value) {
		if (!value) {
			if (streamId != -1) soundPool.pause(streamId);
		}
		else {
			if (streamId != -1) soundPool.resume(streamId);
			else {
				// A nonzero load status means the load failed, so no stream is ever started.
				if (loadStatus != 0) return;
				// Loop -1 repeats until the stream is paused or released; rate 1 is normal speed.
				streamId = soundPool.play(soundId, leftVolume, rightVolume, priority, -1, 1);
			}
		}
		
	}
	
	public void load() {
		AssetManager assets = AppContext.getInstance().getAssets();
		AssetFileDescriptor fd = null;
		try {
			String relPath = path;
			if (context.getCategory() != null) relPath = context.getCategory() + "/" + path;
			fd = assets.openFd(relPath);
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		soundId = soundPool.load(fd, 1);
    }

	private OnLoadCompleteListener loadListener = new OnLoadCompleteListener() {
		
		@Override
		public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			if (status != 0) Log2.error("sound load error, path=" + path);
			loadStatus = status;
			
			// loaded is set even on failure; applyPlayback then refuses to play because loadStatus
			// is nonzero.
			loaded = true;
			updatePlayback();
		}
    };
	
	public void setVolume(float value) {
		if (volume == value) return;
		volume = Math.min(1, Math.max(0, value));
		updateVolume();
    }
	
	public void setBalance(float value) {
		if (balance == value) return;
		balance = Math.min(1, Math.max(-1, value));
		updateVolume();
    }

	private void updateVolume() {
		float leftWeight = Math.max(0, (1 - balance) / 2 * volume);
		float rightWeight = Math.max(0, (1 + balance) / 2 * volume);
		
		float volumeCorrection = 2;
		leftVolume = leftWeight * volumeCorrection * context.getVolume();
		rightVolume = rightWeight * volumeCorrection * context.getVolume();
		
		// With no stream yet, the cached gains are picked up by the next play call.
		if (!loaded || streamId == -1) return;
		
		soundPool.setVolume(streamId, leftVolume, rightVolume);
    }

}
