package rs.lib.ui3;

/**
 * Plays a movie clip track as a script: a TrackScript with the repeat call that the horse
 * scripts use.
 */
public class MovieClipScript extends TrackScript {

	public MovieClipScript(MovieClipPlayer player) {
		super(player);
	}

	/**
	 * The limit is passed on unchanged as the repeat count.
	 */
	public void setRepeatLimit(int n) {
		setRepeatCount(n);
	}
}
