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

    /** The response that came, or null when none came */
    public Response a() {
        return myErrorCode == 0 ? null : new Response(myErrorCode);
    }

    /** The answer of the server to a failed request */
    public static class Response {
        private final int myCode;

        Response(int code) {
            myCode = code;
        }

        /** The HTTP status code */
        public int b() {
            return myCode;
        }
    }
}
