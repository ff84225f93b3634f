/*
 * Runs a MovieClipPlayer as a script. doStart rewinds the track according to its direction and
 * listens to its frame events, and each event counts down repeatCount until the script finishes. A
 * repeatCount of -1 sets the track looping and never finishes it.
 */
package rs.lib.ui3;

import rs.lib.Log2;
import rs.lib.script.Script;

public class TrackScript extends Script{
	
	public MovieClipPlayer.FrameListener listener;
	private MovieClipPlayer track;
	private MovieClipPlayer.FrameListener trackListener = new MovieClipPlayer.FrameListener() {
		@Override
		public void onEvent(MovieClipPlayer player) {
			onFrame(player);
		}
	};
	private int repeatCount = 1;
	
	public TrackScript(MovieClipPlayer track) {
		this.track = track;
	}

	@Override
	protected void doStart() {
		if (track == null) {
			Log2.error("TrackScript.doStart(), myTrack missing");
			return;
		}
		boolean forward = track.isForward();
		if (forward) {
			track.gotoStartFrame();
		}
		else {
			track.gotoEndFrame();
		}
		track.listener = trackListener;
		if (repeatCount == -1) {
			track.setLoop(true);
		}
		track.setPaused(isPlay());
	}
	

	@Override
	protected void doCancel() {
		track.setPaused(false);
		track.listener = null;
	}

	@Override
	protected void doFinish() {
		track.setPaused(false);
		track.listener = null;
	}

	@Override
	protected void doPlay(boolean isPlay) {
		if (myIsRunning) {
			track.setPaused(isPlay);
		}
	}
	
	private void onFrame(MovieClipPlayer player) {
		// The public listener hears every event, even after the script stops running.
		if (listener != null) {
			listener.onEvent(player);
		}
		if (!myIsRunning) return;
		if (repeatCount == -1) {
			track.setPaused(isPlay());
			return;
		}
		// With a count of 2, the second event finishes the script.
		repeatCount--;
		if (repeatCount == 0) finish();
	}

	public void setRepeatCount(int n) {
		// Zero is rejected, and -1 means repeat without end.
		if (n == 0) {
			Log2.error("TrackScript.repeatCount(), unexpected repeatCount, n=" + n);
			return;
		}
		repeatCount = n;
	}

}
