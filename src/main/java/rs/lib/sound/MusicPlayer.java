/*
 * Streams one audio asset through an Android MediaPlayer. It plays only while play is requested,
 * the async prepare has finished, the player is enabled and the SoundContext volume is above zero,
 * and every state change re-runs that check. The first play request calls load, which opens the
 * asset under the context's category and starts prepareAsync; the prepared callback then re-checks
 * playback. release must come last, because it nulls the player and the context.
 */
package rs.lib.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.CoreUtil;
import rs.lib.util.PathUtil;

public class MusicPlayer {
	private SoundContext context;
	private MediaPlayer mediaPlayer;
	private String path = null;
	// Indicates that load is requested and in progress
	private boolean loading = false;
	// Indicates that loading is completed and play can be triggered
	private boolean prepared = false;
	// Indicates that music should be played
	// as soon as track is loaded and user presses 'play'
	private boolean playRequested = false;
	private boolean enabled = true;
	private boolean playing = false;
	
    /**
     * Registered on the context's event bus in the constructor; it skips events once release has
     * cleared the context.
     */
    private EventListener eventListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
        	if (context == null) return;
			updatePlayback();
			updateVolume();
        }
	};

	/**
	 * Attached only just before prepareAsync, so this fires after load; volume is pushed first
	 * because setVolume is skipped until the player is prepared.
	 */
	MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			prepared = true;
			updateVolume();
			updatePlayback();
		}
	};

	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log2.error("MediaPlayer error, what=" + what + ", extra=" + extra);
			return false;
		}
	};
	
	private float volume = 1;
	private float balance = 0f;
	private float leftVolume = 0.5f;
	private float rightVolume = 0.5f;
	

	/**
	 * A path without an extension gets .mp3 appended, e.g. "rain" becomes "rain.mp3"; nothing
	 * loads until load or the first play request.
	 */
	public MusicPlayer(SoundContext context, String path) {
		this.context = context;
		this.context.eventBus.add(this.eventListener);

		if (PathUtil.getExtension(path) == null) {
			path += ".mp3";
		}
        this.path = path;

		mediaPlayer = new MediaPlayer();
		
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnErrorListener(errorListener);
		
		updateVolume();
	}
	
	public void release() {
        mediaPlayer.setOnPreparedListener(null);
        mediaPlayer.setOnErrorListener(null);
		mediaPlayer.release();
		mediaPlayer = null;

		this.context.eventBus.remove(this.eventListener);
        context = null;
	}
	
	public void setPlayRequested(boolean value) {
        if (playRequested == value) return;
        if (!value) {
            playRequested = false;
            updatePlayback();
        }
        else {
        	// Load starts before the flag is set; if the track is already prepared, updatePlayback
        	// starts it at once.
        	if (path != null) load();
            playRequested = true;
			updatePlayback();
        }
	}
	
	public void setEnabled(boolean value) {
		if (enabled == value) return;
		enabled = value;
		updatePlayback();
    }
	
	private void updatePlayback() {
		boolean value = playRequested && prepared && enabled && context.getVolume() > 0;
		applyPlayback(value);
	}

	private void applyPlayback(boolean value) {
		// playing holds the last applied state, so start or pause runs only on a change; neither
		// runs before preparation.
		if (value == playing) return;
		playing = value;
		
		if (!value) {
			if (prepared) {
				try {
					mediaPlayer.pause();
				}
				catch (IllegalStateException e) {
					Log2.error("RsMediaPlayer.pause(), IllegalStateException", CoreUtil.currentStackTrace());
				}
			}
		}
		else {
			if (prepared) {
				try {
					mediaPlayer.start();
				}
				catch (IllegalStateException e) {
					Log2.error("RsMediaPlayer.playSound(), IllegalStateException", CoreUtil.currentStackTrace());
				}
			}
		}
	}

	public void load() {
		if (path == null) return;
		// The loading flag turns repeated calls into no-ops, so the data source and prepare are
		// set up at most once per player.
		if (loading) return;
		loading = true;

		AssetManager assets = AppContext.getInstance().getAssets();
		AssetFileDescriptor afd = null;
		try {
            String relPath = path;
            // With category "music" and path "rain.mp3", the asset opened is "music/rain.mp3".
            if (context.getCategory() != null) relPath = context.getCategory() + "/" + path;
			afd = assets.openFd(relPath);
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
		catch (IllegalArgumentException e) {
			// A failure here returns without preparing, so prepared stays false and nothing plays.
			Log2.logException(e);
			return;
		}
		catch (IllegalStateException e) {
			Log2.logException(e);
			return;
		}
		catch (IOException e) {
			Log2.logException(e);
			return;
		}

        mediaPlayer.setOnPreparedListener(preparedListener);
        try {
			mediaPlayer.prepareAsync();
		}
		catch (Exception e) {
			Log2.logException("myNative.prepareAsync()", e);
            mediaPlayer.setOnPreparedListener(null);
		}
	}
	
	public void setVolume(float value) {
		if (volume == value) return;
		// Clamped to 0..1; balance below is clamped to -1..1, where -1 sends all gain to the left
		// channel.
		volume = Math.min(1, Math.max(0, value));
		updateVolume();
	}
	
	public void setBalance(float value) {
		if (balance == value) return;
		balance = Math.min(1, Math.max(-1, value));
		updateVolume();
	}

	/**
	 * Volume 0.5 with balance 0 gives weights of 0.25 each, doubled to 0.5 and then scaled by the
	 * context volume, so 0.8 yields 0.4 per side. Gains are cached and sent to the MediaPlayer
	 * only once it is prepared.
	 */
	private void updateVolume() {
		// Same gain formula as SoundEffect: balance 0, volume 1 gives left 1 and right 1.
		float leftWeight = Math.max(0, (1 - balance) / 2 * volume);
		float rightWeight = Math.max(0, (1 + balance) / 2 * volume);
		
		float volumeCorrection = 2;
		leftVolume = leftWeight * volumeCorrection * context.getVolume();
		rightVolume = rightWeight * volumeCorrection * context.getVolume();
		
		if (prepared) {
			try {
				mediaPlayer.setVolume(leftVolume, rightVolume);
			}
			catch (IllegalStateException e) {
				Log2.logException(e);
			}
		}
	}

	public void setLooping(boolean value) {
		mediaPlayer.setLooping(value);
	}
	
}
