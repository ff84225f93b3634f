// Stand-in for Google Maps' CameraPosition (play-services-maps): the point the map looks at and its zoom.
package com.google.android.gms.maps.model;

/**
 * Keeps no bearing or tilt, unlike Maps.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {
        private LatLng myTarget = new LatLng(0, 0);
        private float myZoom;

        public Builder target(LatLng target) {
            myTarget = target;
            return this;
        }

        public Builder zoom(float zoom) {
            myZoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(myTarget, myZoom);
        }
    }
}
