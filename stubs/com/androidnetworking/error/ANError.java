// Stand-in for Fast Android Networking's ANError (com.amitshekhar.android:android-networking): a failed
// request, with the HTTP status code (0 when no response came).
package com.androidnetworking.error;

public class ANError extends Exception {
    private final int myErrorCode;

    public ANError(int errorCode, Throwable cause) {
        super(cause == null ? "HTTP " + errorCode : cause.toString(), cause);
        myErrorCode = errorCode;
    }

    public int getErrorCode() {
        return myErrorCode;
    }
}
