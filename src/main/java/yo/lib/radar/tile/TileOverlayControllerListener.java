/*
 * Callbacks through which the controller reports playback state, the displayed frame's position
 * and tile-loading progress to its user.
 */
package yo.lib.radar.tile;

public interface TileOverlayControllerListener {

    public void onPlayBackStarted();

    public void onPlayBackStopped();

    /**
     * total is the frame count, and indexToShow is the frame's position in time order.
     */
    void onPlaybackTimeChange(TimePeriod period, int total, int indexToShow);

    void onLoadingStarted();

    void onLoadingFinished();

    void onOnPlaybackPreparingStarted();

    void onOnPlaybackPreparingProgress(int progress);
}
