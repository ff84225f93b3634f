// Stand-in for Fast Android Networking's AndroidNetworking (com.amitshekhar.android:android-networking):
// starts requests over okhttp and cancels the running ones.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

import java.util.HashSet;
import java.util.Set;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * Needs no initialize(context) call, unlike the library: one OkHttpClient exists from class load,
 * and running calls are tracked for cancelAll.
 */
public class AndroidNetworking {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Set<Call> RUNNING = new HashSet<>();

    private AndroidNetworking() {
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }

    public static void cancelAll() {
        synchronized (RUNNING) {
            for (Call call : RUNNING) {
                call.cancel();
            }
            RUNNING.clear();
        }
    }

    public static OkHttpClient getClient() {
        return CLIENT;
    }

    public static void track(Call call, boolean running) {
        if (call == null) {
            return;
        }
        synchronized (RUNNING) {
            if (running) {
                RUNNING.add(call);
            } else {
                RUNNING.remove(call);
            }
        }
    }
}
