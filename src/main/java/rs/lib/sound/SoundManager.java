/*
 * Plays short clips from one shared SoundPool of up to 8 streams, caching one Clip per asset path.
 * loadClip starts a load and files the clip under both its path and its sound id, so the
 * load-complete callback can find it. A play request that arrives while the clip is loading sets
 * pendingPlay, and the callback plays it on success. Enabling and context volume gate the whole
 * pool through autoPause and autoResume, and the map-touching methods and the callback synchronize
 * on the manager.
 */
package rs.lib.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.util.SparseArray;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.PathUtil;

public class SoundManager extends rs.lib.sound.SoundPool {
	private SoundContext context;

    /**
     * Only clips on the music stream are scaled by the context volume; see Clip.play.
     */
    private int streamType = AudioManager.STREAM_MUSIC;
	private SoundPool soundPool;
	private Map<String, Clip> clipsByPath = new HashMap<String, Clip>();
	private SparseArray<Clip> clipsById = new SparseArray<SoundManager.Clip>();

	private boolean enabled = true;

	private EventListener eventListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (soundPool == null) return;
			updatePlayback();
		}
	};


	public SoundManager(SoundContext context) {
		this(context, AudioManager.STREAM_MUSIC);
	}


	public SoundManager(SoundContext context, int streamType) {
		this.context = context;
		this.streamType = streamType;
        this.context.eventBus.add(eventListener);
		soundPool = new SoundPool(8, streamType, 0);
        soundPool.setOnLoadCompleteListener(loadListener);
	}


	public synchronized void release() {
		// Disabling first pauses every stream before the pool is released.
		setEnabled(false);

        soundPool.setOnLoadCompleteListener(null);
        soundPool.release();
        soundPool = null;

        clipsById.clear();
        clipsByPath.clear();

		context.eventBus.remove(eventListener);
		context = null;
	}


    public synchronized void setEnabled(boolean value) {
		if (enabled == value) return;
		enabled = value;
		updatePlayback();
    }

    private void updatePlayback() {
		boolean value = enabled && context.getVolume() > 0;
        if (value) soundPool.autoResume();
        else soundPool.autoPause();
	}

    public synchronized void play(String path) {
		// While disabled, requests are dropped rather than queued.
		if (!enabled) return;
    	// The lookup uses the raw path, so a miss for "click" falls through to loadClip, which
    	// finds the cached "click.mp3" entry.
    	Clip clip = clipsByPath.get(path);
    	if (clip == null) {
    		clip = loadClip(path);
		}
		if (clip.loading) {
			clip.pendingPlay = true;
		}
		else {
			// A failed load leaves the clip silent on every later request.
			if (clip.loadStatus != 0) return;
			clip.play();
		}
    }


	/**
	 * Both lookups return the cached clip or start loading a new one.
	 */
	public Clip get(String path) {
		return loadClip(path);
	}

	public Clip getClip(String path) {
		return loadClip(path);
	}

	@Override
	public synchronized Clip loadClip(String path) {
		if (path == null) return null;
    	Clip clip = null;
		
		if (PathUtil.getExtension(path) == null) {
			path += ".mp3";
		}

		clip = clipsByPath.get(path);
    	if (clip != null) return clip;

        AssetManager assets = AppContext.getInstance().getAssets();
		AssetFileDescriptor fd = null;
		String assetPath = path;
		try {
			if (context.getCategory() != null) {
				assetPath = context.getCategory() + "/" + path;
			}
            fd = assets.openFd(assetPath);
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		int soundId = soundPool.load(fd, 1);

		clip = new Clip(soundId);
		// Keeps the category-prefixed path for error logs, while the map key stays without the
		// category.
		clip.path = assetPath;
		clip.loading = true;
        clipsByPath.put(path, clip);
        clipsById.put(soundId, clip);
		return clip;
	}

    private OnLoadCompleteListener loadListener = new OnLoadCompleteListener() {

        @Override
        public void onLoadComplete(SoundPool soundPool, final int soundId, int status) {
            synchronized (SoundManager.this) {
                final Clip clip = clipsById.get(soundId);
                if (clip == null) {
                    Log2.error("sound not found in map, skipped, myNative=" + String.valueOf(SoundManager.this.soundPool));
                    return;
                }

                if (status != 0) Log2.error("sound load error, path=" + (clip != null ? clip.path : "?"));
                clip.loadStatus = status;

                clip.loading = false;
                // The pending flag is cleared whether or not the load succeeded.
                if (clip.pendingPlay) {
                    if (status == 0) clip.play();
                    clip.pendingPlay = false;
                }
            }
        }
    };


	public class Clip extends rs.lib.sound.SoundPool.Clip {
		private int soundId = -1;
		
		public Clip(int soundId) {
			this.soundId = soundId;
		}

		public synchronized void play() {
			if (soundPool == null) return;

            // Clips on other stream types ignore the context volume and play at full master level.
            float masterVolume = streamType == AudioManager.STREAM_MUSIC ? context.getVolume() : 1;
            if (masterVolume == 0) return;

			if (loading) {
				pendingPlay = true;
				return;
			}

            float volumeCorrection = 2;
	        // Volume 1, balance 0 and master 0.5 give 0.5 * 2 * 0.5 = 0.5 on each side.
	        float leftVolume = Math.max(0, (1 - balance) / 2 * volume) * volumeCorrection * masterVolume;
	        float rightVolume = Math.max(0, (1 + balance) / 2 * volume) * volumeCorrection * masterVolume;
            soundPool.play(soundId, leftVolume, rightVolume, priority, loop, rate);
		}
	}

	
}
