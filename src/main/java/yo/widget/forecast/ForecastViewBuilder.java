/*
 * Builds the Android RemoteViews for a forecast widget row: a container inflated from
 * config.dayLayout gets one child view per day, then an optional extra layout at the row's end,
 * then a time bar row. createRemoteViews runs buildRemoteViews and then updateTimeBar;
 * buildRemoteViews can also be used alone when no time bar is wanted. The number of days comes
 * from the available width capped by maxDays. Day 0 shows the location's current weather or a
 * "Today" label, and later days show the forecast at 15:00 local time. The setters only store
 * values, so they must be called before a build, and dayViews, cellCount and dayCount are
 * per-build state shared by the cell, shadow and background methods.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rs.lib.Log2;
import rs.lib.locale.RsLocale;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.unit.UnitSystems;

import yo.app.R;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.yodata.YoNumber;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.widget.WidgetIcons;
import yo.widget.remoteviews.RemoteViewsHelper;

public class ForecastViewBuilder {
   private final Context context;
   private Location location;
   private Moment moment;
   private ForecastConfig config;
   private ClickIntentFactory intentFactory;
   private ForecastTimeBar timeBar;
   /**
    * -1 means no cell is highlighted: no day index matches it, and updateShadows draws nothing for
    * it.
    */
   private int highlightedIndex = -1;
   private int selectedDay;
   /**
    * A value of 0 or less makes computeDayCount skip width measuring and use maxDays.
    */
   private int availableWidth = -1;
   private int height;
   private boolean showLiveCell = true;
   private int maxDays = 5;
   private RowDecorator rowDecorator;
   private boolean useAlternateLayout;
   private boolean highlightTimeBar = false;
   private boolean clickable = true;
   public static int defaultTextColor = 0xF7665E;
   public static int accentColor = 0xFDC5C1;
   @LayoutRes private int extraLayout;
   /**
    * Holds this build's cell views in day order, so index i is day i. It exists only so
    * updateShadows can reach a cell's neighbours, and it is cleared once shadows are done.
    */
   private List<RemoteViews> dayViews;
   private int cellCount;
   /**
    * Kept so applyCellBackground can tell which cell is last and give it the rounded right corner.
    */
   private int dayCount;

   public ForecastViewBuilder(Context context, Location location, Moment moment, ForecastConfig config, @NonNull ClickIntentFactory intentFactory, ForecastTimeBar.TimeBarListener listener) {
      this.context = context;
      this.location = location;
      this.moment = moment;
      this.config = config;
      this.intentFactory = intentFactory;
      // The time bar shares this builder's moment, location and config, and setConfig and
      // setClickable forward their changes to it.
      timeBar = new ForecastTimeBar(context, moment, location, this.config, listener);
   }

   public RemoteViews createRemoteViews() {
      // Day cells are built first and the time bar is added afterwards into its own row of the
      // same RemoteViews.
      RemoteViews rv = buildRemoteViews();
      updateTimeBar(rv);
      return rv;
   }

   public RemoteViews buildRemoteViews() {
      long timeMs = System.currentTimeMillis();

      RemoteViews rv = new RemoteViews(context.getPackageName(), config.dayLayout);
      // RemoteViews records this as an action, so the row starts empty whenever the views are
      // applied.
      rv.removeAllViews(R.id.forecast_row1);
      dayCount = computeDayCount();
      dayViews = new ArrayList<>(dayCount);
      cellCount = 0;
      // creates day cells
      for (int i = 0; i < dayCount; i++) {
         addDayCell(rv, i);
      }

      // updates shadows
      cellCount = dayViews.size();
      if (config.showShadows) {
         updateShadows();
      }

      if (Log2.debug) Log2.log("ForecastView", "getRemoteViews: day cells finished in %d ms", System.currentTimeMillis() - timeMs);

      // The cells are already attached to rv, so clearing only drops this builder's references to
      // them.
      dayViews.clear();

      // creates extra layout
      if (hasExtraLayout()) {
         // Added after the day loop so the extra layout sits at the end of the row.
         addExtraLayout(rv);
      }
      if (Log2.debug) {
         Log2.log("ForecastView", "getRemoteViews: finished in %d ms", System.currentTimeMillis() - timeMs);
      }

      return rv;
   }

   private boolean hasExtraLayout() {
      return extraLayout != 0;
   }

   private void updateTimeBar(RemoteViews rv) {
      rv.setViewVisibility(R.id.timeBar_row, showLiveCell ? View.VISIBLE : View.GONE);
      // Children are removed even when the bar is hidden, so no stale time bar content is left
      // behind.
      rv.removeAllViews(R.id.timeBar_row);

      if (showLiveCell) {
         timeBar.setHighlighted(highlightTimeBar);
         timeBar.update(rv);
      }
   }

   /**
    * The first cell takes the live cell width (or a normal cell width when there is no live cell),
    * and the remaining width fills whole day cells; the +1 counts that first cell. For example, a
    * width of 400 px with 100 px for the live cell and 60 px day cells gives 300 / 60 + 1 = 6,
    * which maxDays 5 caps to 5. If the remainder is negative, Java division truncates toward zero,
    * so -30 gives 0 + 1 = 1 cell and -70 gives -1 + 1 = 0 cells.
    */
   private int computeDayCount() {
      int dayCount;

      if (availableWidth <= 0) {
         dayCount = maxDays;
      }
      else {
         int dayCellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
         int liveCellWidth = dayCellWidth;
         if (showLiveCell) {
            liveCellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_width);
         }
         int additionalWidth = 0;
         if (hasExtraLayout()) {
            // The extra layout at the row's end reserves the config button's touch width.
            additionalWidth = context.getResources().getDimensionPixelSize(R.dimen.widget_config_button_touch_width);
         }

         int availableDayWidth = availableWidth - liveCellWidth - additionalWidth;
         dayCount = availableDayWidth / dayCellWidth + 1;
         dayCount = Math.min(dayCount, maxDays);
      }
      return dayCount;
   }

   /**
    * Shadows are drawn on the neighbours of the highlighted cell, not on the cell itself. This
    * reads dayViews, so it must run before dayViews is cleared in buildRemoteViews. Nothing is
    * drawn when the highlighted index is outside the cells or there are fewer than two cells.
    */
   private void updateShadows() {
      if (highlightedIndex >= cellCount || cellCount < 2) {
         return;
      }
      // An edge cell has only one neighbour, so only that neighbour's inner side gets a shadow,
      // plus the matching top corner.
      if (highlightedIndex == 0) {
         // first cell highlighted
         RemoteViewsHelper.setDrawable(dayViews.get(highlightedIndex + 1), R.id.left_shadow, R.drawable.day_cell_left_shadow);
         dayViews.get(highlightedIndex + 1).setViewVisibility(R.id.top_left_shadow, View.VISIBLE);
         RemoteViewsHelper.setDrawable(dayViews.get(highlightedIndex + 1), R.id.top_left_shadow, R.drawable.day_cell_top_left_shadow);

      } else if (highlightedIndex == cellCount - 1) {
         // last cell highlighted
         RemoteViewsHelper.setDrawable(dayViews.get(highlightedIndex - 1), R.id.right_shadow, R.drawable.day_cell_right_shadow);
         RemoteViewsHelper.setDrawable(dayViews.get(highlightedIndex - 1), R.id.top_right_shadow, R.drawable.day_cell_top_right_shadow);
         dayViews.get(highlightedIndex - 1).setViewVisibility(R.id.top_right_shadow, View.VISIBLE);

      } else if (highlightedIndex > 0) {
         // middle cell highlighted
         RemoteViewsHelper.setDrawable(dayViews.get(highlightedIndex - 1), R.id.right_shadow, R.drawable.day_cell_right_shadow);
         RemoteViewsHelper.setDrawable(dayViews.get(highlightedIndex + 1), R.id.left_shadow, R.drawable.day_cell_left_shadow);
         dayViews.get(highlightedIndex + 1).setViewVisibility(R.id.top_left_shadow, View.VISIBLE);
         RemoteViewsHelper.setDrawable(dayViews.get(highlightedIndex + 1), R.id.top_left_shadow, R.drawable.day_cell_top_left_shadow);
         RemoteViewsHelper.setDrawable(dayViews.get(highlightedIndex - 1), R.id.top_right_shadow, R.drawable.day_cell_top_right_shadow);
         dayViews.get(highlightedIndex - 1).setViewVisibility(R.id.top_right_shadow, View.VISIBLE);
      }
   }

   /**
    * Day -1 marks this as neither a real day nor highlighted, which lets applyCellBackground give
    * it the rounded right corner when it ends the row.
    */
   private void addExtraLayout(RemoteViews rv) {
      RemoteViews extraView = new RemoteViews(context.getPackageName(), extraLayout);

      applyCellBackground(extraView, R.id.day, -1, false);

      if (rowDecorator != null) {
         // The decorator runs after the background has been set, so it can override what
         // applyCellBackground did.
         rowDecorator.decorate(extraView);
      }

      rv.addView(R.id.forecast_row1, extraView);
   }

   private void addDayCell(RemoteViews rv, int day) {
      Location location = this.location;
      String id = location.getResolvedId();
      LocationInfo info = LocationInfoCollection.geti().get(id);

      Date rsDate = moment.getDayStart();
      // This stays at the current time for day 0, but day 0 passes null as the click date, and
      // applyTimeBarBackground ignores the date for today.
      Date d = new Date();

      // Highlighting exists only alongside the live cell; without it no cell is highlighted, and
      // every cell's click is created with openWeather true.
      boolean highlighted = showLiveCell && (day == highlightedIndex);
      boolean isToday = day == 0;
      int dayLayoutId;
      if (isToday) {
         dayLayoutId = config.todayLayout;
      } else {
         dayLayoutId = config.nightLayout;
      }

      RemoteViews dayRV = new RemoteViews(context.getPackageName(), dayLayoutId);

      if (isToday) {
         // Without the live cell, today is drawn like a forecast day but shows the current weather
         // and the "Today" label.
         if (!showLiveCell) {
            bindDay(dayRV, info, day, info.getTime(), true);
         } else {
            bindToday(dayRV, info);
         }
      } else {
         // 15:00 of the day that is "day" days after the moment's day
         d.setTime(DateUtils.toLocalMillis(rsDate) + 15 * 60 * 60 * 1000L + 24L * 60 * 60 * 1000 * day);
         bindDay(dayRV, info, day, d, false);
      }

      PendingIntent clickIntent;

      if (isToday) {
         clickIntent = intentFactory.createClickIntent(day, (highlighted || !showLiveCell), info, null);
      } else {
         clickIntent = intentFactory.createClickIntent(day, (highlighted || !showLiveCell), info, d);
      }

      // The alternate layout colours the whole container by that day's weather instead of using
      // the configured cell background.
      if (useAlternateLayout) {
         applyTimeBarBackground(dayRV, day, highlighted, isToday, location, d);
         if (clickable) {
             dayRV.setOnClickPendingIntent(R.id.day_container, clickIntent);
         }
      } else {
         applyCellBackground(dayRV, R.id.day, day, highlighted);

         if (clickable) {
             dayRV.setOnClickPendingIntent(R.id.day_container, clickIntent);
         }
      }

      // The corner shadows start hidden on every cell, and updateShadows turns them on for the
      // highlighted cell's neighbours once all cells exist. The highlighted cell shows a top
      // shadow, and the others get a bottom shadow drawable.
      if (config.showShadows) {
         dayRV.setViewVisibility(R.id.top_shadow_container, View.VISIBLE);
         dayRV.setViewVisibility(R.id.top_left_shadow, View.GONE);
         dayRV.setViewVisibility(R.id.top_right_shadow, View.GONE);
         dayRV.setViewVisibility(R.id.top_shadow, highlighted ? View.VISIBLE : View.INVISIBLE);
         if (highlighted) {
            RemoteViewsHelper.setDrawable(dayRV, R.id.top_shadow, R.drawable.day_cell_bottom_shadow);
         }
         if (!highlighted) {
            RemoteViewsHelper.setDrawable(dayRV, R.id.bottom_shadow, R.drawable.day_cell_bottom_shadow);
         }
      } else {
         dayRV.setViewVisibility(R.id.top_shadow, View.GONE);
      }

      if (highlighted) {
         // This runs after applyCellBackground, so the highlight colour wins over the normal
         // background of the day view.
         RemoteViewsHelper.setBackgroundColor(dayRV, R.id.day, config.dayBackground);
      }

      // With a custom background the colour is applied as a tinted image in applyCellBackground
      // instead, so it is not repeated on the root here.
      if (config.backgroundColor != null && !config.useCustomBackground) {
         RemoteViewsHelper.setBackgroundColor(dayRV, R.id.cell_root, config.backgroundColor);
      }

      rv.addView(R.id.forecast_row1, dayRV);
      // Views are added to rv and to dayViews in the same order, so updateShadows can find a
      // neighbour by day index.
      dayViews.add(dayRV);
   }

   public void setHighlightTimeBar(boolean highlight) {
      highlightTimeBar = highlight;
   }

   /**
    * Fills only labels; no weather is bound here, because the live cell is used for today's
    * conditions.
    */
   private void bindToday(RemoteViews rv, LocationInfo info) {
      rv.setTextViewText(R.id.today_name, RsLocale.translate("Today"));
      rv.setViewVisibility(R.id.today_name, View.VISIBLE);
      rv.setTextViewText(R.id.location_name, info.getName());
      rv.setViewVisibility(R.id.location_name, config.showLocationName ? View.VISIBLE : View.GONE);
      rv.setViewVisibility(R.id.today_date, config.showTodayDate ? View.VISIBLE : View.GONE);

      if (config.showTodayDate) {
         Date date = moment.getDayStart();
         String dayName = DateUtils.formatDayOfWeek(date, RsLocale.normalizeLocale(RsLocale.getCurrentLocale()));
         rv.setTextViewText(R.id.today_date, dayName);
         applyTextColor(rv, R.id.today_date, date);
      }

      if (this.config.textColor != null) {
         rv.setTextColor(R.id.location_name, this.config.textColor);
         rv.setTextColor(R.id.today_name, this.config.textColor);
      }
   }

   private int pickIcon(Weather weather, boolean night) {
      WeatherIconPicker weatherIconPicker = new WeatherIconPicker();
      // Always called with night false from bindDay, so forecast icons use the day variant.
      return weatherIconPicker.pickForDayTime(weather, night);
   }

   private String formatTemperature(YoNumber temperatureNumber, boolean expired) {
      float value = Float.NaN;
      String temperature;
      if (temperatureNumber != null) {
         value = temperatureNumber.getValue();
      }
      // "?" is shown for missing, expired or errored readings. Otherwise the unit system formats
      // the value, and a degree sign is added when that system's format has none.
      if (temperatureNumber == null || expired || temperatureNumber.error != null) {
         temperature = "?";
      } else {
         temperature = UnitSystems.getInstance().formatValue("temperature", value, false);
         if (!UnitSystems.getInstance().getSystem().hasDegreeSign()) {
            temperature += "°";
         }
      }
      return temperature;
   }

   /**
    * Today reads the location's current weather; other days look up the forecast point that covers
    * 15:00 local time and interpolate its temperature toward the next point.
    */
   private void bindDay(RemoteViews rv, LocationInfo info, int day, Date date, boolean today) {
      String dayName = DateUtils.formatDayOfWeek(date, RsLocale.normalizeLocale(RsLocale.getCurrentLocale()));
      if (today) {
         rv.setTextViewText(R.id.today_name, RsLocale.translate("Today"));
         rv.setViewVisibility(R.id.today_name, View.VISIBLE);
         applyTextColor(rv, R.id.today_name, date);
         rv.setViewVisibility(R.id.day_name, View.GONE);
      }
      else {
         applyTextColor(rv, R.id.day_name, date);
         rv.setTextViewText(R.id.day_name, dayName);
      }

      Weather weather;
      YoNumber temperatureNumber;

      Location location = this.location;
      WeatherPoint weatherPoint;
      float timeZone = location.getInfo().getTimeZone();
      if (today) {
         weather = location.weather.current.getWeather();
         temperatureNumber = weather.temperature;
      } else {
         ForecastWeather forecast = location.weather.forecast;
         Date d = DateUtils.cloneDate(date);
         DateUtils.normalizeTimezone(d);
         // 15:00 local time expressed in GMT
         float timeShift = 15 - timeZone;
         d.setTime(d.getTime() + (long)(timeShift * 3600000f));
         weatherPoint = forecast.findForecastPointForGmt(d);
         if (weatherPoint != null) {
            weather = weatherPoint.getWeather();
            // A fresh YoNumber is used so that interpolation does not change the temperature
            // stored in the forecast point.
            temperatureNumber = new YoNumber();
            temperatureNumber.setValue(weather.temperature.getValue());
            if (weatherPoint.getNext() != null) {
               long current = d.getTime();
               long start = weatherPoint.getStart().getTime();
               long finish = weatherPoint.getEnd().getTime();
               // Gives the position of 15:00 inside the point's span; for example, a point from
               // 12:00 to 18:00 gives (15 - 12) / (18 - 12) = 0.5. The last point has no next one,
               // so its own value is used as it is.
               float ratio = (float)(current - start) / (finish - start);
               temperatureNumber.interpolate(weatherPoint.getNext().getWeather().temperature, ratio);
            }
         }
         else {
            // When no forecast point covers the time, the temperature and icon keep whatever the
            // layout already shows.
            return;
         }
      }

      if (weather != null) {
         String temperature = formatTemperature(temperatureNumber, weather.isExpired());
         rv.setTextViewText(R.id.day_temperature, temperature);
         if (config.textColor != null) {
            rv.setTextColor(R.id.day_temperature, config.textColor);
         }
         rv.setViewVisibility(R.id.day_temperature, View.VISIBLE);

         int visibility = View.VISIBLE;
         if (!weather.have || weather.isExpired()) {
            // INVISIBLE keeps the icon's space, so the cell layout does not shift when data is
            // missing.
            visibility = View.INVISIBLE;
         }
         rv.setViewVisibility(R.id.day_weather_icon, visibility);
         if (visibility == View.VISIBLE) {
            int icon = pickIcon(weather, false);
            String iconSet = config.iconSet;
            // Picked icon ids are offsets added to the chosen icon set's default icon.
            WidgetIcons.applyIconStyle(rv, R.id.day_weather_icon, iconSet, icon + WidgetIcons.getDefaultIcon(iconSet));
         }
      }
   }

   /**
    * The weekend colour overrides textColor, and because weekendColor is a plain int it is applied
    * on any weekend date. On weekdays a null textColor leaves the layout's own colour.
    */
   private void applyTextColor(RemoteViews rv, int viewId, Date date) {
      Integer color = null;
      if (config.textColor != null) {
         color = config.textColor;
      }
      if (DateUtils.isWeekend(date)) {
         color = config.weekendColor;
      }

      if (color != null) {
         rv.setTextColor(viewId, color);
      }
   }

   /**
    * With a custom background, the view is an image tinted by the colour and faded by the alpha. A
    * highlighted day after today shifts the alpha by 0.2 toward the middle: 0.8 becomes 0.6 and
    * 0.5 becomes 0.7. Rounded corners go on day 0 (top left), on the last day when there is no
    * extra layout, or on the extra layout itself (top right). Without a custom background only the
    * day_container colour is set, and viewId is not used.
    */
   protected void applyCellBackground(RemoteViews rv, int viewId, int day, boolean highlighted) {
      if (config.useCustomBackground) {
         float alpha = config.backgroundAlpha;
         int color = config.backgroundColor;
         if (highlighted && day > 0) {
            color = config.backgroundColor;
            if (alpha > 0.6f) {
               alpha -= 0.2f;
            } else {
               alpha += 0.2f;
            }
         }

         rv.setInt(viewId, "setAlpha", (int) (alpha * 255));
         // The alpha is applied separately through setAlpha, so the tint colour is forced fully
         // opaque.
         rv.setInt(viewId, "setColorFilter", color | 0xFF000000);
         if (config.roundedCorners && day == 0) {
            rv.setImageViewResource(viewId, R.drawable.widget_rect_background_left_top_rounded);
         } else if (config.roundedCorners && day == dayCount - 1 && !hasExtraLayout()) {
            rv.setImageViewResource(viewId, R.drawable.widget_rect_background_right_top_rounded);
         } else if (config.roundedCorners && day == -1 && hasExtraLayout()) {
            rv.setImageViewResource(viewId, R.drawable.widget_rect_background_right_top_rounded);
         } else {
            rv.setImageViewResource(viewId, R.drawable.widget_rect_background);
         }
      } else {
         rv.setInt(R.id.day_container, "setBackgroundColor", config.backgroundColor);
      }
   }

   /**
    * For later days the date is moved back by the moment's time zone hours before the forecast
    * lookup; today uses the current weather. The chosen weather's colour is forced opaque.
    */
   protected void applyTimeBarBackground(RemoteViews rv, int day, boolean highlighted, boolean today, Location loc, Date date) {
      Weather weather;
      if (!today) {
         float timeZone = moment.getTimeZone();
         date = DateUtils.subtractHours(DateUtils.cloneDate(date), timeZone);
         weather = ForecastWeatherSelector.getWeatherForDate(loc.weather.forecast, date);
      } else {
         weather = loc.weather.current.weather;
      }

      rv.setInt(R.id.day_container, "setBackgroundColor", ForecastWeatherSelector.getWeatherColor(weather) | 0xFF000000);
   }

   public void setHeight(int height) {
      this.height = height;
   }

   public int getHeight() {
      return height;
   }

   public void setAvailableWidth(int availableWidth) {
      // A value of 0 or less tells computeDayCount to use maxDays.
      this.availableWidth = availableWidth;
   }

   public int getAvailableWidth() {
      return availableWidth;
   }

   public int getSelectedDay() {
      return selectedDay;
   }

   public void setSelectedDay(int selectedDay) {
      this.selectedDay = selectedDay;
   }

   public void setShowLiveCell(boolean showLiveCell) {
      this.showLiveCell = showLiveCell;
   }

   public void setMaxDays(int maxDays) {
      this.maxDays = maxDays;
   }

   public void setHighlightedIndex(int highlightedIndex) {
      // Pass -1 for no highlight; the index counts day cells from 0.
      this.highlightedIndex = highlightedIndex;
   }

   public void setExtraLayout(@LayoutRes int extraLayout) {
      this.extraLayout = extraLayout;
   }

   public void setRowDecorator(RowDecorator decorator) {
      rowDecorator = decorator;
   }

   public ForecastConfig getConfig() {
      return config;
   }

   public void setConfig(ForecastConfig config) {
      this.config = config;
      // Forwarded so the time bar and the day cells render with the same config.
      timeBar.setConfig(config);
   }

   public void setClickable(boolean clickable) {
      this.clickable = clickable;
      // Disables the time bar's clicks together with the day cells.
      if(timeBar != null) {
         timeBar.setEnabled(clickable);
      }
   }

   /**
    * Mutable settings read during a build; changing a field affects only later builds.
    */
   public static class ForecastConfig {
      @LayoutRes public int dayLayout;
      @LayoutRes public int compactLayout;
      @LayoutRes public int todayLayout;
      @LayoutRes public int nightLayout;

      public boolean showTodayDate;
      public int weekendColor;
      /**
       * Null keeps the colours defined in the layouts.
       */
      public Integer textColor;
      public boolean showLocationName = true;
      public String iconSet;
      public boolean showShadows;
      /**
       * Used as the tint colour with a custom background and as the container or root colour
       * without one.
       */
      public Integer backgroundColor = 0;
      public boolean useCustomBackground;
      public int dayBackground;
      /**
       * Expected in 0..1, because applyCellBackground multiplies it by 255 for setAlpha.
       */
      public float backgroundAlpha;
      public int currentTimeColor;
      public boolean roundedCorners;
      public String styleId;
      public int fontSize;
   }

   /**
    * Applied only to the extra layout, after its background has been set.
    */
   public interface RowDecorator {
      void decorate(RemoteViews rv);
   }

   public interface ClickIntentFactory {
      /**
       * day is the cell index, and date is null for day 0 and the 15:00 time of the cell's day for
       * later days. openWeather is true for the highlighted cell or when there is no live cell.
       */
      PendingIntent createClickIntent(int day, boolean openWeather, LocationInfo info, Date date);
   }

}
