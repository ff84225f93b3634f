/*
 * Decides how many of a building's windows are lit. updateRooms combines a darkness factor from
 * civil twilight at the location with a waking-hours factor that depends on dwelling or business
 * type, and stores the result as roomLitCount on the window sheet. A Moment supplies the local
 * time: each change, and a 60-second live timer, re-run reflectMoment, which rebuilds the rise/set
 * calculator when the day changes. A second timer, fired at random intervals, shifts
 * roomIndexOffset by one so single lights appear to switch. Both timers run only while play is on,
 * and setMoment must come first because the updates read the moment.
 */
package yo.lib.effects.building.lights;

import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.riseset.RiseSetCalculator;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.util.Timer;

import yo.lib.model.location.LocationConstants;
import yo.lib.model.location.LocationInfo;

public class BuildingLights extends DisplayObjectContainer {
   private static final boolean DEBUG_ON = false;
   /**
    * Hours over which lighting ramps around wake and sleep times.
    */
   protected static final float SLEEP_WAKE_RADIUS = 2.0F;
   protected static final float TIME_AVERAGE_WAKE = 8.0F;
   protected static final float TIME_AVERAGE_SLEEP = 22.5F;
   protected static final float TIME_BUSINESS_AVERAGE_START = 9.0F;
   protected static final float TIME_BUSINESS_AVERAGE_END = 18.0F;
   protected static final float OFF_DWELLING_P = 0.2F;
   protected static final float OFF_BUSINESS_WORKDAY_P = 0.0F;
   protected static final float OFF_BUSINESS_WEEKEND_P = 0.9F;
   protected static final float DWELLING_VACANT_PERCENT = 0.2F;
   public static final int TYPE_DWELLING = 1;
   public static final int TYPE_BUSINESS = 2;
   protected Moment myMoment;
   protected RiseSetCalculator myCivilianRiseSet;
   public int type;
   /**
    * Day of week as from Date.getDay, 0 for Sunday to 6 for Saturday; NaN until a date is
    * reflected.
    */
   private float myDay;
   private boolean myIsPlay;
   /**
    * NaN selects the built-in defaults in getTimeAverageSleep and getTimeAverageWake.
    */
   public float myTimeAverageSleep;
   public float myTimeAverageWake;
   protected float mySleepWakeRadius;
   protected float myLightSwitchPercent;
   protected float myOffP;
   protected float myVacantP;
   private LocationInfo myLocationInfo;
   protected Date myDate;
   public BuildingWindowSheet windowSheet;
   private Timer myTimer;
   private Timer myLiveTimer;
   private EventListener onMomentChange = new EventListener() {
      @Override
      public void onEvent(Event event) {
         BuildingLights.this.onMomentChange();
      }
   };
   private EventListener tickUpdate = new EventListener() {
      @Override
      public void onEvent(Event event) {
         if(BuildingLights.this.myMoment != null) {
            // Rooms are recomputed only for a live moment; otherwise only the switch and
            // rescheduling happen.
            if(BuildingLights.this.myMoment.isLive()) {
               BuildingLights.this.updateRooms();
            }

            // Shifting the offset by one changes which windows are lit without changing how many.
            BuildingLights.this.switchLights(1);
            BuildingLights.this.scheduleTick();
         }
      }
   };
   private EventListener tickLive = new EventListener() {
      @Override
      public void onEvent(Event event) {
         BuildingLights.this.reflectMoment();
      }
   };

   public BuildingLights(int windowCount) {
      this.type = TYPE_DWELLING;
      this.myDay = Float.NaN;
      this.myIsPlay = false;
      this.myTimeAverageSleep = Float.NaN;
      this.myTimeAverageWake = Float.NaN;
      this.mySleepWakeRadius = SLEEP_WAKE_RADIUS;
      this.myLightSwitchPercent = 0.1F;
      this.myOffP = OFF_DWELLING_P;
      this.myVacantP = 0.0F;
      this.myLocationInfo = LocationConstants.OXFORD_INFO;
      this.myDate = null;
      this.windowSheet = new BuildingWindowSheet(windowCount);
      this.addChild(this.windowSheet);
      // Random-interval timer for single light switches; the 60000 ms one re-reads a live moment
      // each minute.
      this.myTimer = new Timer(1000L, 1);
      this.myTimer.tickDispatcher.add(this.tickUpdate);
      this.myLiveTimer = new Timer(60000L, 1);
      this.myLiveTimer.tickDispatcher.add(this.tickLive);
   }

   @Override
   protected void doBeforeChildrenDispose() {
      if(this.windowSheet != null) {
         this.windowSheet.dispose();
         this.windowSheet = null;
      }

   }

   @Override
   protected void doDispose() {
      if(this.myMoment != null) {
         this.myMoment.changeSignal.remove(this.onMomentChange);
         this.myMoment = null;
      }

      this.myTimer.stop();
      this.myTimer.tickDispatcher.remove(this.tickUpdate);
      this.myTimer = null;
      this.myLiveTimer.stop();
      this.myLiveTimer.tickDispatcher.remove(this.tickLive);
      this.myLiveTimer = null;
   }

   public void setMoment(Moment moment) {
      if(this.myMoment != moment) {
         if(this.myMoment != null) {
            this.myMoment.changeSignal.remove(this.onMomentChange);
         }

         this.myMoment = moment;
         // moment must not be null; it is reflected at once so counts are valid before the first
         // change event.
         this.myMoment.changeSignal.add(this.onMomentChange);
         this.onMomentChange();
      }

   }

   private void onMomentChange() {
      this.reflectMoment();
   }

   protected float getRealHour() {
      return DateUtils.hourOfDay(this.myMoment.getEffectiveLocal());
   }

   public void setLocationInfo(LocationInfo locationInfo) {
      // Only a new id triggers work, and updateRooms reads the moment, so setMoment must be called
      // first.
      if(this.myLocationInfo.getId() != locationInfo.getId()) {
         this.myLocationInfo = locationInfo;
         this.updateCivilianRiseSet();
         this.updateRooms();
      }

   }

   public void updateAirColorTransform(float[] colorTransform) {
      if(this.windowSheet != null) {
         this.windowSheet.updateAirColorTransform(colorTransform);
      }

   }

   private void updateCivilianRiseSet() {
      this.myCivilianRiseSet = new RiseSetCalculator(this.myLocationInfo.getEarthPosition(), this.myDate, this.myLocationInfo.getTimeZone(), "civilianTwilight");
   }

   private void scheduleTick() {
      if(this.windowSheet != null) {
         int roomLitCount = this.windowSheet.roomLitCount;
         long delay = 0L;
         if(roomLitCount != 0) {
            // The 600000 / lit quotient is truncated before scaling by a random fraction: 10 lit
            // rooms give a delay below 60000 ms.
            delay = (long)((long)(600000.0F / roomLitCount) * Math.random());
         }

         // No lit rooms, or a draw of zero, falls back to 300000 ms.
         if(delay == 0L) {
            delay = 300000L;
         }

         this.myTimer.setDelay(delay);
         // Reset restarts the countdown; the timer runs only while playing.
         this.myTimer.reset();
         this.myTimer.setRunning(this.myIsPlay);
      }
   }

   private void reflectMoment() {
      Date date = this.myMoment.getEffectiveLocal();
      long oldDay = DateUtils.daysSinceEpoch(this.myDate);
      long newDay = DateUtils.daysSinceEpoch(date);
      // The rise/set calculator is rebuilt only on a new day; the date is cloned so later changes
      // to the moment's date object do not affect it.
      if(oldDay != newDay) {
         this.myDate = DateUtils.cloneDate(date);
         this.myDay = (float)date.getDay();
         this.updateCivilianRiseSet();
      }

      this.updateRooms();
      this.scheduleTick();
   }

   private void switchLights(int offset) {
      if(this.windowSheet != null) {
         this.windowSheet.roomIndexOffset += offset;
      }

   }

   private void updateRooms() {
      if(this.windowSheet != null) {
         // Rise and set times must exist, built by reflectMoment on a new day or by
         // setLocationInfo.
         if(this.myCivilianRiseSet == null) {
            throw new RuntimeException("myCivilianRiseSet is null, locationInfo=" + this.myLocationInfo.toString() + ", myDate=" + this.myDate);
         } else {
            float hour = this.getRealHour();
            float setHours = (float)this.myCivilianRiseSet.getSetHours();
            float riseHours = (float)this.myCivilianRiseSet.getRiseHours();
            float riseSetRadius = this.getRiseSetRadius();
            // The window runs from set to rise, so darkPercent is 1 at night and 0 in daytime.
            float darkPercent = this.computeLightPercent(hour, setHours, riseHours, riseSetRadius);
            float wakeHours = this.getTimeAverageWake();
            float sleepHours = this.getTimeAverageSleep();
            float awakePercent = this.computeLightPercent(this.getRealHour(), wakeHours, sleepHours, SLEEP_WAKE_RADIUS);
            if(this.type == TYPE_DWELLING) {
            }

            // At least 10% of windows count as occupied even in sleeping hours; dwellings are then
            // capped at 40%.
            float maxPercent = Math.max(0.1F, awakePercent);
            float litPercent;
            if(this.type == TYPE_DWELLING) {
               litPercent = Math.min(maxPercent, 0.4F);
            } else {
               litPercent = maxPercent;
            }

            float totalPercent = litPercent * darkPercent;
            int windowCount = this.windowSheet.getWindowCount();
            // e.g. a dwelling at 21:00 with set 19 and rise 6 is fully dark, awake is 0.875,
            // capped to 0.4, so 50 windows give 20 lit.
            int litCount = Math.round(totalPercent * windowCount);
            this.windowSheet.roomLitCount = litCount;
         }
      }
   }

   // 1 inside the interval widened by radius, ramping linearly over 2 * radius at both ends, 0 outside
   private float computeLightPercent(float hour, float start, float end, float radius) {
      float percent = 1.0F;
      float from = start - radius;
      float to = end + radius;
      // Wrapping keeps from in 0..24 and to after from, so a window crossing midnight, such as
      // 17.2 to 31.8, is one range.
      if(from < 0.0F) {
         from += 24.0F;
      }

      if(to < from) {
         to += 24.0F;
      }

      // Hours before from belong to the next day, e.g. 3:00 becomes 27.
      if(hour < from) {
         hour += 24.0F;
      }

      // Both ends are excluded, so an hour equal to from gives 0.
      if(from < hour && hour < to) {
         float untilEnd = to - hour;
         // e.g. hour 21 in 6..24.5 with radius 2: untilEnd 3.5 < 4 gives 0.875.
         if(untilEnd < radius * 2.0F) {
            percent = 1.0F * untilEnd / (radius * 2.0F);
         } else {
            float sinceStart = hour - from;
            if(sinceStart < radius * 2.0F) {
               percent = 1.0F * sinceStart / (radius * 2.0F);
            }
         }
      } else {
         percent = 0.0F;
      }

      return percent;
   }

   private void validateTimer() {
      // Both timers follow play; scheduleTick restarts only the switch timer.
      this.myTimer.setRunning(this.myIsPlay);
      this.myLiveTimer.setRunning(this.myIsPlay);
   }

   public void setPlay(boolean play) {
      if(this.myIsPlay != play) {
         this.myIsPlay = play;
         this.validateTimer();
      }

   }

   public boolean getPlay() {
      return this.myIsPlay;
   }

   protected float getRiseSetRadius() {
      // In hours; the twilight ramp therefore spans about 3.67 hours at each end.
      return 1.8333333F;
   }

   protected float getTimeAverageSleep() {
      float sleepHours;
      if(!Float.isNaN(this.myTimeAverageSleep)) {
         sleepHours = this.myTimeAverageSleep;
      } else {
         sleepHours = TIME_AVERAGE_SLEEP;
         if(this.isWeekendTomorrow()) {
            sleepHours = TIME_AVERAGE_SLEEP;
         }

         if(this.type == TYPE_BUSINESS) {
            // Businesses close at 18, or 17 on day 1 (Monday).
            sleepHours = TIME_BUSINESS_AVERAGE_END;
            if(this.myDay == 1.0F) {
               sleepHours = TIME_BUSINESS_AVERAGE_END - 1.0F;
            }
         }
      }

      return sleepHours;
   }

   protected float getTimeAverageWake() {
      float wakeHours;
      if(!Float.isNaN(this.myTimeAverageWake)) {
         wakeHours = this.myTimeAverageWake;
      } else {
         wakeHours = TIME_AVERAGE_WAKE;
         if(this.isWeekendTomorrow()) {
            wakeHours = TIME_AVERAGE_WAKE;
         }

         if(this.type == TYPE_BUSINESS) {
            // Businesses open at 9, or 11 on day 1 (Monday).
            wakeHours = TIME_BUSINESS_AVERAGE_START;
            if(this.myDay == 1.0F) {
               wakeHours = TIME_BUSINESS_AVERAGE_START + 2.0F;
            }
         }
      }

      return wakeHours;
   }

   protected boolean isWeekend() {
      // Saturday or Sunday.
      return this.myDay == 6.0F || this.myDay == 0.0F;
   }

   private boolean isWeekendTomorrow() {
      // Friday or Saturday.
      return this.myDay == 5.0F || this.myDay == 6.0F;
   }
}
