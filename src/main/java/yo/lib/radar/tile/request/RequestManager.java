/*
 * Sends a group of Requests as asynchronous bitmap downloads through AndroidNetworking, with work
 * passed to mySerialExecutor, which wraps a fixed six-thread pool. Each response is re-encoded as
 * PNG bytes and stored on its Request. A failed download stores the error tile image instead. The
 * manager puts itself in as each request's listener, counts the requests in flight, and forwards
 * every completion to the listener taken from the group's first request. cancelAll cancels network
 * work and empties the queues.
 */
package yo.lib.radar.tile.request;

import android.graphics.Bitmap;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class RequestManager implements Request.RequestListener {

    public static final String LOG_TAG = Constants.LOG_TAG + "::RequestManager";

    private final ThreadPoolExecutor myThreadPoolExecutor;
    private final SerialExecutor mySerialExecutor;

    private final ArrayBlockingQueue<String> myRequestGroupQueue;

    private final Map<String, List<Request>> myRequestGroups;
    private final ArrayList<Request> myRunningRequests;

    private Request.RequestListener myListener;
    /**
     * Volatile for reads, but every change happens inside synchronized (this) so increments and
     * decrements from different threads are not lost.
     */
    private volatile int myProcessingRequests = 0;

    private boolean myIsTestingErrors = false;

    /**
     * The counter cycles from 1 up to myErrorInterval. With 2, the first response succeeds at
     * counter 1, and the second fails and resets the counter to 0.
     */
    private int myErrorInterval = 2;
    private int myErrorCounter = 0;
    private byte[] myErrorTileImageData;

    public RequestManager() {
        ArrayBlockingQueue<Runnable> arrayBlockingQueue = new ArrayBlockingQueue<>(8000, true);
        myRequestGroupQueue = new ArrayBlockingQueue<>(100, true);
        myRequestGroups = new HashMap<>();
        myRunningRequests = new ArrayList<>();
        // Core and maximum size are both 6, so at most six tasks run at once and the 30-second
        // keep-alive never applies. Once the 8000-slot fair queue is full, further submissions are
        // rejected by the default policy.
        myThreadPoolExecutor = new ThreadPoolExecutor(
                6, 6, 30, TimeUnit.SECONDS, arrayBlockingQueue);
        mySerialExecutor = new SerialExecutor(myThreadPoolExecutor);
    }

    public void sendRequestGroup(final List<Request> requestGroup) {
        // An empty group is ignored and leaves the current downstream listener unchanged.
        if (requestGroup.size() > 0) {
            Logger.v(LOG_TAG, "sendRequestGroup: period=%s, count=%d", requestGroup.get(0).getTileParams().getTimePeriod(),
                    requestGroup.size());
            // Only one downstream listener is kept. A later group's first listener replaces it, so
            // requests still running from earlier groups then report to the new one.
            myListener = requestGroup.get(0).getListener();
            for (int i = 0; i < requestGroup.size(); i++) {
                // The listener is swapped before loading so that every completion passes through
                // onRequestFinished, which lowers the count before forwarding.
                requestGroup.get(i).setListener(this);
                loadRequest(requestGroup.get(i));
            }
        }
    }

    private void loadRequest(final Request request) {
        // Incremented under the same lock that onRequestFinished and getRequestCount take.
        synchronized (this) {
            myProcessingRequests++;
        }
        final Request _request = request;
        AndroidNetworking.get(request.getUrl())
                .setExecutor(mySerialExecutor)
                .build()
                .getAsBitmap(new BitmapRequestListener() {
                    @Override
                    public void onResponse(Bitmap response) {
                        boolean isSuccess = false;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value 70 is ignored. Re-encoding gives
                        // the result the same byte[] form that Request.run produces.
                        response.compress(Bitmap.CompressFormat.PNG, 70, baos);
                        byte[] imageData = baos.toByteArray();
                        // in error-testing mode every myErrorInterval-th response is treated as failed
                        if (myIsTestingErrors) {
                            myErrorCounter++;
                            if (myErrorCounter == myErrorInterval) {
                                myErrorCounter = 0;
                            } else {
                                isSuccess = true;
                                _request.setResult(imageData);
                            }
                        } else {
                            isSuccess = true;
                            _request.setResult(imageData);
                        }
                        _request.setSuccess(isSuccess);
                        onRequestFinished(isSuccess, _request);
                    }

                    @Override
                    public void onError(ANError anError) {
                        Logger.v(LOG_TAG, "onError: response code=%d, request=%s", anError.getErrorCode(), _request.getTileParams());
                        // The result becomes the image given to setErrorTileImage, or null if none
                        // was set.
                        _request.setResult(myErrorTileImageData);
                        _request.setSuccess(false);
                        onRequestFinished(false, _request);
                    }
                });
    }

    public synchronized void cancelAll() {
        Logger.v(LOG_TAG, "cancelAll: ");
        AndroidNetworking.cancelAll();
        // Drops tasks still waiting in the pool's queue; tasks already running carry on.
        myThreadPoolExecutor.getQueue().clear();
        myRequestGroupQueue.clear();
        myRequestGroups.clear();
        myRunningRequests.clear();
    }

    public synchronized int getRequestCount() {
        return myProcessingRequests;
    }

    @Override
    public void onRequestFinished(boolean success, Request request) {
        Logger.v(LOG_TAG, "onRequestFinished: success=%b, request=%s", success, request);
        // Marked finished before the count drops and before the downstream listener runs, so that
        // listener already sees the flag set.
        request.setFinished(true);
        synchronized (this) {
            myProcessingRequests--;
        }
        if (myListener != null) {
            myListener.onRequestFinished(success, request);
        }
    }

    public void setErrorTileImage(byte[] errorTileImage) {
        myErrorTileImageData = errorTileImage;
    }

}
