/*
 * A point in time that is either live, following the clock, or fixed at a stored gmt, plus a time
 * zone in hours from which local time is derived by adding the offset. Setters change the fields
 * and mark the moment changed with invalidate; notifyChanged, or apply, then dispatches
 * changeSignal once for the whole batch. setLocalDay and setLocalNight also record which part of
 * the day was chosen, and that record decides whether a zone change keeps the local time.
 */
package rs.lib.time;

import java.util.Date;

import rs.lib.Log2;
import rs.lib.event.Signal;

public class Moment {

    private boolean live;
    /**
     * A mutable Date changed in place by the setters, so callers holding the result of getGmt or
     * getRawGmt see later changes.
     */
    private Date gmt;
    /**
     * Reused by getLocalTime, so its result is overwritten by the next call; it also holds the
     * local time chosen by a day or night pick.
     */
    private Date localBuffer;
    private float timeZone;
    private String dayPart; //day, night
    /**
     * With the lock on and the moment fixed, a zone change shifts gmt so local time stays the
     * same: going from zone 2 to 5 moves gmt by -3 hours.
     */
    private boolean localLock;
    public Signal changeSignal;
    /**
     * The change signal under the name that the screens use; the same object as changeSignal.
     */
    public Signal onChange;
    /**
     * True means no change is waiting; invalidate clears it, and notifyChanged dispatches only
     * while it is false.
     */
    private boolean notified;
    private Date cachedDayStart;
    private float cachedDayStartExpiry;

    public Moment() {
        this(null);
    }

    public Moment(Date gmt) {
        live = true;
        this.gmt = new Date();
        localBuffer = new Date();
        timeZone = 0.0f;
        dayPart = null;
        localLock = false;
        notified = true;
        // A given Date is stored as it is, so later in-place changes to gmt also alter the
        // caller's object.
        if (gmt != null) this.gmt = gmt;
        changeSignal = new Signal();
        onChange = changeSignal;
    }

    public void setLive() {
        // Returning to live always notifies, unlike setGmt, which leaves notifying to apply.
        if (live) return;
        live = true;
        dayPart = null;
        invalidate();
        notifyChanged();
    }

    public boolean isLive() {
        return live;
    }

    /**
     * A live moment plays: it follows the clock.
     */
    public boolean isPlaying() {
        return live;
    }

    /**
     * Drops the fixed gmt, so the moment is live again.
     */
    public void clearGmt() {
        setLive();
    }

    /**
     * Dispatches the changes made since the last notification.
     */
    public void apply() {
        notifyChanged();
    }

    // The local date and time of the moment under the names that the screens call.

    public Date getDate() {
        return getEffectiveLocal();
    }

    public Date getLocalDate() {
        return getEffectiveLocal();
    }

    public Date getLocationDate() {
        return getEffectiveLocal();
    }

    public Date toDate() {
        return getEffectiveLocal();
    }

    public Date copyLocationDate() {
        return new Date(getEffectiveLocal().getTime());
    }

    public void setTimeZone(float v) {
        if (Float.isNaN(v)) {
            Log2.error("Moment.set-timeZone(), v=" + v);
            return;
        }
        if (timeZone == v) return;
        // The change is marked but not dispatched.
        clearCache();
        if (localLock && !live) {
            gmt.setTime(gmt.getTime() + (long) ((timeZone - v) * 60 * 60 * 1000));
        }
        timeZone = v;
        // After a day or night pick, gmt is worked out again from the stored local time so the
        // chosen local hour holds under the new zone.
        if (dayPart != null) setGmtFromLocal(localBuffer.getTime());
    }

    public float getTimeZone() {
        return timeZone;
    }

    public void setLocalLock(boolean value) {
        if (localLock == value) return;
        invalidate();
        localLock = value;
    }

    public boolean getLocalLock() {
        return localLock;
    }

    public void setGmt(Date time) {
        if (time == null) {
            Log2.error("Unexpected gmt == null");
            return;
        }
        // Switches to fixed time without notifying; call apply afterwards to dispatch.
        live = false;
        dayPart = null;
        if (gmt.getTime() != time.getTime()) {
            gmt.setTime(time.getTime());
            invalidate();
        }
    }

    public Date getCurrentGmt() {
        // A fixed moment hands out a clone, so callers cannot change the stored gmt through it.
        return live ? DateUtils.now() : (Date) gmt.clone();
    }

    public Date getGmt() {
        return gmt;
    }

    public Date getEffectiveGmt() {
        // When fixed, this returns the internal gmt object itself.
        return live ? getCurrentGmt() : gmt;
    }

    public void setLocalTime(Date value) {
        setLocalTimeMs(value.getTime());
    }

    public void setLocalTimeMs(long value) {
        // Example: zone 3 and local 12:00 give gmt 09:00. This always notifies.
        setGmtFromLocal(value);
        live = false;
        dayPart = null;
        notifyChanged();
    }

    public long getLocalTimeMs() {
        // Example: zone 5.5 adds 19,800,000 ms.
        return getEffectiveGmt().getTime() + (long)(timeZone * 60 * 60 * 1000);
    }

    public void setGmtFromLocal(long value) {
        long v = (value - (long)(timeZone * 60 * 60 * 1000));
        // On a live moment the comparison is with the current time, and gmt is written only when
        // it differs.
        if (getEffectiveGmt().getTime() != v) {
            gmt.setTime(v);
            invalidate();
        }
    }

    public Date getLocalSnapshot() {
        return DateUtils.addHours(getCurrentGmt(), timeZone);
    }

    public Date getLocalTime() {
        // Reads the stored gmt even when live, and returns the shared buffer.
        long time = gmt.getTime() + (long)(timeZone * 60 * 60 * 1000);
        localBuffer.setTime(time);
        return localBuffer;
    }

    public Date getEffectiveLocal() {
        return live ? getLocalSnapshot() : getLocalTime();
    }

    public Date getLocalSnapshotTruncated() {
        Date temp = getLocalSnapshot();
        DateUtils.normalizeTimezone(temp);
        return temp;
    }

    public void setLocalDate(Date value) {
        long offset = value.getTimezoneOffset() * 60L * 1000L;
        // Joins the time of day of the current local time to the calendar day of value, with day
        // boundaries shifted by value's getTimezoneOffset(). This neither notifies nor clears
        // dayPart.
        setGmtFromLocal((long) (offset + ((getEffectiveLocal().getTime() - offset
        ) % (24 * 60 * 60 * 1000) + Math.floor((value.getTime() - offset) / (24 * 60 * 60 * 1000)) * 24 * 60 * 1000 * 60)));
        live = false;
    }

    public void setLocalDay(Date value) {
        setLocalDay(value.getTime());
    }

    public void setLocalDay(long value) {
        // The local time is set 15 hours after the day start given by DateUtils.alignToDay.
        // dayPart is compared by reference, which works because this class only ever stores these
        // literals or null. A repeat of the same pick is skipped, and no notification is sent.
        long time = DateUtils.alignToDay(localBuffer.getTimezoneOffset(), value) + (long) (15 * 60 * 60 * 1000);
        if (!live && dayPart == "day" && localBuffer.getTime() == time) return;
        localBuffer.setTime(time);
        setGmtFromLocal(time);
        live = false;
        dayPart = "day";
        invalidate();
    }

    public void setLocalNight(Date night) {
        long time = DateUtils.toLocalMillis(night) + (long) (15 * 60 * 60 * 1000);
        // Compares against "night", so only a repeated night pick is skipped.
        if (!live && dayPart == "night" && localBuffer.getTime() == time) return;
        localBuffer.setTime(time);
        setGmtFromLocal(time);
        dayPart = "night";
        live = false;
        invalidate();
    }

    public String getDayPart() {
        return dayPart;
    }

    public Date getRawGmt() {
        return gmt;
    }

    public void setLocalRealHour(float time) {
        // A live moment gets a new gmt object here, holding the current time.
        if (live) gmt = DateUtils.now();
        Date local = DateUtils.addHours(gmt, timeZone);
        DateUtils.normalizeTimezone(local);
        long ms = (long) Math.floor(time * 60 * 60 * 1000);
        // Hours at or past 24 are held to the last ms of the day: 25.0 becomes 86,399,999 ms.
        if (ms >= 24 * 60 * 60 * 1000) ms = 24 * 60 * 60 * 1000 - 1;
        local.setTime(ms + local.getTime());
        DateUtils.subtractHours(gmt, timeZone);
        live = false;
        dayPart = null;
        invalidate();
        notifyChanged();
    }

    public float getLocalRealHour() {
        Date local = getEffectiveLocal();
        // Example: a local time of 14:30 with a zero zone offset gives 52,200,000 ms into the day,
        // so 14.5 is returned.
        long dayStartMillis = (local.getTime() - local.getTimezoneOffset()*60L*1000L) % (24*60*60*1000);
        return dayStartMillis / (60.0f*60.0f*1000.0f);
    }

    public void assign(Moment value) {
        if (value == null) {
            Log2.error("Moment.assign(), moment missing");
            return;
        }
        // Values are copied into this moment's own Date objects rather than shared; notified is
        // cleared so the copy always dispatches.
        if (equals(value)) return;
        if (gmt != null) gmt.setTime(value.gmt.getTime());
        localBuffer.setTime(value.localBuffer.getTime());
        live = value.live;
        dayPart = value.dayPart;
        timeZone = value.timeZone;
        localLock = value.localLock;
        notified = false;
        notifyChanged();
    }

    /**
     * Live moments compare only the zone; fixed ones compare gmt and zone; dayPart and localLock
     * are ignored.
     */
    public boolean equals(Object obj) {
        Moment m = (Moment) obj;
        if (live != m.live) return false;
        if (live) return timeZone == m.timeZone && timeZone == m.timeZone;
        if ((gmt == null) != (m.gmt == null)) return false;
        if (gmt != null) {
            if (!(gmt.getTime() == m.gmt.getTime())) return false;
        }
        if (timeZone != m.timeZone) return false;
        return true;
    }

    /**
     * Returns whether it dispatched; the event passed is null.
     */
    public boolean notifyChanged() {
        if (notified) return false;
        notified = true;
        changeSignal.dispatch(null);
        return true;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (isLive()) sb.append("live\n");
        sb.append("gmt=").append(getCurrentGmt()).append("\n");
        sb.append("local=").append(getLocalSnapshot()).append("\n");
        sb.append("timeZone=").append(getTimeZone()).append("\n");
        if (getLocalLock()) sb.append("localLock\n");
        sb.append("dayPart=").append(dayPart).append("\n");
        return sb.toString();
    }

    public boolean isToday() {
        // Today is the current time shifted by this moment's zone, not the stored gmt.
        Date today = DateUtils.nowPlusHours(getTimeZone());
        return DateUtils.differenceInDays(getEffectiveLocal(), today) == 0;
    }

    public boolean isTomorrow() {
        Date currentDate = DateUtils.nowPlusHours(getTimeZone());
        Date effectiveLocal = getEffectiveLocal();
        currentDate.setTime(currentDate.getTime() + 24*60*60*1000);
        return DateUtils.differenceInDays(effectiveLocal, currentDate) == 0;
    }

    public void invalidate() {
        notified = false;
    }

    public void clearCache() {
        invalidate();
        cachedDayStart = null;
    }

    public boolean isAtDayStart() {
        return DateUtils.differenceInDays(getEffectiveLocal(), getDayStart()) == 0;
    }

    public Date getDayStart() {
        // The cached Date is used until its expiry time, after which it is built again from the
        // current time.
        if (!Float.isNaN(cachedDayStartExpiry) && cachedDayStartExpiry <= System.currentTimeMillis()) cachedDayStart = null;
        if (cachedDayStart == null) {
            Date now = DateUtils.nowPlusHours(timeZone);
            long remainder = now.getTime() % (24*60*60*1000); // this is a UTC remainder
            long diff = remainder - now.getTimezoneOffset()*60L*1000L;
            // The expiry is the current time plus what remains of the day after diff.
            long v = (24 * 60 * 60 * 1000 - diff) + System.currentTimeMillis();
            cachedDayStart = now;
            cachedDayStartExpiry = v;
            DateUtils.normalizeTimezone(cachedDayStart);
        }
        // The cached object itself is returned, so callers share it.
        return cachedDayStart;
    }

}
