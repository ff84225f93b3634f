/*
 * Decides whether a touch on the map lands on the button drawn inside an error-state radar tile,
 * and reports a click when the finger lifts inside that same button. hasInterceptingTile turns the
 * touch point into a LatLng, asks the MapTouchTileProvider for that tile and its state in the
 * current time period, and keeps the tile in myLastTileParams when the point falls inside its
 * button rectangle. onTouch then checks the ACTION_UP point against the kept tile's button,
 * notifies the MapTileClickListener and forgets the tile. Nothing is intercepted until
 * setCurrentTimePeriod has supplied a period.
 */
package yo.lib.radar.tile;

import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import yo.lib.radar.tile.cache.TileCacheItem;
import yo.lib.radar.tile.utils.BaseTileParams;
import yo.lib.radar.tile.utils.TileUtils;
import yo.lib.radar.tile.view.MapTouchInterceptionListener;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class MapTouchInterceptionListenerImpl implements MapTouchInterceptionListener {
    private static final String LOG_TAG = Constants.LOG_TAG + "::MapTouchInterceptionListenerImpl";
    private final GoogleMap myMap;
    private final MapTouchTileProvider myTileProvider;
    /**
     * Null until setCurrentTimePeriod is called, and while it is null hasInterceptingTile never
     * intercepts.
     */
    private TimePeriod myCurrentTimePeriod;
    /**
     * Tile whose button took the intercepted touch; hasInterceptingTile sets it and every
     * ACTION_UP in onTouch clears it.
     */
    private FullTileParams myLastTileParams;
    private MapTileClickListener myMapTileClickListener;

    public MapTouchInterceptionListenerImpl(GoogleMap map, MapTouchTileProvider tileProvider) {
        myMap = map;
        myTileProvider = tileProvider;
    }

    public void setMapTileClickListener(MapTileClickListener listener) {
        myMapTileClickListener = listener;
    }

    @Override
    public boolean hasInterceptingTile(MotionEvent ev) {
        boolean intercepted = false;
        if (myCurrentTimePeriod != null) {
            Projection projection = myMap.getProjection();
            LatLng tilePos = projection.fromScreenLocation(new Point(Math.round(ev.getX()), Math.round(ev.getY())));
            FullTileParams tileParams = myTileProvider.getTileParams(tilePos, myCurrentTimePeriod, projection.getVisibleRegion());
            if (tileParams != null) {
                // Only STATE_ERROR tiles can intercept; loading, loaded and unknown states fall to
                // default and leave the touch to the map.
                switch (tileParams.getState()) {
                    // error state: the tile shows a button
                    case TileCacheItem.STATE_ERROR:
                        Logger.v(LOG_TAG, "hasInterceptingTile: tile=%s", tileParams.toString());
                        RectF buttonRect = getTileButtonRect(tileParams.getBaseTileParams(), projection);
                        // The button rect is built from projection screen points, and it is
                        // compared with view-local coordinates, not raw ones.
                        if (buttonRect.contains(ev.getX(), ev.getY())) {
                            myLastTileParams = tileParams;
                            Logger.v(LOG_TAG, "hasInterceptingTile: button touch!");
                            intercepted = true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return intercepted;
    }

    @Override
    public boolean onTouch(MotionEvent ev) {
        boolean result = false;
        // Only the up action is handled, and the click fires only if the lift point is still
        // inside the kept tile's button, with the rect rebuilt from the projection as it is now.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            Logger.v(LOG_TAG, "onTouch: ev=%s", ev);
            if (myLastTileParams != null) {
                Projection projection = myMap.getProjection();
                RectF buttonRect = getTileButtonRect(myLastTileParams.getBaseTileParams(), projection);
                if (buttonRect.contains(ev.getX(), ev.getY())) {
                    if (myMapTileClickListener != null) {
                        myMapTileClickListener.onMapTileClick(myLastTileParams);
                    }
                }
            }
            // Cleared on every up, whether or not the click fired, so the next gesture needs its
            // own interception.
            myLastTileParams = null;
        }
        // Always false, since result is never changed.
        return result;
    }

    /**
     * Projects the tile's north-west and south-east corners to screen pixels and insets each side
     * by TILE_BUTTON_OFFSET; a tile spanning screen x 100 to 356 with an offset of 20 gives a rect
     * from 120 to 336.
     */
    private RectF getTileButtonRect(BaseTileParams tile, Projection projection) {
        TileUtils.BoundingBox boundingBox = TileUtils.tile2boundingBox(tile.getX(), tile.getY(), tile.getZoom());
        Point leftTopPixel = projection.toScreenLocation(new LatLng(boundingBox.north, boundingBox.west));
        Point rightBottomPixel = projection.toScreenLocation(new LatLng(boundingBox.south, boundingBox.east));
        return new RectF(
                leftTopPixel.x + Constants.TILE_BUTTON_OFFSET,
                leftTopPixel.y + Constants.TILE_BUTTON_OFFSET,
                rightBottomPixel.x - Constants.TILE_BUTTON_OFFSET,
                rightBottomPixel.y - Constants.TILE_BUTTON_OFFSET
        );
    }

    public void setCurrentTimePeriod(TimePeriod period) {
        myCurrentTimePeriod = period;
    }

    public interface MapTouchTileProvider {
        FullTileParams getTileParams(LatLng position, TimePeriod period, VisibleRegion visibleRegion);
    }

    public interface MapTileClickListener {
        void onMapTileClick(FullTileParams tParams);
    }
}
