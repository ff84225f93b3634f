// Stand-in for Fast Android Networking's Priority (com.amitshekhar.android:android-networking): the order in
// which queued requests run.
package com.androidnetworking.common;

public enum Priority {
    LOW,
    MEDIUM,
    HIGH,
    IMMEDIATE
}
