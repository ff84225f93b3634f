package rs.lib.sound;

/**
 * A pool of short clips, loaded once by path.
 */
public abstract class SoundPool {
	/**
	 * Clips from a pool extend this nested type, which adds nothing to rs.lib.sound.Clip.
	 */
	public static abstract class Clip extends rs.lib.sound.Clip {
	}

	public abstract Clip loadClip(String path);
}
