/*
 * Wraps the Firebase Remote Config singleton: it loads XML defaults, fetches new values about once
 * an hour on a timer, and exposes typed getters plus a discount-sale check. The last fetch time is
 * kept in memory and in AppSettings. start() fetches at once when that stored time is missing or
 * stale, then arms fetchTimer for the rest of the hour. After a successful fetch the values are
 * activated, configChangedSignal fires and the NetworkLock flag is refreshed. init() must run
 * first, since it assigns remoteConfig.
 */
package yo.host;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Date;

import rs.lib.AppContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.loader.NetworkLock;
import rs.lib.time.DateUtils;
import rs.lib.util.Timer;

import yo.app.R;
import yo.host.model.options.AppSettings;

public class RemoteConfigController {
    private static long fetchInterval = 3600000L;
    
    // cache expiration in seconds, five minutes shorter than the fetch interval
    private static long cacheExpiration = Math.max(0, (fetchInterval - 5 * 60000L) / 1000);
    
    /**
     * When set, start() fetches regardless of age, fetchConfig skips its debug frequency check,
     * and the fetch uses a cache expiration of zero.
     */
    public static boolean forceFetch = false;
    private Timer fetchTimer;
    private FirebaseRemoteConfig remoteConfig;
    public Signal configChangedSignal = new Signal();
    private Date lastFetchTime;
    
    public void init() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
            .setDeveloperModeEnabled(false)
            .build();
        remoteConfig.setConfigSettings(configSettings);

        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        
        NetworkLock.setInternetAccessLocked(isInternetAccessLocked());
    }

    public void start() {
        Date time = new Date();
        Date lastFetchTimestamp = yo.host.model.options.AppSettings.getRemoteConfigLastFetchTimestamp();
        // Example: a stored time 70 minutes old exceeds the 60-minute interval and triggers a
        // fetch; one 20 minutes old does not.
        if (lastFetchTimestamp == null || time.getTime() - lastFetchTimestamp.getTime() > fetchInterval || forceFetch)
        {
            fetch();
        }

        // When a fetch was needed it has already run, and fetchConfig writes the timestamp
        // synchronously, so scheduleNextFetch finds a stored time.
        fetchTimer = new Timer(fetchInterval);
        fetchTimer.tickDispatcher.add(tickListener);
        scheduleNextFetch();
    }
    
    private void scheduleNextFetch()
    {
        Date time = new Date();
        Date lastFetchTimestamp = yo.host.model.options.AppSettings.getRemoteConfigLastFetchTimestamp();
        // Time left until the stored fetch time is one interval old; e.g. 20 minutes after the
        // last fetch the delay is 40 minutes.
        long delay =  lastFetchTimestamp.getTime() + fetchInterval - time.getTime();
        if (delay < 0) {
            String error = "delay < 0, delay=" + delay + ", time=" + time + ", lastFetchTime=" + lastFetchTimestamp;
            if (rs.lib.Log2.isStrict) throw new RuntimeException(error); 
            rs.lib.Log2.error("RemoteConfig.delay", error);
            delay = 60000L;
        }
        fetchTimer.setDelay(delay);
        fetchTimer.reset();
        fetchTimer.start();
    }
    
    private void fetch()
    {
        fetchConfig(null);
    }
    
    private void fetchConfig(final Runnable callback)
    {
        Date time = new Date();
        if (lastFetchTime != null) {
            long lastFetchAge = time.getTime() - lastFetchTime.getTime();
            // In debug builds a second fetch within 50 minutes (3000000 ms) is treated as a
            // scheduling error unless forceFetch is set.
            if (lastFetchAge < 3000000L && rs.lib.Log2.isDebug && !forceFetch) {
                throw new RuntimeException(
                    "Remote config is fetched too much frequently, lastFetchAge=" + lastFetchAge / 60000L +
                    " min, myLastFetchTimestamp=" + lastFetchTime +
                    ", myUpdateTimer.delay=" + fetchTimer.getDelay());
            }
        }
        // The time is recorded before the network call, so a failed fetch still counts as an
        // attempt and the next one waits a full interval.
        lastFetchTime = time;
        AppSettings.setRemoteConfigLastFetchTimestamp(time);
        if (rs.lib.Log2.isStrict) {
            Date savedTime = AppSettings.getRemoteConfigLastFetchTimestamp();
            if (time.getTime() / 1000 != savedTime.getTime() / 1000) {
                String timeText = AppContext.getInstance().getPrefs().getString("remoteConfigLastFetchTimestamp", null);
                throw new RuntimeException("savedTime" +
                    ", time=" + time + ", timeText=" + DateUtils.formatIsoDateTime(time) +
                    ", savedTime=" + savedTime + ", savedTimeText="+ timeText
                );
            }
        }
        
        long cacheExpirationSeconds = cacheExpiration;
        // A zero expiration makes Firebase go to the server instead of returning values cached
        // from an earlier fetch.
        if (forceFetch) cacheExpirationSeconds = 0;
        rs.lib.Log2.debug("cacheExpiration=" + cacheExpirationSeconds);
        remoteConfig.fetch(cacheExpirationSeconds)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            rs.lib.Log2.debug("Remote config fetch succeeded");
                            // Activation comes before the signal so listeners read the newly
                            // fetched values.
                            remoteConfig.activateFetched();
                            configChangedSignal.dispatch(null);
                            NetworkLock.setInternetAccessLocked(isInternetAccessLocked());
                            if (callback != null) callback.run();
                        } else {
                            rs.lib.Log2.error("Remote config fetch failed");
                            if (callback != null) callback.run();
                        }
                    }
                });
    }
    
    public boolean isDiscountSale()
    {
        return getLong("discount_percent") != 0;
    }
    
    public String getDiscountSaleId()
    {
        if (!isDiscountSale()) return null;
        Date date = new Date();
        // Date.getMonth() is zero-based and getYear() counts from 1900, so the id names the
        // current month, with March as 2; each new month yields a new id.
        return "discountSale_" + date.getMonth() + "/" + (1900 + date.getYear());
    }
    
    public boolean isInternetAccessLocked() {
        return remoteConfig.getBoolean("internet_access_lock");
    }
    
    // getters

    public String getString(String name)
    {
        return remoteConfig.getString(name);
    }

    public long getLong(String name)
    {
        return remoteConfig.getLong(name);
    }
    
    public boolean getBoolean(String name)
    {
        return remoteConfig.getBoolean(name);
    }
    
    // listeners

    private EventListener tickListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            rs.lib.Log2.debug("RemoteConfigController.tick()");
            // fetch() has just stored the current time, so the delay computed next is close to a
            // full interval.
            fetch();
            scheduleNextFetch();
        }
    };

}
