// Stand-in for Fast Android Networking's ANRequest (com.amitshekhar.android:android-networking): an HTTP GET
// run through okhttp on the request's executor, answered on the main thread.
package com.androidnetworking.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class ANRequest {
    private final String myUrl;
    private final Executor myExecutor;
    private volatile Call myCall;

    ANRequest(GetRequestBuilder builder) {
        myUrl = builder.myUrl;
        myExecutor = builder.myExecutor;
    }

    public void getAsBitmap(final BitmapRequestListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable job = new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                ANError error = null;
                try {
                    myCall = AndroidNetworking.getClient().newCall(new Request.Builder().url(myUrl).build());
                    AndroidNetworking.track(myCall, true);
                    try (Response response = myCall.execute()) {
                        if (!response.isSuccessful()) {
                            error = new ANError(response.code(), null);
                        } else {
                            byte[] data = response.body().bytes();
                            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            if (bitmap == null) {
                                error = new ANError(response.code(), new IOException("not an image: " + myUrl));
                            }
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    error = new ANError(0, e);
                } finally {
                    AndroidNetworking.track(myCall, false);
                }
                final Bitmap result = bitmap;
                final ANError failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            listener.onError(failure);
                        } else {
                            listener.onResponse(result);
                        }
                    }
                });
            }
        };
        if (myExecutor != null) {
            myExecutor.execute(job);
        } else {
            new Thread(job).start();
        }
    }

    public static class GetRequestBuilder {
        private final String myUrl;
        private Executor myExecutor;

        public GetRequestBuilder(String url) {
            myUrl = url;
        }

        public GetRequestBuilder setExecutor(Executor executor) {
            myExecutor = executor;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
