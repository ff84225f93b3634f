// Stand-in for Fast Android Networking's DownloadListener (com.amitshekhar.android:android-networking): told
// once when a download has been written in full or has failed.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface DownloadListener {
    void onDownloadComplete();

    void onError(ANError anError);
}
