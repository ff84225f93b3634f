// Stand-in for the rewarded video ad service: no ad is ever loaded or shown, so no reward is
// granted; a request to show a video is answered as cancelled.
package yo.app;

import android.app.Activity;

/**
 * Rewarded video that would unlock a landscape once watched. This stand-in shows no ad: showVideo
 * reports the video as cancelled and never selects the item.
 */
public class RewardedVideoController {
    /**
     * How long the countdown shown after a video start runs, in milliseconds.
     */
    public static long countdownMillis = 5000;

    /**
     * itemListener is stored but never called, so no landscape is ever selected.
     */
    private ItemListener itemListener;
    private VideoListener videoListener;

    public interface ItemListener {
        void onItemSelected(String url);
    }

    public interface VideoListener {
        void onVideoStarted();

        void onVideoCanceled();
    }

    public RewardedVideoController(Activity activity) {
    }

    public RewardedVideoController(Activity activity, StageController appRatingHelper) {
    }

    public void setItemListener(ItemListener listener) {
        itemListener = listener;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void init(boolean preload) {
    }

    /**
     * Every request is answered as cancelled at once, on the calling thread. The landscape id is
     * not used.
     */
    public void showVideo(String landscapeId) {
        if (videoListener != null) videoListener.onVideoCanceled();
    }

    public void pause() {
    }

    public void resume() {
    }

    public void stop() {
    }

    public void dispose() {
        // With both listeners dropped, a later showVideo calls nothing.
        itemListener = null;
        videoListener = null;
    }
}
