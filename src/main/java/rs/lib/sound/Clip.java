package rs.lib.sound;

/**
 * A short sound that plays on demand, at the volume and stereo balance set on it.
 */
public abstract class Clip {
	public String path;
	/**
	 * Clip balance runs -1..1, with 0 centred; it is not clamped here.
	 */
	public float balance = 0;
	public float volume = 1;
	public int priority = 0;
	public int loop = 0;
	public float rate = 1;

	public boolean loading = false;
	public int loadStatus = -1;
	// Set while loading; the clip plays
	// as soon as loading completes
	public boolean pendingPlay = false;

	/**
	 * Plays with the volume and balance the fields hold when it is called.
	 */
	public abstract void play();
}
