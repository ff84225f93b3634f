/*
 * Steps a SpriteSheet one frame per timer tick between a start and an end frame, forward or
 * backward, optionally looping, and calls the FrameListener when a bound is reached. Frame numbers
 * here are 1-based, while the clip's gotoAndStop takes 0-based indexes, hence the +1 and -1
 * conversions. The constructor creates the timer with a 33 ms delay and subscribes the tick
 * callback; dispose unsubscribes it, stops the timer and disposes the clip.
 */
package rs.lib.ui3;

import rs.lib.Log2;
import rs.lib.render.SpriteSheet;
import rs.lib.util.Timer;

public class MovieClipPlayer {
	public FrameListener listener;
	private rs.lib.event.EventListener frameCallback = new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event e) {
			boolean listenerNotified = false;
			if (clip.parent == null) {
				Log2.log("MovieClipPlayer.tick(), myMc instanceof not added to parent, name=" + clip.name + ", uin=" + timer.serialNumber);
			}
			// With start 1 and end 3 going forward: on frame 2 the tick moves to 3 and notifies;
			// on frame 3 it overruns, and with loop it notifies again and jumps to 2, while
			// without loop it stops the timer, notifies, and stays on 3 or goes to 1 if bounce is
			// set.
			int frame = clip.getCurrentFrame() + 1;
			boolean overrun;

			if (forward) {
				overrun = (frame == endFrame);
				if (!overrun) {
					frame++;
					listenerNotified = (frame == endFrame);
				} else {
					if (loop) {
						listenerNotified = overrun;
						frame = startFrame + 1;
					} else {
						timer.stop();
						listenerNotified = overrun;
						if (bounce) {
							frame = startFrame;
						}
					}
				}
			} else {
				overrun = (frame == startFrame);
				if (!overrun) {
					frame--;
					listenerNotified = (frame == startFrame);
				} else {
					if (loop) {
						listenerNotified = overrun;
						frame = endFrame - 1;
					} else {
						timer.stop();
						listenerNotified = overrun;
						if (bounce) {
							frame = endFrame;
						}
					}
				}
			}


			// Clamps a frame left beyond an end frame that was lowered during playback.
			if (frame > endFrame) {
				Log2.log("frame > myEndFrame, fixed");
				frame = endFrame;
			}

			clip.gotoAndStop(frame - 1);

			if (listenerNotified) notifyListener();
		}
	};
	private String name;
	private boolean forward = true;
	private SpriteSheet clip;
	private Timer timer;
	private boolean loop = false;
	private boolean bounce = false;
	private int startFrame = -1;
	private int endFrame = -1;

	public MovieClipPlayer(SpriteSheet mc) {
		if (mc == null) throw new RuntimeException("mc is null");
		clip = mc;
		startFrame = 1;
		endFrame = mc.getFrameCount();

		mc.stop();
		timer = new Timer(33);
		timer.tickDispatcher.add(frameCallback);
	}

	/**
	 * Unsubscribes before disposing the clip because the tick callback dereferences it; with clip
	 * nulled, the player cannot be used afterwards.
	 */
	public void dispose() {
		timer.tickDispatcher.remove(frameCallback);
		timer.stop();
		clip.dispose();
		clip = null;
	}

	private void notifyListener() {
		if (listener != null) listener.onEvent(this);
	}

	public void setPaused(boolean paused) {
		timer.setRunning(paused);
	}

	public void gotoStartFrame() {
		clip.gotoAndStop(startFrame - 1);
	}

	public void setForward(boolean value) {
		if (forward == value) return;
		forward = value;
	}

	public void setLoop(boolean value) {
		loop = value;
	}

	public void gotoEndFrame() {
		clip.gotoAndStop(endFrame - 1);
	}

	public String getName() {
		if (name != null) return name;
		return clip.name;
	}

	public void setFps(int frameRate) {
		// Turns frames per second into a truncated millisecond delay: 30 gives 33.
		timer.setDelay((long) (1000.0f / frameRate));
	}

	public boolean isForward() {
		return forward;
	}

	public SpriteSheet getClip() {
		return clip;
	}

	/**
	 * -1 selects the first frame, and the clip jumps there at once.
	 */
	public void setStartFrame(int limit) {
		if (limit == -1) limit = 1;
		startFrame = limit;
		clip.gotoAndStop(limit - 1);
	}

	public void setEndFrame(int limit) {
		// -1 selects the clip's last frame.
		endFrame = (limit == -1) ? clip.getFrameCount() : limit;
	}

	public interface FrameListener {
		void onEvent(MovieClipPlayer player);
	}

	/**
	 * Plays or pauses the clip, as setPaused does with the same argument.
	 */
	public void setPlay(boolean value) {
		setPaused(value);
	}
}
