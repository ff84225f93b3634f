// Stand-in for Google Maps' SupportMapFragment (play-services-maps): a fragment whose view shows the tile
// overlays of its GoogleMap and pans it by dragging.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Only dragging moves this map. Pinch and double-tap zoom, zoom buttons and rotation do nothing,
 * whatever UiSettings says. getMapAsync() also skips the real fragment's main-thread check, and it
 * reposts itself until onCreateView() has run.
 */
public class SupportMapFragment extends Fragment {
    private MapSurface myView;
    private GoogleMap myMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myView = new MapSurface(inflater.getContext());
        myMap = new GoogleMap(myView);
        return myView;
    }

    /**
     * Hands the map to the callback on the main thread once the fragment's view exists.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (myMap != null) {
                    callback.onMapReady(myMap);
                } else {
                    getMapAsync(callback);
                }
            }
        });
    }

    private final class MapSurface extends View {
        private float myLastX;
        private float myLastY;

        MapSurface(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            myMap.draw(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                Projection projection = myMap.getProjection();
                CameraPosition camera = myMap.getCameraPosition();
                android.graphics.Point center = projection.toScreenLocation(camera.target);
                center.offset(Math.round(myLastX - event.getX()), Math.round(myLastY - event.getY()));
                LatLng target = projection.fromScreenLocation(center);
                myMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(target, camera.zoom)));
            }
            myLastX = event.getX();
            myLastY = event.getY();
            return true;
        }
    }
}
