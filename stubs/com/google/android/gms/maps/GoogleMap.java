// Stand-in for Google Maps' GoogleMap (play-services-maps): no map imagery, only the camera, a Web Mercator
// projection of the map view and its tile overlays, whose providers it asks for the tiles in view.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the real map, tile providers are called on the main thread, both in the refresh posted
 * after each camera or overlay change and again from draw(). Decoded tiles are drawn only at the
 * camera's whole zoom. getMaxZoomLevel() is fixed at 21, and moveCamera() clamps zoom to 2 through
 * 21 whatever the place or map type. clear() removes nothing but tile overlays.
 */
public class GoogleMap implements TileOverlay.Host {
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final View myView;
    private final UiSettings myUiSettings = new UiSettings();
    private final List<TileOverlay> myOverlays = new ArrayList<>();
    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private CameraPosition myCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnCameraChangeListener myCameraChangeListener;
    private boolean myRefreshPosted;

    private final Runnable myRefresh = new Runnable() {
        @Override
        public void run() {
            myRefreshPosted = false;
            for (TileOverlay overlay : getOverlays()) {
                if (overlay.isVisible()) {
                    forEachVisibleTile(overlay, null);
                }
            }
            myView.invalidate();
        }
    };

    GoogleMap(View view) {
        myView = view;
    }

    public UiSettings getUiSettings() {
        return myUiSettings;
    }

    public CameraPosition getCameraPosition() {
        return myCamera;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public void moveCamera(CameraUpdate update) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.position.zoom));
        myCamera = new CameraPosition(update.position.target, zoom);
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                if (myCameraChangeListener != null) {
                    myCameraChangeListener.onCameraChange(myCamera);
                }
            }
        });
        scheduleRefresh();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        myCameraChangeListener = listener;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this, options);
        synchronized (myOverlays) {
            myOverlays.add(overlay);
        }
        scheduleRefresh();
        return overlay;
    }

    public void clear() {
        synchronized (myOverlays) {
            myOverlays.clear();
        }
        myView.invalidate();
    }

    public Projection getProjection() {
        int width = myView.getWidth() > 0 ? myView.getWidth() : myView.getResources().getDisplayMetrics().widthPixels;
        int height = myView.getHeight() > 0 ? myView.getHeight() : myView.getResources().getDisplayMetrics().heightPixels;
        return new Projection(myCamera, getTileSize(), width, height);
    }

    @Override
    public void onOverlayChanged(TileOverlay overlay) {
        scheduleRefresh();
    }

    @Override
    public void onOverlayRemoved(TileOverlay overlay) {
        synchronized (myOverlays) {
            myOverlays.remove(overlay);
        }
        myView.invalidate();
    }

    void draw(Canvas canvas) {
        for (TileOverlay overlay : getOverlays()) {
            if (overlay.isVisible()) {
                forEachVisibleTile(overlay, canvas);
            }
        }
    }

    /**
     * Web Mercator pixels per tile side, 256 dp as on the real map.
     */
    private float getTileSize() {
        return 256 * myView.getResources().getDisplayMetrics().density;
    }

    private List<TileOverlay> getOverlays() {
        synchronized (myOverlays) {
            return new ArrayList<>(myOverlays);
        }
    }

    private void scheduleRefresh() {
        if (!myRefreshPosted) {
            myRefreshPosted = true;
            myHandler.post(myRefresh);
        }
    }

    /**
     * Asks the overlay for each tile in view at the camera's whole zoom, and draws it when a canvas is given.
     */
    private void forEachVisibleTile(TileOverlay overlay, Canvas canvas) {
        int zoom = (int) myCamera.zoom;
        int count = 1 << zoom;
        Projection projection = getProjection();
        int width = myView.getWidth() > 0 ? myView.getWidth() : myView.getResources().getDisplayMetrics().widthPixels;
        int height = myView.getHeight() > 0 ? myView.getHeight() : myView.getResources().getDisplayMetrics().heightPixels;
        LatLng topLeft = projection.fromScreenLocation(new Point(0, 0));
        LatLng bottomRight = projection.fromScreenLocation(new Point(width, height));
        int minX = tileX(topLeft.longitude, count);
        int maxX = tileX(bottomRight.longitude, count);
        int minY = tileY(topLeft.latitude, count);
        int maxY = tileY(bottomRight.latitude, count);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                Tile tile = overlay.getTile(x, y, zoom);
                if (canvas != null && tile != null && tile.data != null && tile.data.length > 0) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
                    if (bitmap != null) {
                        Point from = projection.toScreenLocation(new LatLng(tileLatitude(y, count), x * 360.0 / count - 180.0));
                        Point to = projection.toScreenLocation(new LatLng(tileLatitude(y + 1, count), (x + 1) * 360.0 / count - 180.0));
                        canvas.drawBitmap(bitmap, null, new Rect(from.x, from.y, to.x, to.y), null);
                    }
                }
            }
        }
    }

    private static int tileX(double longitude, int count) {
        return Math.max(0, Math.min(count - 1, (int) Math.floor((longitude + 180.0) / 360.0 * count)));
    }

    private static int tileY(double latitude, int count) {
        double lat = Math.toRadians(latitude);
        double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * count;
        return Math.max(0, Math.min(count - 1, (int) Math.floor(y)));
    }

    private static double tileLatitude(int y, int count) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2.0 * Math.PI * y / count)));
    }
}
