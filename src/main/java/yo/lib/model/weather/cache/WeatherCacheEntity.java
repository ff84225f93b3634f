/*
 * Holds one cached weather response as a Room row, keyed by location, request and provider id,
 * with the json, the download times stored as strings, the HTTP max-age and the last error.
 * isExpired puts the next update at the successful download time plus max-age plus 65 seconds, or
 * plus 1800 seconds when max-age is -1. The provider id is part of the primary key and declared
 * non-null, so a null provider is kept as an empty string and getProviderId turns it back into
 * null. The updated flag lives only in memory.
 */
package yo.lib.model.weather.cache;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.TypeConverters;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.Log2;
import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtils;
import rs.lib.util.CoreUtil;

/**
 * Entity data class. Declares Room annotations
 */
@TypeConverters(EntityTypeConverter.class)
@Entity(tableName = "weather",
        primaryKeys = {"locationId", "requestId", "internalProviderId"},
        indices = {@Index(unique = true, value = {"locationId", "requestId", "internalProviderId"})})
public class WeatherCacheEntity implements Cloneable {

    // Name of the response header field read by setExpireAgeSec(JSONObject).
    private static final String MAX_AGE = "maxAge";
    // Used instead of max-age when it is -1: 1800 seconds, or 30 minutes.
    private static final int DEFAULT_UPDATE_DELAY_SEC = 1800;
    // Added to every known max-age, so 600 seconds becomes a delay of 665.
    private static final int HTTP_CACHE_CAP_SEC = 65;

    /**
     * Provider id column. Empty string stands for a missing provider id.
     */
    @ColumnInfo(name = "internalProviderId")
    @NonNull
    private String internalProviderId = "";

    @ColumnInfo(name = "locationId")
    @NonNull
    private String locationId = "";

    @ColumnInfo(name = "requestId")
    @NonNull
    private String requestId = "";

    @ColumnInfo(name = "json")
    private JSONObject json;

    @ColumnInfo(name = "stationId")
    private String stationId;

    // -1 when the maxAge header was missing or not a number; 0 for an entity that never had
    // headers.
    @ColumnInfo(name = "expireAgeSec")
    private int expireAgeSec;

    // Time of the last attempt, failed or not, as a string made by EntityTypeConverter.
    @ColumnInfo(name = "downloadTime")
    private String downloadTime;

    // Set only after a successful download; drives isExpired and purging in the cache.
    @ColumnInfo(name = "successfulDownloadTime")
    private String successfulDownloadTime;

    @ColumnInfo(name = "error")
    private RsError error;

    /**
     * Not stored in Room database. Marks entities that still have to be saved.
     */
    @Ignore
    private boolean updated;

    // With the other constructor marked @Ignore, Room builds rows through this one and the
    // setters.
    public WeatherCacheEntity() {
    }

    @Ignore
    public WeatherCacheEntity(@NonNull String locationId, @NonNull String requestId, String providerId) {
        CoreUtil.assertNotNull(locationId, "locationId can NOT be null");
        this.locationId = locationId;
        CoreUtil.assertNotNull(requestId, "requestId can NOT be null");
        this.requestId = requestId;
        this.internalProviderId = providerId == null ? "" : providerId;
    }

    @NonNull
    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(@NonNull String locationId) {
        CoreUtil.assertNotNull(locationId, "locationId can NOT be null");
        this.locationId = locationId;
    }

    @NonNull
    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(@NonNull String requestId) {
        CoreUtil.assertNotNull(requestId, "requestId can NOT be null");
        this.requestId = requestId;
    }

    @NonNull
    public String getInternalProviderId() {
        return internalProviderId;
    }

    public void setInternalProviderId(@NonNull String internalProviderId) {
        CoreUtil.assertNotNull(internalProviderId, "providerId can NOT be null");
        this.internalProviderId = internalProviderId;
    }

    @Nullable
    public JSONObject getJson() {
        return json;
    }

    public void setJson(@NonNull JSONObject json) {
        this.json = json;
    }

    public String getStationId() {
        return stationId;
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    // With no successful download the entity is expired. For example a success at 12:00:00 with
    // max-age 600 gives a next update at 12:11:05, so at 12:11:06 it is expired.
    public boolean isExpired() {
        Date now = DateUtils.now();
        Date nextUpdateTime = getNextUpdateTime();
        return nextUpdateTime == null || now.getTime() > nextUpdateTime.getTime();
    }

    @Nullable
    public Date getNextUpdateTime() {
        if (successfulDownloadTime == null) return null;
        Date gmt = DateUtils.parseIsoDateTime(successfulDownloadTime);
        long expirationSec = getUpdateDelaySec(getExpireAgeSec());
        Date nextUpdateTime = new Date();
        nextUpdateTime.setTime(gmt.getTime() + expirationSec * 1000);
        return nextUpdateTime;
    }

    // -1 gives 1800 seconds; any other value gets 65 seconds added, so 300 gives 365.
    public static long getUpdateDelaySec(long maxAge) {
        if (maxAge == -1 || maxAge == -1) {
            return DEFAULT_UPDATE_DELAY_SEC;
        }
        return HTTP_CACHE_CAP_SEC + maxAge;
    }

    public String getDownloadTime() {
        return downloadTime;
    }

    @Nullable
    public Date getDownloadTimeAsDate() {
        // A null or empty string gives null instead of being parsed.
        return TextUtils.isEmpty(downloadTime) ? null : DateUtils.parseIsoDateTime(downloadTime);
    }

    // Built through the constructor with getProviderId, so an empty provider stays empty. The json
    // is copied with JsonUtil.copy, while the error object is the same one; the updated flag is
    // not copied, so the clone starts unflagged. If copying the json throws, the clone keeps only
    // its ids.
    @Override
    public Object clone() {
        WeatherCacheEntity clone = new WeatherCacheEntity(locationId, requestId, this.getProviderId());
        try {
            if (json != null) {
                clone.json = JsonUtil.copy(json);
            }
            clone.downloadTime = downloadTime;
            clone.setSuccessfulDownloadTime(successfulDownloadTime);
            clone.setExpireAgeSec(expireAgeSec);
            clone.setError(error);
            clone.setStationId(stationId);
        }
        catch (JSONException e) {
            Log2.logException(e);
        }
        return clone;
    }

    @Override
    public String toString() {
        // Shows only whether json is present, not its content.
        return super.toString() + String.format(": location=%s, request=%s, provider=%s, hasJson=%b", locationId, requestId, internalProviderId, json != null);
    }

    public int getExpireAgeSec() {
        return expireAgeSec;
    }

    public void setExpireAgeSec(int expireAgeSec) {
        this.expireAgeSec = expireAgeSec;
    }

    @Nullable
    public RsError getError() {
        return error;
    }

    public void setError(RsError error) {
        this.error = error;
    }

    public String getSuccessfulDownloadTime() {
        return successfulDownloadTime;
    }

    public Date getSuccessfulDownloadTimeAsDate() {
        return TextUtils.isEmpty(successfulDownloadTime) ? null : DateUtils.parseIsoDateTime(successfulDownloadTime);
    }

    public void setSuccessfulDownloadTime(String successfulDownloadTime) {
        this.successfulDownloadTime = successfulDownloadTime;
    }

    public void setSuccessfulDownloadTime(Date gmt) {
        this.successfulDownloadTime = EntityTypeConverter.downloadTimeToString(gmt);
    }

    // Debug builds throw when the time is more than one second in the future; a null or empty
    // string is stored without a check.
    public void setDownloadTime(String downloadTime) {
        Date gmt = DateUtils.now();
        Date downloadTimeDate = TextUtils.isEmpty(downloadTime) ? null : DateUtils.parseDate(downloadTime);
		if (Log2.DEBUG && downloadTimeDate != null && downloadTimeDate.getTime() > gmt.getTime() + 1000) throw new RuntimeException("Download time is in the future, gmt=" + gmt + ", downloadTime=" + downloadTimeDate + ", downloadTimeString=" + downloadTime);
		this.downloadTime = downloadTime;
    }

    public void setDownloadTime(Date gmt) {
        setDownloadTime(EntityTypeConverter.downloadTimeToString(gmt));
    }

    // Reads maxAge as a string; a missing value or one that is not a number makes parseInt throw
    // NumberFormatException and stores -1, while "600" stores 600.
    public void setExpireAgeSec(JSONObject responseHeaders) {
        int maxAge = -1;
        try {
            maxAge = Integer.parseInt(JsonUtil.getString(responseHeaders, MAX_AGE));
        } catch (NumberFormatException e) {
            Log2.warning("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge missing");
            Log2.log("requestNode...\n" + json);
        }
        expireAgeSec = maxAge;
    }

    @Nullable
    public String getProviderId() {
        return "".equals(internalProviderId) ? null : internalProviderId;
    }

    // Set by the cache when the entity changes, cleared when it is picked for saving.
    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }
}
