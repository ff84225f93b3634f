package rs.lib.sound;

/**
 * A sound that plays in a loop while it is requested and enabled.
 */
public class SoundLoop extends MusicPlayer {
	public SoundLoop(SoundContext context, String path) {
		super(context, path);
		// Looping is set once here, before any play request can arrive.
		setLooping(true);
	}

	public void setPlay(boolean value) {
		setPlayRequested(value);
	}

	public void dispose() {
		release();
	}
}
