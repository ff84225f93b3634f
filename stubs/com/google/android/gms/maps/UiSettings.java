// Stand-in for Google Maps' UiSettings (play-services-maps): the map's gesture and control switches.
package com.google.android.gms.maps;

/**
 * These switches are only stored, because the map view here never reads them, unlike Google Maps.
 */
public final class UiSettings {
    private boolean myZoomControlsEnabled = true;
    private boolean myRotateGesturesEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        myZoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return myZoomControlsEnabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        myRotateGesturesEnabled = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return myRotateGesturesEnabled;
    }
}
