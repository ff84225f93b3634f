/*
 * Wraps one radar tile request for the tile position, zoom and time period held in TileParams.
 * getUrl turns those into a service URL through WeatherServiceUtils, and run fetches that URL
 * synchronously through NetworkUtils, stores the bytes and tells the listener. RequestManager
 * downloads by its own path and fills the result, success and finished flags from outside.
 */
package yo.lib.radar.tile.request;

import java.util.Locale;

import yo.lib.radar.tile.TileParams;
import yo.lib.radar.tile.utils.NetworkUtils;
import yo.lib.radar.tile.utils.WeatherServiceUtils;

public class Request implements Runnable {

    public interface RequestListener {
        void onRequestFinished(boolean success, Request request);
    }

    /**
     * Set only through setFinished, which RequestManager calls; run never sets it.
     */
    private boolean myFinished;
    private byte[] myResult;
    private RequestListener myListerner;
    private final TileParams myTileParams;
    private boolean myIsSuccess;

    public Request(TileParams tileParams) {
        myTileParams = tileParams;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s", myTileParams);
    }

    public boolean isFinished() {
        return myFinished;
    }

    public void setFinished(boolean finished) {
        myFinished = finished;
    }

    public byte[] getResult() {
        return myResult;
    }

    public void setResult(byte[] result) {
        myResult = result;
    }

    @Override
    public void run() {
        myResult = NetworkUtils.getTileImage(getUrl());
        if (myListerner != null) {
            // Success here means only that a non-null result came back; run leaves myIsSuccess
            // untouched.
            myListerner.onRequestFinished(myResult != null, this);
        }
    }

    public String getUrl() {
        return WeatherServiceUtils.buildUrlString(myTileParams.getX(), myTileParams.getY(), myTileParams.getZoom(),
                myTileParams.getTimePeriod().getFromTime(), myTileParams.getTimePeriod().geTillTime());
    }

    public RequestListener getListener() {
        return myListerner;
    }

    public void setListener(RequestListener listener) {
        myListerner = listener;
    }

    public boolean isSuccess() {
        return myIsSuccess;
    }

    public void setSuccess(boolean success) {
        myIsSuccess = success;
    }

    public TileParams getTileParams() {
        return myTileParams;
    }
}
