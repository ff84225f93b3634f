// Stand-in for Fast Android Networking's DownloadProgressListener (com.amitshekhar.android:android-networking):
// told of the bytes written so far; totalBytes is -1 when the server gives no length.
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
