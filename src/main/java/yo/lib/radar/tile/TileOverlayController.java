/*
 * Drives a Google Maps radar display by building one hidden tile overlay per animation frame time,
 * showing the current frame and hiding the one it replaces, and stepping through frames once a
 * second during playback. Frame times are held sorted in myTimePeriods, while overlays and their
 * RadarTileProviders are keyed by each period's time string, so these three collections must
 * change together. TileManager does the loading and reports back through the TileManagerListener
 * callbacks, which post their work to myHandler. Camera moves within one rounded zoom level
 * re-request the visible region, while a zoom-level change rebuilds every overlay. Callers
 * construct the controller, call showOverlays, then use play/stop or showOverlayForPeriod, and
 * call destroy at the end.
 */
package yo.lib.radar.tile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import yo.lib.R;
import yo.lib.radar.tile.cache.TileCache;
import yo.lib.radar.tile.utils.TileUtils;
import yo.lib.radar.tile.utils.WeatherServiceUtils;
import yo.lib.radar.tile.view.MapTouchInterceptionListener;
import yo.lib.radar.utils.ChessBoardDrawable;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class TileOverlayController implements GoogleMap.OnCameraChangeListener, MapTouchInterceptionListenerImpl.MapTileClickListener, TileManager.TileManagerListener {
    /**
     * Number of frames; showOverlays divides the span into ANIMATION_FRAME_COUNT - 1 intervals, so
     * both ends of the span get a frame.
     */
    public final static int ANIMATION_FRAME_COUNT = 7;
    /**
     * Span covered by the frames for the UNITED_STATES category; CANADA_ANIMATION_TIME_PERIOD is
     * used for every other category.
     */
    public final static long USA_ANIMATION_TIME_PERIOD = TimeUnit.HOURS.toMillis(1);
    private final static long CANADA_ANIMATION_TIME_PERIOD = TimeUnit.HOURS.toMillis(7);
    private final static String LOG_TAG = Constants.LOG_TAG + "::TileOverlayController";
    /**
     * One overlay per frame, keyed by TimePeriod.getTimeString(); emptied by removeOverlays and
     * rebuilt by showOverlays.
     */
    private Map<String, TileOverlayWrapper> myOverlays;
    private Map<String, RadarTileProvider> myRadarTileProviders;

    private GoogleMap myMap;
    private TileManager myTileManager;
    private WeakReference<Activity> myActivity;
    private Handler myHandler;
    private TileOverlayControllerListener myListener;
    /**
     * Frame periods sorted by ascending time; indexes into this list are what onPlaybackTimeChange
     * reports.
     */
    private List<TimePeriod> myTimePeriods;
    /**
     * True from play until stop; while set, reloadOverlayTiles requests every frame instead of
     * only the current one.
     */
    private boolean myPlayback;
    /**
     * True while the one-second switch timer is running; set in startPlayBack and cleared by stop.
     */
    private boolean myPlaying;
    /**
     * Zoom of the current overlays, already rounded by TileUtils; used for every tile request and
     * for cache configuration.
     */
    private int myZoom;
    private TimePeriod myCurrentPeriod;
    private final MapTouchInterceptionListenerImpl myMapTouchInterceptionListener;
    /**
     * Newest frame's time for showOverlays, and the period clearTileCache returns to.
     */
    private final TimePeriod myInitialPeriod;
    private final SwitchCurrentAnimationTimePeriodRunnable mySwitchAnimationPeriodRunnable;
    private final WeatherServiceUtils.LocationCategory myLocationCategory;


    /**
     * Order matters here: the activity must be set before the placeholder images are drawn, the
     * map before the zoom is read, and the touch listener must exist before setCurrentPeriod
     * forwards the period to it. The cache's initial time is set before getInitialTimePeriod reads
     * it.
     */
    public TileOverlayController(Activity activity, GoogleMap map, TileOverlayControllerListener listener, WeatherServiceUtils.LocationCategory locationCategory) {
        Constants.updateTileSize(activity.getApplicationContext());
        setListener(listener);
        setActivity(activity);
        setMap(map);
        myTimePeriods = new ArrayList<>();
        myOverlays = new ConcurrentHashMap<>();
        myRadarTileProviders = new ConcurrentHashMap<>();
        myZoom = TileUtils.roundedZoom(myMap.getCameraPosition().zoom);
        myTileManager = new TileManager();
        myTileManager.setLoadingTileImage(getLoadingTileImageData());
        myTileManager.setErrorTileImage(getErrorTileImageData());
        myTileManager.setListener(this);
        myTileManager.configureTileCache(myZoom);
        myHandler = new Handler();
        UiSettings uiSettings = myMap.getUiSettings();
        uiSettings.setRotateGesturesEnabled(false);
        myMapTouchInterceptionListener = new MapTouchInterceptionListenerImpl(myMap, myTileManager);
        myMapTouchInterceptionListener.setMapTileClickListener(this);
        TileCache.geti().setInitialTime(System.currentTimeMillis());
        TimePeriod initialTimePeriod = getInitialTimePeriod(locationCategory);
        setCurrentPeriod(initialTimePeriod);
        myInitialPeriod = initialTimePeriod;
        mySwitchAnimationPeriodRunnable = new SwitchCurrentAnimationTimePeriodRunnable();
        myLocationCategory = locationCategory;
        WeatherServiceUtils.setCategory(myLocationCategory);
    }

    /**
     * US starts at the cache's initial time; any other category starts 7 hours later, equal to the
     * non-US animation span, so its frames run from the initial time forward (see showOverlays).
     */
    private TimePeriod getInitialTimePeriod(WeatherServiceUtils.LocationCategory locationCategory) {
        switch (locationCategory) {
            case UNITED_STATES:
                return new TimePeriod(TileCache.geti().getInitialTime());
            default:
                return new TimePeriod(TileCache.geti().getInitialTime() + TimeUnit.HOURS.toMillis(7));
        }
    }

    /**
     * Mirrors the period into the touch listener; change myCurrentPeriod only through here so the
     * two never disagree.
     */
    private void setCurrentPeriod(TimePeriod period) {
        myCurrentPeriod = period;
        myMapTouchInterceptionListener.setCurrentTimePeriod(period);
    }

    public MapTouchInterceptionListener getMapTouchInterceptionListener() {
        return myMapTouchInterceptionListener;
    }

    private byte[] getErrorTileImageData() {
        return getDrawableAsBitmap(true);
    }

    private byte[] getLoadingTileImageData() {
        return getDrawableAsBitmap(false);
    }

    /**
     * Renders a TILE_SIZE square checkerboard, optionally with the tinted reload icon inset by
     * TILE_BUTTON_OFFSET on every side, and returns it PNG-encoded; PNG is lossless, so the
     * quality value 70 has no effect. If the activity has been collected, the result is an empty
     * array.
     */
    private byte[] getDrawableAsBitmap(boolean drawReloadButton) {
        byte[] result;
        Activity activity = myActivity.get();
        if (activity != null) {
            ChessBoardDrawable loadingTileImage = new ChessBoardDrawable(32);
            Bitmap loadingTileImageBitMap = Bitmap.createBitmap(Constants.TILE_SIZE, Constants.TILE_SIZE, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(loadingTileImageBitMap);
            loadingTileImage.setBounds(0, 0, c.getWidth(), c.getHeight());
            loadingTileImage.draw(c);
            if (drawReloadButton) {
                final Drawable reloadDrawable = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_autorenew_v, activity.getTheme());
                // 0x70ffffff is white with alpha 0x70, so the icon is drawn translucent over the
                // checkerboard.
                DrawableCompat.setTint(reloadDrawable, 0x70ffffff);
                if (reloadDrawable != null) {
                    reloadDrawable.setBounds(Constants.TILE_BUTTON_OFFSET, Constants.TILE_BUTTON_OFFSET, c.getWidth() - Constants.TILE_BUTTON_OFFSET, c.getHeight() - Constants.TILE_BUTTON_OFFSET);
                    reloadDrawable.draw(c);
                }
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            loadingTileImageBitMap.compress(Bitmap.CompressFormat.PNG, 70, stream);
            result = stream.toByteArray();
        } else {
            result = new byte[0];
        }
        return result;
    }

    public void setListener(TileOverlayControllerListener listener) {
        myListener = listener;
    }

    public void setMap(GoogleMap map) {
        myMap = map;
    }

    public void setActivity(Activity activity) {
        myActivity = new WeakReference<>(activity);
    }


    /**
     * Registers one frame: adds it to myTimePeriods and re-sorts, has TileManager create a cache
     * for it at the current zoom, and adds a map overlay backed by a new RadarTileProvider,
     * storing overlay and provider under the period's time string. A second period with the same
     * time string replaces the earlier map entries, while the list keeps both.
     */
    private void addOverlay(TimePeriod period, boolean visible) {
        Logger.v(LOG_TAG, "addOverlay: time=%s, visible=%b, myZoom=%d", period.getFormatedTimeString(), visible, myZoom);
        TileOverlayOptions options = new TileOverlayOptions();
        RadarTileProvider tileProvider = new RadarTileProvider(period, myTileManager);
        myTimePeriods.add(period);
        Collections.sort(myTimePeriods, new Comparator<TimePeriod>() {
            @Override
            public int compare(TimePeriod period1, TimePeriod period2) {
                long lhs = period1.getTime();
                long rhs = period2.getTime();
                // Uses the sign of the long difference rather than casting it to int, which could
                // overflow for large millisecond gaps.
                long result = lhs - rhs;
                if (result < 0) {
                    return -1;
                }
                if (result > 0) {
                    return 1;
                }
                return 0;
            }
        });
        myTileManager.createCache(new TimePeriodRequestParams(period, myZoom));
        options.tileProvider(tileProvider);
        options.visible(visible);
        myRadarTileProviders.put(period.getTimeString(), tileProvider);
        TileOverlay tileOverlay = myMap.addTileOverlay(options);
        myOverlays.put(period.getTimeString(), new TileOverlayWrapper(tileOverlay));
    }

    /**
     * Does nothing if the period is already current; otherwise pending tile requests are
     * cancelled, the old frame is hidden and the new one shown, and the visible region is
     * requested again.
     */
    public void showOverlayForPeriod(TimePeriod period) {
        Logger.v(LOG_TAG, "showOverlayForPeriod: period=%s, currentPeriod=%s", period, myCurrentPeriod);
        if (!period.equals(myCurrentPeriod)) {
            myTileManager.cancelTileRequests();
            hideOverlay(myCurrentPeriod);
            setCurrentPeriod(period);
            showOverlay(period);
            reloadAllTiles();
        }
    }

    /**
     * Creates all seven frames hidden, spaced evenly and ending at the initial period. US example:
     * 3,600,000 ms / 6 = 600,000 ms, giving frames at initial minus 60, 50, 40, 30, 20 and 10
     * minutes, plus the initial time itself. Other categories: 7 h / 6 = 70 min, and because their
     * initial period is 7 h after the cache's initial time, the frames run from that time to 7 h
     * after it. The camera listener is registered only after the overlays exist.
     */
    public void showOverlays() {
        Logger.v(LOG_TAG, "showOverlays");
        long animationTimePeriod = getAnimationTimePeriod();
        long frameTimeInterval = animationTimePeriod / (ANIMATION_FRAME_COUNT - 1);
        long initialTime = myInitialPeriod.getTime() - animationTimePeriod;
        for (long i = 0; i < ANIMATION_FRAME_COUNT; i++) {
            TimePeriod timePeriod = new TimePeriod(initialTime + frameTimeInterval * i);
            addOverlay(timePeriod, false);
        }
        reloadAllTiles();
        showOverlay(myCurrentPeriod);
        myMap.setOnCameraChangeListener(this);
    }

    private long getAnimationTimePeriod() {
        long animationTimePeriod;
        switch (myLocationCategory) {
            case UNITED_STATES:
                animationTimePeriod = USA_ANIMATION_TIME_PERIOD;
                break;
            default:
                animationTimePeriod = CANADA_ANIMATION_TIME_PERIOD;
                break;
        }
        return animationTimePeriod;
    }

    @Override
    public void onMapTileClick(FullTileParams tileParams) {
        reloadTile(tileParams);
    }

    /**
     * Announces loading on the handler's thread and asks TileManager to load the single tile. Only
     * if a load actually started does it clear that frame's overlay tile cache, so the map
     * requests the tile again.
     */
    private void reloadTile(FullTileParams tileParams) {
        Logger.v(LOG_TAG, "reloadTile: tileParams=%s", tileParams);
        if (myListener != null) {
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    myListener.onLoadingStarted();
                }
            });
        }
        boolean loadStared = myTileManager.load(tileParams);
        Logger.v(LOG_TAG, "reloadTile: loadStared=%b", loadStared);
        if (loadStared) {
            resetTileOverlay(tileParams.getTimePeriod());
        }

    }

    /**
     * Makes the frame visible. If its tiles finished loading while it was hidden,
     * onLoadedTimePeriod will have set needsReset, and the overlay's tile cache is cleared so the
     * map fetches fresh tiles. A period with no overlay is only logged.
     */
    private void showOverlay(TimePeriod period) {
        Logger.v(LOG_TAG, "showOverlay: period=%s", period);
        TileOverlayWrapper tileOverlay = myOverlays.get(period.getTimeString());
        if (tileOverlay == null) {
            Logger.v(LOG_TAG, "showOverlay: overlay NOT found!!!");
            return;
        }
        if (!tileOverlay.isVisible()) {
            tileOverlay.setVisible(true);
        }
        boolean loaded = myTileManager.isLoaded(period);
        boolean needsReset = tileOverlay.isNeedsReset();
        Logger.v(LOG_TAG, "showOverlay: loaded=%b, needsReset=%b", loaded, needsReset);
        if (loaded && needsReset) {
            resetTileOverlay(period);
        }
    }

    private void hideOverlay(TimePeriod period) {
        Logger.v(LOG_TAG, "hideOverlay: period=%s", period);
        TileOverlayWrapper tileOverlay = myOverlays.get(period.getTimeString());
        if (tileOverlay == null) {
            Logger.v(LOG_TAG, "hideOverlay: overlay NOT found!!!");
            return;
        }
        tileOverlay.setVisible(false);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        int newZoom = TileUtils.roundedZoom(cameraPosition.zoom);
        boolean zoomChanged = newZoom != myZoom;
        Logger.v(LOG_TAG, "onCameraChange: currentZoom=%d, newZoom=%d (original=%f), zoomChanged=%b",
                myZoom, newZoom, cameraPosition.zoom, zoomChanged);
        if (zoomChanged) {
            myZoom = newZoom;
            stop();
            if (myListener != null) {
                myListener.onPlayBackStopped();
                myListener.onPlaybackTimeChange(myCurrentPeriod, myTimePeriods.size(), myTimePeriods.indexOf(myCurrentPeriod));
            }
            myTileManager.configureTileCache(myZoom);
            myTileManager.cancelTileRequests();
            removeOverlays();
            showOverlays();
            showOverlay(myCurrentPeriod);
        } else {
            reloadAllTiles();
        }
    }

    private void removeOverlays() {
        Logger.v(LOG_TAG, "removeOverlays");
        // Removes each overlay from the map as it is dropped from myOverlays; the iterator's
        // remove is allowed on a ConcurrentHashMap view.
        for (Iterator<Map.Entry<String, TileOverlayWrapper>> iterator = myOverlays.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, TileOverlayWrapper> next = iterator.next();
            next.getValue().removeItselfFromMap();
            iterator.remove();
        }
        // Providers are detached from their tile adapter before the map of providers is emptied.
        for (Map.Entry<String, RadarTileProvider> tileProvider : myRadarTileProviders.entrySet()) {
            tileProvider.getValue().setTileAdapter(null);
        }
        myTimePeriods.clear();
        myRadarTileProviders.clear();
    }


    private void reloadAllTiles() {
        Logger.v(LOG_TAG, "reloadAllTiles");
        // Passes a copy, so the loop in reloadOverlayTiles walks a snapshot rather than
        // myTimePeriods itself.
        reloadOverlayTiles(new ArrayList<>(myTimePeriods));
    }

    /**
     * The current frame is always requested first for the visible region. Other frames are
     * requested only during playback, and the current one is skipped there so it is not requested
     * twice.
     */
    private void reloadOverlayTiles(List<TimePeriod> periodOverlays) {
        Logger.v(LOG_TAG, "reloadOverlayTiles: myPlayback=%b, period count=%d", myPlayback, periodOverlays.size());
        if (myListener != null) {
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    myListener.onLoadingStarted();
                }
            });
        }

        TimePeriod currentPeriod = myCurrentPeriod;
        myTileManager.load(new TimePeriodRequestParams(currentPeriod, myZoom), getVisibleRegion());
        if (myPlayback) {
            for (int i = 0; i < periodOverlays.size(); i++) {
                TimePeriod timePeriod = periodOverlays.get(i);
                if (!currentPeriod.equals(timePeriod)) {
                    myTileManager.load(new TimePeriodRequestParams(timePeriod, myZoom), getVisibleRegion());
                }

            }
        }
    }

    /**
     * Hides the shown frame, returns to the initial period, clears every overlay's tile cache,
     * then forgets the overlays and periods. The overlay objects themselves are not removed from
     * the map here.
     */
    private void clearTileCache() {
        Logger.v(LOG_TAG, "clearTileCache");
        hideOverlay(myCurrentPeriod);
        setCurrentPeriod(myInitialPeriod);
        for (TimePeriod period : myTimePeriods) {
            resetTileOverlay(period);
        }
        myOverlays.clear();
        myTimePeriods.clear();
    }

    /**
     * One frame per second; the runnable re-posts itself after each switch.
     */
    private void scheduleTimePeriodSwitch() {
        myHandler.postDelayed(mySwitchAnimationPeriodRunnable, 1000);
    }

    /**
     * Walks forward from the frame after the current one, wrapping to 0, to the first frame
     * TileManager reports as loaded. Example with 7 frames and current index 6: the walk starts at
     * 0; if 0 and 1 are unloaded and 2 is loaded, it returns 2. If the walk comes back round to
     * the current index, that index is returned, so playback holds on the current frame.
     */
    private int getNextPeriodIndex() {
        int currentIndex = myTimePeriods.indexOf(myCurrentPeriod);
        int indexToShow;
        indexToShow = currentIndex + 1;
        if (indexToShow > myTimePeriods.size() - 1) {
            indexToShow = 0;
        }
        while (!myTileManager.isLoaded(myTimePeriods.get(indexToShow))) {
            if (indexToShow == currentIndex) {
                indexToShow = currentIndex;
                break;
            }
            if (indexToShow >= myTimePeriods.size() - 1) {
                indexToShow = 0;
            } else {
                indexToShow = indexToShow + 1;
            }
        }
        return indexToShow;
    }

    /**
     * Stops the timer first so no pending switch runs later against emptied lists. It then cancels
     * requests, resets and drops the overlays, unregisters the camera listener and clears
     * everything from the map.
     */
    public void destroy() {
        stop();
        myTileManager.cancelTileRequests();
        clearTileCache();
        removeOverlays();
        myRadarTileProviders.clear();
        myMap.setOnCameraChangeListener(null);
        myMap.clear();
    }

    private VisibleRegion getVisibleRegion() {
        Projection projection = myMap.getProjection();
        return projection.getVisibleRegion();
    }

    /**
     * Ignored while playback is already on. myPlayback is set before reloading so that
     * reloadOverlayTiles requests every frame, then the switch timer starts from the current
     * frame.
     */
    public void play() {
        Logger.v(LOG_TAG, "play");
        if (myPlayback) {
            return;
        }
        myPlayback = true;
        if (myListener != null) {
            myListener.onOnPlaybackPreparingStarted();
        }
        reloadAllTiles();
        startPlayBack(myCurrentPeriod);
    }

    /**
     * Can be called when nothing is playing; it then only resets the flags.
     */
    public void stop() {
        Logger.v(LOG_TAG, "stop");
        myPlayback = myPlaying = false;
        myHandler.removeCallbacks(mySwitchAnimationPeriodRunnable);
    }

    /**
     * Progress is forwarded only during playback, as playback-preparation progress, on the
     * handler's thread.
     */
    @Override
    public void onLoadingProgress(final int percent) {
        if (myPlayback && myListener != null) {
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    myListener.onOnPlaybackPreparingProgress(percent);
                }
            });
        }
    }

    @Override
    public void onLoadingFinished() {
        Logger.v(LOG_TAG, "onLoadingFinished: myPlayback=%b, myPlaying=%b", myPlayback, myPlaying);
        if (myListener != null) {
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    myListener.onLoadingFinished();
                }
            });
        }
    }

    @Override
    public void onLoadedTimePeriod(TimePeriodRequestParams params) {
        final TimePeriod period = params.getTimePeriod();
        Logger.v(LOG_TAG, "onLoadedForTimePeriod: params=%s", params);
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.v(LOG_TAG, "onLoadedForTimePeriod: myPlayback=%b, myPlaying=%b", myPlayback, myPlaying);
                if (!myPlayback) {
                    if (myCurrentPeriod == null) {
                        Logger.v(LOG_TAG, "onLoadedForTimePeriod: current period NOT set!!!");
                    } else if (!myCurrentPeriod.equals(period)) {
                        Logger.v(LOG_TAG, "onLoadedForTimePeriod: NOT current period.");
                        TileOverlayWrapper tileOverlay = myOverlays.get(period.getTimeString());
                        if (tileOverlay != null) {
                            tileOverlay.setNeedsReset(true);
                        }
                        return;
                    } else {
                        showOverlay(period);
                        resetTileOverlay(period);
                    }
                } else {
                    resetTileOverlay(period);
                    if (!myPlaying) {
                        TileOverlayController.this.startPlayBack(period);
                    }
                }
            }
        });
    }

    /**
     * Clears the map overlay's cached tiles so the map asks the provider again, then clears
     * needsReset. Unknown periods are logged and ignored.
     */
    private void resetTileOverlay(TimePeriod period) {
        Logger.v(LOG_TAG, "resetTileOverlay: period=%s", period);
        TileOverlayWrapper tileOverlay = myOverlays.get(period.getTimeString());
        if (tileOverlay == null) {
            Logger.v(LOG_TAG, "resetTileOverlay: overlay NOT found!");
            return;
        }
        tileOverlay.clearTileCache();
        tileOverlay.setNeedsReset(false);

    }

    /**
     * Schedules the first switch, marks the timer as running, and reports the start and the given
     * frame's index. myListener must be non-null here, since this method does not check it.
     */
    private void startPlayBack(TimePeriod currentPeriod) {
        scheduleTimePeriodSwitch();
        myPlaying = true;
        myListener.onPlayBackStarted();
        int indexToShow = myTimePeriods.indexOf(currentPeriod);
        myListener.onPlaybackTimeChange(currentPeriod, myTimePeriods.size(), indexToShow);
    }

    /**
     * Returns the live list, not a copy; removeOverlays and clearTileCache empty it in place.
     */
    public List<TimePeriod> getTimePeriods() {
        return myTimePeriods;
    }


    public int getTileCount() {
        return myTileManager.getTileCount();
    }

    /**
     * Each tick moves to the next loaded frame: it hides the old overlay, makes the chosen frame
     * current and visible, reports its index, and re-posts itself. Once myPlayback is false, it
     * logs and stops re-posting.
     */
    private class SwitchCurrentAnimationTimePeriodRunnable implements Runnable {
        @Override
        public void run() {
            if (!myPlayback) {
                Logger.v(LOG_TAG, "scheduleTimePeriodSwitch: myPlaying: playback stopped");
            } else {
                int currentIndex = myTimePeriods.indexOf(myCurrentPeriod);
                int indexToShow = getNextPeriodIndex();

                Logger.v(LOG_TAG, "scheduleTimePeriodSwitch: switching: currentIndex=%d, indexToShow=%d", currentIndex, indexToShow);

                hideOverlay(myCurrentPeriod);
                setCurrentPeriod(myTimePeriods.get(indexToShow));
                showOverlay(myCurrentPeriod);

                if (myListener != null) {
                    myListener.onPlaybackTimeChange(myCurrentPeriod, myTimePeriods.size(), indexToShow);
                }
                scheduleTimePeriodSwitch();
            }
        }
    }
}
