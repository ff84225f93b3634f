// Stand-in for Fast Android Networking's ANRequest (com.amitshekhar.android:android-networking): an HTTP GET
// run through okhttp on the request's executor, answered on the main thread; a download writes the body to a
// file and reports its progress.
package com.androidnetworking.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs each GET through the shared okhttp client and posts the result or an ANError to the main
 * thread; each download gets a fresh thread of its own rather than the library's priority-ordered
 * queue.
 */
public class ANRequest {
    private final String myUrl;
    private final Executor myExecutor;
    private volatile Call myCall;
    private File myFile;
    private volatile DownloadProgressListener myProgressListener;
    private volatile boolean myIsCancelled;

    ANRequest(GetRequestBuilder builder) {
        myUrl = builder.myUrl;
        myExecutor = builder.myExecutor;
    }

    ANRequest(DownloadBuilder builder) {
        myUrl = builder.myUrl;
        myExecutor = null;
        myFile = new File(builder.myDirPath, builder.myFileName);
    }

    public void setDownloadProgressListener(DownloadProgressListener listener) {
        myProgressListener = listener;
    }

    /** Writes the response body to the file named by the builder; the listener is told on the main thread */
    public void startDownload(final DownloadListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                ANError error = null;
                try {
                    myCall = AndroidNetworking.getClient().newCall(new Request.Builder().url(myUrl).build());
                    AndroidNetworking.track(myCall, true);
                    try (Response response = myCall.execute()) {
                        if (!response.isSuccessful()) {
                            error = new ANError(response.code(), null);
                        } else {
                            long total = response.body().contentLength();
                            long done = 0;
                            byte[] buffer = new byte[8192];
                            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(myFile)) {
                                int n;
                                while ((n = in.read(buffer)) != -1) {
                                    out.write(buffer, 0, n);
                                    done += n;
                                    DownloadProgressListener progress = myProgressListener;
                                    // Progress is reported here on the download thread, while the
                                    // library posts its progress callbacks to the main thread.
                                    if (progress != null) progress.onProgress(done, total);
                                }
                            }
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    error = new ANError(0, e);
                } finally {
                    AndroidNetworking.track(myCall, false);
                }
                if (myIsCancelled) return;
                final ANError failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            listener.onError(failure);
                        } else {
                            listener.onDownloadComplete();
                        }
                    }
                });
            }
        }).start();
    }

    /** Cancels the request; no listener is told afterwards */
    public void a(boolean force) {
        myIsCancelled = true;
        Call call = myCall;
        if (call != null) call.cancel();
    }

    /** Lets go of the listeners */
    public void r() {
        myProgressListener = null;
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

    public static class DownloadBuilder {
        private final String myUrl;
        private final String myDirPath;
        private final String myFileName;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            myUrl = url;
            myDirPath = dirPath;
            myFileName = fileName;
        }

        /** Sets the tag */
        public DownloadBuilder a(Object tag) {
            // The tag is dropped in this stub, so it plays no part in cancelling, unlike the
            // library, which can cancel requests by tag.
            return this;
        }

        /**
         * Priority is ignored here; the library uses it to order queued requests, while this stub
         * starts each download at once on its own thread.
         */
        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        /** Builds the request */
        public ANRequest a() {
            return new ANRequest(this);
        }
    }
}
