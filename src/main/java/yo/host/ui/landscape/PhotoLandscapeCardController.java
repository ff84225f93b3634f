/*
 * Runs the horizontal card of photo landscapes for one location: `init` resolves the location,
 * builds list items from its server landscape list with lock, new and manifest state, and attaches
 * them to a RecyclerView. Clicking an unlocked item reports it to the select listener; clicking a
 * locked one opens an unlock dialog whose video path runs a countdown and later reports the item
 * through the video controller's item listener. `setLocationId`, `setSelectedUrl` and
 * `setItemSize` must be called before `init`, because `init` and view creation read them.
 * `onDestroy` arms a shared static timer that later evicts the thumbnails from Picasso's memory
 * cache, and the next `init` cancels that timer.
 */
package yo.host.ui.landscape;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.Vec2;
import rs.lib.locale.RsLocale;
import rs.lib.util.Timer;

import yo.app.R;
import yo.app.RewardedVideoController;
import yo.app.StageController;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.PurchaseManager;
import yo.host.model.options.DebugSettings;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.ui.view.ProgressView;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeManager;
import yo.lib.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.stage.landscape.LocalLandscapeInfo;
import yo.lib.stage.landscape.photo.PhotoLandscape;
import yo.lib.ui.RoundedTransformation;

public class PhotoLandscapeCardController {
    static {
        // Runs once when the class loads, before any instance inflates its item views.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private LandscapeOrganizerActivity activity;

    private RecyclerView recyclerView;
    private LayoutInflater inflater;
    private int cornerRadius;
    private RoundedTransformation transformation;
    private Picasso picasso;

    private LandscapeItemAdapter adapter;
    /**
     * Stays 1x1 until `setItemSize`; holders created before that call keep that size.
     */
    private Vec2 itemSize = new Vec2(1, 1);
    /**
     * -1 when no server item matches `selectedUrl`.
     */
    private int selectedIndex;
    private int newItemIndex;

    private String selectedUrl;
    private LandscapeSelectListener selectListener;
    private ProgressView progressView;

    private boolean countingDown;
    private int countdown;
    private Handler handler = new Handler();
    private RewardedVideoController interstitial;
    private AlertDialog dialog;
    private LinearLayoutManager layoutManager;
    private LocationInfo locationInfo;
    private String locationId;
    /**
     * Item thumbnails are loaded in `bind` only after this becomes true through `reloadItems`.
     */
    public boolean needsReload;
    private boolean loadManifests = true;
    @Nullable
    private FullVersionListener fullVersionListener;
    /**
     * Static, so a pending cache clear outlives the controller that scheduled it and can be
     * cancelled by the next instance.
     */
    private static Timer disposeTimer;

    public PhotoLandscapeCardController() {
        countingDown = false;
    }

    public void init(LandscapeOrganizerActivity activity) {
        this.activity = activity;

        picasso = Picasso.with(activity);
        progressView = (ProgressView) activity.findViewById(R.id.progress_view);
        // Without an explicit id, the location manager's selected location is resolved and used.
        if (locationId == null) {
            LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
            String defaultLocationId = locationManager.resolveId(locationManager.getSelectedId());
            locationInfo = LocationInfoCollection.geti().get(defaultLocationId);
        } else {
            locationInfo = LocationInfoCollection.geti().get(locationId);
        }
        ServerLocationInfo serverLocationInfo = locationInfo.getServerInfo();

        // A clear scheduled by an earlier `onDestroy` is cancelled here, so thumbnails still
        // cached for this card are not evicted while it is shown again.
        if (disposeTimer != null) {
            Log2.log("PhotoLandscapeCardController", "init: removing dispose timer");
            disposeTimer.reset();
            disposeTimer.tickDispatcher.clear();
            disposeTimer = null;
        }

        ServerLocationInfo.LandscapeItem[] serverItems = serverLocationInfo.getLandscapeItems();
        boolean hasItems = serverItems != null && serverItems.length > 0;
        // `INVISIBLE` hides an empty card but keeps its layout space.
        activity.findViewById(R.id.photo_landscapes_card).setVisibility(
                hasItems ? View.VISIBLE : View.INVISIBLE);

        recyclerView = (RecyclerView) activity.findViewById(R.id.photo_landscapes);
        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);

        // The adapter must exist before `findNewItemIndex`, which reads the adapter's items rather
        // than the array it is passed.
        adapter = new LandscapeItemAdapter(serverItems);
        selectedIndex = findSelectedIndex(serverItems);
        newItemIndex = findNewItemIndex(serverItems);
        adapter.setSelectedPosition(selectedIndex);
        recyclerView.setAdapter(adapter);

        inflater = LayoutInflater.from(activity);
        cornerRadius = LayoutUtils.convertDipToPixels(activity, 5);
        transformation = new RoundedTransformation(cornerRadius, 0);

        PurchaseManager purchaseManager = Host.getInstance().getHostModel().getPurchaseManager();
        // The video controller is created only when items can be locked; each skip condition here
        // also makes the adapter unlock every item.
        if (!HostModel.isAmazonBuild && !(Log2.debug && DebugSettings.isLandscapesLockingDisabled())
                && !purchaseManager.isUnlimited() && !Constants2.landscapesUnlocked) {
            startInterstitial();
        }
    }

    /**
     * Returns the index of the first item flagged new, or -1 if there is none or if no server list
     * exists.
     */
    private int findNewItemIndex(ServerLocationInfo.LandscapeItem[] serverItems) {
        if (serverItems == null) {
            return -1;
        }
        int count = adapter.items.size();
        for (int i = 0; i < count; i++) {
            PhotoLandscapeItem item = adapter.items.get(i);
            if (item.isNew) {
                return i;
            }
        }
        return -1;
    }

    public void scrollToSelected() {
        // Indexes below 2, including -1 for no selection, cause no scroll.
        if (selectedIndex < 2) return;

        // Places the target half an item width from the start edge; a 200 px wide item gives a 100
        // px offset.
        int offset = Math.round(itemSize.x / 2);
        // The last item is scrolled to plainly, without an offset.
        if (selectedIndex == adapter.getItemCount() - 1) {
            recyclerView.scrollToPosition(selectedIndex);
        } else {
            LinearSmoothScroller smoothScroller = new LinearSmoothScroller(activity);
            smoothScroller.setTargetPosition(selectedIndex);

            layoutManager.scrollToPositionWithOffset(selectedIndex, offset);
        }
    }

    public void scrollToNewItem() {
        if (newItemIndex < 2) {
            return;
        }
        int offset = Math.round(itemSize.x / 2);
        if (newItemIndex == adapter.getItemCount() - 1) {
            recyclerView.scrollToPosition(newItemIndex);
        } else {
            layoutManager.scrollToPositionWithOffset(newItemIndex, offset);
        }
    }

    private void startInterstitial() {
        // The stored app rating helper is handed to the video controller once and then cleared
        // from `Host`, so later controllers get none.
        StageController appRatingHelper = Host.getInstance().getAppRatingHelper();
        if (appRatingHelper == null) {
            interstitial = new RewardedVideoController(activity);
        } else {
            interstitial = new RewardedVideoController(activity, appRatingHelper);
            Host.getInstance().setAppRatingHelper(null);
        }
        interstitial.setItemListener(new RewardedVideoController.ItemListener() {
            @Override
            public void onItemSelected(String url) {
                // Reached after the video path completes; reports the unlocked item with the
                // restart confirmation flag set.
                PhotoLandscapeItem item = findItemByUrl(url);
                if (selectListener != null) {
                    selectListener.onLandscapeSelected(url, item.title, true);
                }
            }
        });
        interstitial.setVideoListener(new RewardedVideoController.VideoListener() {
            @Override
            public void onVideoStarted() {
                // The video is started from the unlock dialog's watch button, so the dialog is
                // open at this point.
                dialog.dismiss();
                startCountdown();
            }

            @Override
            public void onVideoCanceled() {
                hideCountdown();
            }
        });
        interstitial.init(true);
    }

    @Nullable
    private PhotoLandscapeItem findItemByUrl(String url) {
        List<PhotoLandscapeItem> items = adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            PhotoLandscapeItem item = items.get(i);
            if (url.equalsIgnoreCase(item.landscapeId))
                return item;
        }
        return null;
    }

    private void hideCountdown() {
        countingDown = false;
        progressView.setVisibility(View.GONE);
    }

    private void startCountdown() {
        countingDown = true;
        // The countdown is shown in whole seconds, converted from
        // `RewardedVideoController.countdownMillis`.
        countdown = (int) TimeUnit.MILLISECONDS.toSeconds(RewardedVideoController.countdownMillis);
        progressView.setText(countdown + " ...");
        progressView.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tickCountdown();
            }
        }, 1000);
    }

    /**
     * Each tick reschedules itself one second later while `countingDown` holds. From 3 the text
     * shows 2, 1 and 0, and at -1 it stops without updating. `hideCountdown` ends the chain at the
     * next tick.
     */
    private void tickCountdown() {
        if (countingDown) {
            countdown--;
            if (countdown < 0) return;

            progressView.setText(countdown + " ...");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tickCountdown();
                }
            }, 1000);
        }
    }

    /**
     * Returns true only when a countdown was running and has now been hidden and its video
     * stopped.
     */
    public boolean cancelCountdown() {
        if (countingDown) {
            hideCountdown();
            interstitial.stop();
            return true;
        }
        return false;
    }

    private int findSelectedIndex(ServerLocationInfo.LandscapeItem[] serverItems) {
        if (serverItems != null) {
            for (int i = 0; i < serverItems.length; i++) {
                ServerLocationInfo.LandscapeItem item = serverItems[i];
                // Builds the same address form as the adapter's item URL and compares it with
                // `selectedUrl` exactly, case included.
                String url = "http://landscape.host.example" + String.format("/l/%s", item.shortId);
                if (url.equals(selectedUrl))
                    return i;
            }
        }
        return -1;
    }

    public void setItemSize(int w, int h) {
        itemSize = new Vec2(w, h);
    }

    public void onDestroy() {
        Log2.log("PhotoLandscapeCardController", "onDestroy: setting up dispose timer");
        // Does nothing before `init`, since `adapter` is only set there.
        if (adapter != null) {
            List<PhotoLandscapeItem> items = adapter.getItems();
            // The eviction runs 10 minutes later unless a new `init` cancels the timer first.
            disposeTimer = new Timer(TimeUnit.MINUTES.toMillis(10), 1);

            EventListener cacheClearListener = new CacheClearListener(picasso, items);
            disposeTimer.tickDispatcher.add(cacheClearListener);
            disposeTimer.start();
            selectListener = null;
            fullVersionListener = null;
            if (interstitial != null) {
                interstitial.dispose();
                interstitial = null;
            }
        }
    }

    private static void clearCache(Picasso picasso, List<PhotoLandscapeItem> items) {
        Log2.log("PhotoLandscapeCardController", "clearCache: items %d", items.size());
        // When `init` has already cancelled the timer, nothing is evicted.
        if (disposeTimer == null) return;

        disposeTimer.reset();
        disposeTimer.tickDispatcher.clear();
        disposeTimer = null;

        for (int i = 0; i < items.size(); i++) {
            // Removes each thumbnail from Picasso's memory cache, so it is reloaded when it is
            // next requested.
            picasso.invalidate(items.get(i).thumbnailUrl);
        }
        Log2.log("PhotoLandscapeCardController", "clearCache: finished");
    }

    private class LandscapeItemHolder extends RecyclerView.ViewHolder {
        private final ImageView pictureView;

        private final View selectorView;
        private final ImageView lockedIcon;
        private final Drawable lockIcon;
        private final View newBadge;
        private boolean selected;

        public LandscapeItemHolder(View itemView) {
            super(itemView);
            pictureView = (ImageView) itemView.findViewById(R.id.picture);
            selectorView = itemView.findViewById(R.id.selector);
            lockedIcon = (ImageView) itemView.findViewById(R.id.iv_locked);
            newBadge = itemView.findViewById(R.id.iv_new);
            //noinspection ConstantConditions
            lockIcon = DrawableCompat.wrap(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_key_24dp))
                    .mutate();
            DrawableCompat.setTint(lockIcon, 0xc1ffffff);
        }

        public void bind(final PhotoLandscapeItem item) {
            // Mirrors focus into the selected state of the item view.
            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Log2.log("PhotoLandscapeCardController", "onFocusChange: hasFocus=%b, %s", hasFocus, item.landscapeId);
                    v.setSelected(hasFocus);
                }
            });
            // Until `reloadItems` sets `needsReload`, binding shows no thumbnail from Picasso.
            if (needsReload) {
                //noinspection SuspiciousNameCombination
                picasso.with(itemView.getContext())
                        .load(item.thumbnailUrl)
                        .placeholder(R.drawable.landscape_thumb_placeholder)
                        .centerCrop()
                        .transform(transformation)
                        .resize(Math.round(itemSize.x), Math.round(itemSize.y))
                        .into(pictureView);
            }

            // `hasManifest` is not updated here, so each rebind re-checks; `loadManifest` skips an
            // id that already has a pending task.
            if (!item.hasManifest && loadManifests) {
                loadManifest(item.landscapeId);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored while the unlock dialog is open; its dismiss listener
                    // clears `dialog` again.
                    if (dialog != null) return;
                    if (!item.unlocked) {
                        showUnlockDialog(item);
                    } else {
                        if (selectListener != null) {
                            selectListener.onLandscapeSelected(item.url, item.title, false);
                        }
                    }
                }
            });
            boolean isNew = item.isNew;
            boolean isUnlocked = item.unlocked;
            // Locked items show the lock icon, unless they are new, in which case the badge
            // appears instead; unlocked items show neither.
            lockedIcon.setVisibility(!isUnlocked && !isNew ? View.VISIBLE : View.GONE);
            if (!isUnlocked) {
                lockedIcon.setImageDrawable(lockIcon);
            }
            newBadge.setVisibility(isNew && !isUnlocked ? View.VISIBLE : View.GONE);
        }


        public void setSelected(boolean selected) {
            this.selected = selected;
            selectorView.setActivated(this.selected);
        }
    }

    private class LandscapeItemAdapter extends RecyclerView.Adapter {
        /**
         * Built once in the constructor and returned as this same list by `getItems`.
         */
        public final ArrayList<PhotoLandscapeItem> items = new ArrayList<>();
        /**
         * -1 means no item shows as selected.
         */
        private int selectedPosition = -1;

        public LandscapeItemAdapter(ServerLocationInfo.LandscapeItem[] serverItems) {
            if (serverItems != null) {
                Log2.log("PhotoLandscapeCardController", "init adapter: landscape %d", serverItems.length);
                LandscapeInfoCollection landscapes = LandscapeInfoCollection.geti();
                PurchaseManager purchaseManager = Host.getInstance().getHostModel().getPurchaseManager();
                boolean landscapesLockingDisabled = DebugSettings.isLandscapesLockingDisabled();

                for (int i = 0; i < serverItems.length; i++) {
                    ServerLocationInfo.LandscapeItem item = serverItems[i];
                    PhotoLandscapeItem adapterItem = new PhotoLandscapeItem();
                    adapterItem.title = item.name;
                    // `url` and `landscapeId` are the same string: the landscape host, then "/l/",
                    // then the short id.
                    adapterItem.url = "http://landscape.host.example" + String.format("/l/%s", item.shortId);
                    adapterItem.thumbnailUrl = PhotoLandscape.composeThumbnailUrl(item.shortId);
                    adapterItem.landscapeId = "http://landscape.host.example" + String.format("/l/%s", item.shortId);
                    LandscapeInfo info = landscapes.get(adapterItem.landscapeId);
                    // The first item is always unlocked, as is every item in an Amazon build, with
                    // locking disabled in debug settings, or with the global unlock flag; these
                    // items keep `isNew` false.
                    if (i == 0 || HostModel.isAmazonBuild || landscapesLockingDisabled || Constants2.landscapesUnlocked) {
                        adapterItem.unlocked = true;
                    } else if (info != null && info.getLocalInfo() != null) {
                        LocalLandscapeInfo localLandscapeInfo = info.getLocalInfo();
                        adapterItem.unlocked = localLandscapeInfo.isUnlocked();
                        adapterItem.isNew = localLandscapeInfo.isNew();
                    }
                    // An unlimited purchase unlocks every item but leaves any `isNew` already
                    // read.
                    if (purchaseManager.isUnlimited()) {
                        adapterItem.unlocked = true;
                    }
                    if (info != null && info.getManifest() != null) {
                        adapterItem.hasManifest = true;
                    }
                    items.add(adapterItem);
                }
            }
        }

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.landscape_organizer_photo_landscape_item, parent, false);
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            // Sizes come from `itemSize` when the holder is created; later `setItemSize` calls do
            // not resize existing holders.
            layoutParams.width = Math.round(itemSize.x);
            layoutParams.height = Math.round(itemSize.y);
            itemView.setLayoutParams(layoutParams);
            return new LandscapeItemHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LandscapeItemHolder landscapeHolder = (LandscapeItemHolder) holder;
            landscapeHolder.bind(items.get(position));
            // The holder shows as selected when its position equals `selectedPosition`.
            landscapeHolder.setSelected(position == selectedPosition);
        }

        public List<PhotoLandscapeItem> getItems() {
            return items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * `interstitial` is always set when this runs, because locked items exist only when `init`
     * started the video controller.
     */
    private void showUnlockDialog(final PhotoLandscapeItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(RsLocale.translate("Unlock landscape"));

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.unlock_landscape_dialog, null);

        Button watchButton = (Button) view.findViewById(R.id.watch_interstitial);
        watchButton.setText(RsLocale.translate("Watch now"));
        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interstitial.showVideo(item.landscapeId);
            }
        });

        TextView watchTextView = (TextView) view.findViewById(R.id.watch_interstitial_text);
        watchTextView.setText(RsLocale.translate("Watch a short video to unlock the landscape"));

        Button fullVersionButton = (Button) view.findViewById(R.id.install_full_version);
        fullVersionButton.setText(RsLocale.translate("Get Full Version"));
        fullVersionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (fullVersionListener != null) {
                    fullVersionListener.onInstallRequested();
                }
            }
        });

        TextView fullVersionTextView = (TextView) view.findViewById(R.id.install_full_version_text);
        fullVersionTextView.setText(RsLocale.translate("All the landscapes available in Full Version of YoWindow"));

        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the field lets item clicks through again after any kind of dismissal.
                PhotoLandscapeCardController.this.dialog = null;
            }
        });

        dialog.show();

        // The field is set after `show`, and the click guard in `bind` relies on it.
        this.dialog = dialog;
    }

    public void setSelectListener(LandscapeSelectListener l) {
        this.selectListener = l;
    }

    public void setSelectedUrl(String url) {
        this.selectedUrl = url;
    }

    public void onPause() {
        if (interstitial != null) {
            interstitial.pause();
        }
    }

    public void onResume() {
        if (interstitial != null) {
            interstitial.resume();
        }
    }

    public void reloadItems() {
        Log2.log("PhotoLandscapeCardController", "reloadItems");
        // The flag makes every later `bind` load its thumbnail; `notifyDataSetChanged` rebinds the
        // visible items.
        needsReload = true;
        adapter.notifyDataSetChanged();
    }

    public void setFullVersionListener(@Nullable FullVersionListener listener) {
        fullVersionListener = listener;
    }

    public void setLocationId(@NonNull String id) {
        // The annotation is not enforced at runtime, so null is rejected explicitly.
        if (id == null) throw new RuntimeException("locationId null");

        locationId = id;
    }

    /**
     * The class is static and holds only Picasso and the item list, so the pending timer keeps no
     * reference to the controller or its activity.
     */
    public static class CacheClearListener implements EventListener {

        private final Picasso picasso;
        private final List<PhotoLandscapeItem> items;

        public CacheClearListener(Picasso picasso, List<PhotoLandscapeItem> items) {
            this.picasso = picasso;
            this.items = items;
        }

        @Override
        public void onEvent(Event e) {
            clearCache(picasso, items);
        }

    }

    public interface FullVersionListener {
        void onInstallRequested();
    }

    public interface LandscapeSelectListener {
        void onLandscapeSelected(String url, String title, boolean showRestartConfirmation);
    }

    private static class PhotoLandscapeItem {
        public String title;
        public String url;
        public String thumbnailUrl;
        public boolean unlocked;
        public String landscapeId;
        public boolean isNew;
        public boolean hasManifest;
    }

    /**
     * Starts at most one manifest load per landscape id by first looking for a pending task in
     * `LandscapeManager`.
     */
    private void loadManifest(String landscapeId) {
        LandscapeManifestLoadTask landscapeManifestLoadTask = (LandscapeManifestLoadTask) LandscapeManager.geti().findPendingManifestLoadTask(landscapeId);
        if (landscapeManifestLoadTask != null) {
            return;
        }
        LandscapeManifestLoadTask task = new LandscapeManifestLoadTask(landscapeId);
        task.start();
    }
}
