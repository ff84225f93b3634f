// Stand-in for Google Maps' Projection (play-services-maps): Web Mercator between the map view's pixels
// and latitude/longitude, for the camera at the time it was taken.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Bearing and tilt are ignored. Longitudes from fromScreenLocation() are not wrapped into -180 to
 * 180, so panning past the antimeridian gives values beyond that range, whereas the real LatLng
 * wraps them.
 */
public final class Projection {
    private static final double MAX_LATITUDE = 85.05112878;
    private final double myWorldSize;
    private final double myCenterX;
    private final double myCenterY;
    private final int myWidth;
    private final int myHeight;

    Projection(CameraPosition camera, float tileSize, int width, int height) {
        myWorldSize = tileSize * Math.pow(2, camera.zoom);
        myCenterX = worldX(camera.target.longitude);
        myCenterY = worldY(camera.target.latitude);
        myWidth = width;
        myHeight = height;
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * myWorldSize;
    }

    private double worldY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * myWorldSize;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(worldX(location.longitude) - myCenterX + myWidth / 2.0),
                (int) Math.round(worldY(location.latitude) - myCenterY + myHeight / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = point.x - myWidth / 2.0 + myCenterX;
        double y = point.y - myHeight / 2.0 + myCenterY;
        double longitude = x / myWorldSize * 360.0 - 180.0;
        double n = Math.PI - 2.0 * Math.PI * y / myWorldSize;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)), longitude);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(myWidth, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, myHeight));
        LatLng nearRight = fromScreenLocation(new Point(myWidth, myHeight));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
