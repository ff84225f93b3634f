/*
 * Builds a one-day forecast bar of nine RemoteViews cells, three hours apart from 0 to 24, and
 * adds them to a parent row. update() drives every step: it rebuilds the cells and fixes the start
 * date, the now cell and the current cell. It then picks each cell's weather and builds each
 * cell's time, temperature, icon, optional sky background, style and click intent, then hides
 * repeated icons and may show a banner. The steps share state through fields: cells, startDate,
 * currentIndex, nowIndex and the scratch tempDate. So currentIndex must be set before any cell is
 * built, and icons are thinned only after all cells exist.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import rs.lib.Log2;
import rs.lib.AppContext;
import rs.lib.locale.RsLocale;
import rs.lib.riseset.SunMoonCalculator;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.unit.UnitSystems;

import yo.app.R;
import yo.host.model.HostModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.widget.WidgetIcons;
import yo.widget.remoteviews.RemoteViewsHelper;

public class ForecastTimeBar {
    public static String TAG = "ForecastTimeBarView";
    private Context context;
    private Location location;
    private Moment moment;
    private Cell[] cells;
    private Date startDate;
    private ForecastViewBuilder.ForecastConfig config;
    private WeatherIconPicker iconPicker;
    private SunMoonCalculator sunCalculator;
    private boolean useBackgroundHolder;
    private int themeIndex;
    /**
     * Cell index of the moment's own hour, set only when the moment has no day part and is not
     * live; -1 otherwise.
     */
    private int nowIndex = -1;
    private TimeBarListener listener;
    /**
     * Scratch date reused by getCellDate, setClickIntent and formatTime; each call overwrites the
     * value the previous caller got back.
     */
    private Date tempDate = new Date();
    /**
     * Cell holding the present hour, or -1 when the moment is not at day start; cells left of it
     * count as past.
     */
    private int currentIndex = -1;
    private boolean hasCurrentPoint;
    /**
     * Kept across loop steps in updateIcons; cell 0 never matches a previous cell, so each pass
     * starts by resetting it to 0.
     */
    private int lastChangeIndex = -1;
    private boolean hasPrecipitation = false;
    private boolean enabled = true;
    private boolean showBanner;

    public ForecastTimeBar(Context context, Moment moment, Location location, ForecastViewBuilder.ForecastConfig config, TimeBarListener listener) {
        this.context = context;
        this.moment = moment;
        this.location = location;
        this.sunCalculator = new SunMoonCalculator();
        this.listener = listener;
        this.iconPicker = new WeatherIconPicker();
        this.config = config;
    }

    public void update(RemoteViews parent) {
        // Base offset added to every day/night icon id, so one picker result maps into the
        // configured icon set.
        this.themeIndex = WidgetIcons.getDefaultIcon(this.config.iconSet);
        long startTime = System.currentTimeMillis();

        parent.removeAllViews(R.id.timeBar_row);
        createCells();

        startDate = moment.getEffectiveLocal();

        nowIndex = -1;
        // Only a fixed, non-live moment without a day part marks a now cell; otherwise nowIndex
        // stays -1 and no cell is styled as actual.
        boolean currentMoment = moment.getDayPart() == null && !moment.isLive();
        if (currentMoment) {
            nowIndex = toCellIndex(DateUtils.hourOfDay(this.startDate));
        }
        // Must run before updateWeather and updateCell, which both branch on currentIndex.
        currentIndex = findCurrentIndex();
        hasCurrentPoint = currentIndex >= 0;

        updateWeather();
        for (int i = 0; i < cells.length; i++) {
            updateCell(parent, cells[i], i);
        }

        updateIcons();

        // The banner shows whenever it is enabled and the bar lacks either a current point or
        // precipitation, the same condition under which shouldShowCells hides temperatures and
        // icons.
        if (showBanner && (!hasCurrentPoint || !hasPrecipitation)) {
            parent.setViewVisibility(R.id.banner, View.VISIBLE);
            parent.setTextViewText(R.id.banner, RsLocale.translate("Available in Full Version"));
            parent.setOnClickPendingIntent(R.id.banner, createBannerIntent());
        }

        // Replaces the cells with fresh ones, so no per-update weather, icon or view reference
        // outlives this call.
        createCells();
        if (Log2.verbose) Log2.log(TAG, "update: finished in %d ms", System.currentTimeMillis() - startTime);
    }

    // Hides icons that repeat the previous cell's icon, keeping some of them for readability
    private void updateIcons() {
        // With the banner hiding cell content, icons are left untouched.
        if (!this.shouldShowCells()) {
            return;
        }
        String iconSet = this.config.iconSet;
        for (int i = 0; i < cells.length; i++) {
            boolean isCurrent = i == currentIndex;
            int iconIndex = cells[i].iconResource;
            boolean hasIcon = iconIndex != -1;
            boolean isFirst = i == 0;
            boolean isSameAsPrevious = false;
            if (!isFirst && !isCurrent) {
                isSameAsPrevious = iconIndex == cells[i - 1].iconResource;
            }

            // Moves the run start to i whenever the icon changes, so i - lastChangeIndex counts
            // cells since the change.
            this.lastChangeIndex = isSameAsPrevious ? this.lastChangeIndex : i;
            // Future means more than two cells after the current one, or past cell 1 when there is
            // no current cell.
            boolean isFuture = i < currentIndex ? false : (currentIndex >= 0 ? i - currentIndex > 2 : i > 1);
            boolean isEvenOccurrenceAfterChange = isFuture && isSameAsPrevious && (((i-lastChangeIndex) % 2) == 0);
            // Reading cells[i - 2] cannot go below zero: isFuture already needs i > 1, or i >
            // currentIndex + 2 when a current cell exists.
            boolean isRepeated = isFuture && isSameAsPrevious && iconIndex == cells[i -2].iconResource;

            boolean hasPrecipitation = cells[i].hasPrecipitation;
            RemoteViews cellView = cells[i].views;
            if (cellView == null) {
                continue;
            }
            boolean isLast = i < cells.length - 1 ? cells[i+ 1].iconResource != iconIndex : true;

            // Example with no current cell and four equal icons: cell 0 shows as first, cell 1
            // hides, cell 2 shows since it is two after the change, and cell 3 hides because it
            // repeats cell 1. Precipitation always keeps an icon.
            boolean useIcon = hasIcon && (hasPrecipitation || isCurrent || isFirst || !isSameAsPrevious || (isSameAsPrevious && (isFuture && isEvenOccurrenceAfterChange || isLast && !isRepeated)));
            if (useIcon) {
                cellView.setViewVisibility(R.id.i, View.VISIBLE);
                WidgetIcons.applyIconStyle(cellView, R.id.i, iconSet, iconIndex);
            } else {
                cellView.setViewVisibility(R.id.i, View.INVISIBLE);
            }
        }
    }

    private void updateCell(RemoteViews parent, Cell cell, int index) {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.forecast_notification_time_cell);

        updateTime(view, index);
        updateTemperature(view, index);
        updateWeatherIcon(view, index);
        if (useBackgroundHolder) {
            this.updateBackground(view, cell, index, currentIndex);
        }

        // Compares an integer hour with the cell's float hour, so only starts at 0, 3, 6 and so on
        // up to 21 match a cell exactly.
        boolean isActual = DateUtils.hourOfDay(this.startDate) == cells[index].hour;
        // Cell 24 also counts when it is the now cell, and nothing counts as actual without a now
        // cell.
        isActual = (cells[index].hour == 24 && this.nowIndex == index || isActual) && this.nowIndex != -1;
        styleCell(view, R.id.cell, index, isActual);

        if (this.config.backgroundColor != null && !this.config.useCustomBackground) {
            RemoteViewsHelper.setBackgroundColor(view, R.id.cell_parent, this.config.backgroundColor);
        }

        setClickIntent(view, index);
        RemoteViewsHelper.setBackgroundColor(view, R.id.cell, this.config.dayBackground);

        cells[index].views = view;
        parent.addView(R.id.timeBar_row, view);
    }

    private void setClickIntent(RemoteViews view, int index) {
        // Past cells and a disabled bar get no click action.
        if (index < currentIndex || !this.enabled) {
            return;
        }

        Date cellStartDate;
        if (index > currentIndex) {
            long startTimeMillis = DateUtils.toLocalMillis(this.startDate);
            float hour =cells[index].hour;
            // Hour 24 becomes 23 h 59 min, so the last cell's start stays on the same local day;
            // for example, cell 8 gets start + 23.983 h.
            hour = hour == 24 ? hour - 1f/60f : hour;

            tempDate.setTime(startTimeMillis + (long) (hour * (60 * 60 * 1000)));
            cellStartDate = tempDate;
        } else {
            cellStartDate = null;
        }

        // Without a now cell the current cell is flagged; with one, only the now cell is.
        boolean isCurrent = index == currentIndex && nowIndex == -1 || index == nowIndex;
        // The current cell passes a null start time; later cells pass the shared tempDate.
        view.setOnClickPendingIntent(R.id.cell, listener.createCellIntent(index, isCurrent, location.getInfo(), cellStartDate));

    }

    private void updateWeatherIcon(RemoteViews view, int index) {
        boolean isCurrent = index == currentIndex;

        boolean havePrecipitation = false;
        // Past cells get no icon; with currentIndex -1 every cell qualifies.
        if (index >= currentIndex) {
            boolean isNight = isNight(index);
            String weatherIconId = null;
            // At day start the current cell uses observed weather and never sets precipitation.
            if (moment.isAtDayStart() && isCurrent) {
                weatherIconId = iconPicker.pickWeatherId(location.weather.current.weather);
            } else {
                ForecastWeather fwProvider = this.location.weather.forecast;
                ArrayList<WeatherPoint> points = fwProvider.forecastPoints;
                // Looks up the forecast point by the cell's GMT time from getCellDate; -1 leaves
                // the cell without an icon.
                int pointIndex = fwProvider.findForecastPointIndexForGmt(getCellDate(index));

                if (pointIndex != -1) {
                    WeatherPoint point = points.get(pointIndex);
                    havePrecipitation = point.getWeather().sky.precipitation.have();
                    weatherIconId = iconPicker.pickWeatherId(point.getWeather());
                } else {
                    weatherIconId = null;
                }
            }

            if (weatherIconId != null) {
                int iconIndex = toDayTimeIconId(weatherIconId, isNight);
                // The icon is stored only when a weather id was found; otherwise iconResource
                // keeps -1, which updateIcons treats as no icon.
                cells[index].iconResource = iconIndex + themeIndex;
                cells[index].hasPrecipitation = havePrecipitation;
            }
        }
    }

    private PendingIntent createBannerIntent() {
        String url = HostModel.getRateUrl();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        // Falls back to a fixed store page when no installed activity can open the rate URL.
        if (getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_ALL) == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app"));
        }
        // Fixed request code 31 with FLAG_UPDATE_CURRENT makes each call replace the extras of the
        // same pending intent.
        return PendingIntent.getActivity(getContext(), 31, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private int findCurrentIndex() {
        if (!this.moment.isAtDayStart()) {
            return -1;
        }

        // Maps the present hour in the moment's time zone to a cell; for example, 14:00 gives
        // (int)(14 / 25 * 9) = 5.
        return toCellIndex(DateUtils.hourOfDay(DateUtils.nowPlusHours(moment.getTimeZone())));
    }

    private Date getCellDate(int index) {
        // Turns the cell's local time into GMT by subtracting the zone offset; with offset +3,
        // cell 4 becomes start + 12 h - 3 h = start + 9 h.
        long startTimeMillis = DateUtils.toLocalMillis(this.startDate);
        long timezoneMillis = (long) (this.moment.getTimeZone() * (60 * 60 * 1000));
        tempDate.setTime(startTimeMillis + (long) (this.cells[index].hour * (60 * 60 * 1000)) - timezoneMillis);
        return tempDate;
    }

    private boolean isNight(int index) {
        LocationInfo info = this.location.getInfo();
        this.sunCalculator.setDate(getCellDate(index));
        final double sunAltitude = this.sunCalculator.getSunAltAz(info.getEarthPosition()).altitude;
        // Night means the sun is below the horizon at the cell's time and place.
        return sunAltitude < 0 ? true : false;
    }

    private void updateTemperature(RemoteViews view, int index) {
        float t = Float.NaN;

        // At day start the current cell shows observed temperature unless that reading is expired.
        if (moment.isAtDayStart() && index == currentIndex) {
            Weather weather = this.location.weather.current.weather;
            float temperature = weather.temperature.value;
            if (!weather.isExpired()) {
                t = temperature;
            }
        }
        else if (!moment.isAtDayStart() || index >= currentIndex) {
            t = this.location.weather.forecast.findTemperatureForGmt(getCellDate(index));
        }

        boolean hasTemperature = !Float.isNaN(t);
        // The temperature also hides while the banner covers the cells.
        hasTemperature = shouldShowCells() & hasTemperature;
        if (hasTemperature) {
            view.setTextViewText(R.id.t, formatTemperature(t));

            if (this.config.textColor != null) {
                view.setTextColor(R.id.t, this.config.textColor);
            }
            view.setViewVisibility(R.id.t, ViewGroup.VISIBLE);
        }
        else {
            view.setViewVisibility(R.id.t, ViewGroup.INVISIBLE);
        }

    }

    private boolean shouldShowCells() {
        // True when the banner is off, or when a current point and precipitation both exist.
        return !this.showBanner || this.hasCurrentPoint && this.hasPrecipitation;
    }

    private void updateTime(RemoteViews view, int index) {
        String timeText = formatTime(indexToHour(index));

        // Past labels except the first cell's collapse to GONE, leaving only the start label and
        // the current marker on the left.
        if (index < currentIndex && index > 0) {
            timeText = "";
        }

        Integer color = null;
        if (this.config.textColor != null) {
            color = this.config.textColor;
        }

        if (index == currentIndex) {
            // The current cell shows a filled circle instead of a time, in the current-time
            // colour.
            timeText = "\u25CF";
            color = this.config.currentTimeColor;
        }
        view.setViewVisibility(R.id.time, "".equals(timeText) ? ViewGroup.GONE : ViewGroup.VISIBLE);
        view.setTextViewText(R.id.time,  timeText);

        if (color != null) {
            // Alpha is 128 unless a custom background is at most 40% opaque; then it is 255 *
            // min(1 - a, 0.9), so a = 0.2 gives 204 and a = 0 gives 230.
            int alpha = this.config.useCustomBackground && this.config.backgroundAlpha <= 0.4f ? Math.round(255 * Math.min(1 - this.config.backgroundAlpha, 0.9f)) : 128;
            // Replaces only the top byte of the colour with the computed alpha.
            color = (alpha << 24) | (color & 0x00ffffff);
            view.setTextColor(R.id.time, color);
        }
    }

    private void updateWeather() {
        Date startDate = this.startDate;
        float timezoneOffset = this.moment.getTimeZone();
        Calendar c = Calendar.getInstance();
        c.setTime(startDate);
        // Clears minutes and smaller so each cell lands on a whole hour of the start day.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < this.cells.length; i++) {
            // Hour 24 goes to a lenient Calendar and becomes the next day's midnight.
            c.set(Calendar.HOUR_OF_DAY, (int) cells[i].hour);
            // Shifts local cell time to GMT before the forecast lookups.
            Date gmtDate = DateUtils.subtractHours(c.getTime(), timezoneOffset);
            Location location = this.location;
            Weather weather = null;
            if (i == this.currentIndex) {
                weather = location.weather.current.weather;
            }
            else {
                weather = ForecastWeatherSelector.getWeatherForDate(location.weather.forecast, gmtDate);
                // Only past cells fall back to the nearest point, then to the current weather;
                // future cells may stay null.
                if (weather == null && i < this.currentIndex) {
                    weather = this.findWeather(location.weather.forecast, gmtDate);
                    if (weather == null) {
                        weather = location.weather.current.weather;
                    }

                }
            }

            cells[i].weather = weather;
        }
    }

    private void updateBackground(RemoteViews view, Cell cell, int index, int currentIndex) {
        RemoteViews backgroundView = createBackgroundViews(index, currentIndex);
        view.removeAllViews(R.id.background_holder);
        view.addView(R.id.background_holder, backgroundView);
    }

    /**
     * Tries an exact GMT match first, then scans the points in list order for the nearest one.
     */
    private Weather findWeather(ForecastWeather forecastWeather, Date date) {
        ArrayList<WeatherPoint> points = forecastWeather.forecastPoints;
        Weather result = forecastWeather.findWeatherForGmt(date);
        if (result == null) {
            WeatherPoint previousPoint = null;
            for (int i = 0; i < points.size(); i++) {
                WeatherPoint point = points.get(i);
                // Both ends of a point are inclusive.
                if ((date.equals(point.getStart()) || date.after(point.getStart())) && (date.equals(point.getEnd()) || date.before(point.getEnd()))) {
                    return point.getWeather();
                }
                else if (date.before(point.getStart())) {
                    if (previousPoint == null) {
                        // A date before the first point takes the first point.
                        return point.getWeather();
                    }
                    else {
                        long dt1 = date.getTime() - previousPoint.getEnd().getTime();
                        long dt2 = point.getStart().getTime() - date.getTime();
                        // In a gap the closer neighbour wins, ties go to the earlier one; with a
                        // previous end at 12:00 and a next start at 15:00, 13:00 picks the
                        // previous point. A date after every point returns null.
                        return dt1 <= dt2 ? previousPoint.getWeather() : point.getWeather();
                    }
                }

                previousPoint = point;
            }
        }
        return result;
    }

    protected RemoteViews createBackgroundViews(int index, int currentIndex) {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.forecast_notification_time_cell_background);

        CellBackground background = this.computeBackground(index, currentIndex);
        CellBackground foreground = this.computeForeground(index, currentIndex);

        applyBackground(view, background);
        // The foreground is drawn over the background only when it is non-null.
        if (foreground != null) {
            applyForeground(view, foreground);
        }

        return view;
    }

    private static void applyBackground(RemoteViews view, CellBackground background) {
        view.setImageViewResource(R.id.left_background, background.leftResource);
        RemoteViewsHelper.setColorFilter(view, R.id.left_background, background.leftColor);

        view.setImageViewResource(R.id.right_background, background.rightResource);
        RemoteViewsHelper.setColorFilter(view, R.id.right_background, background.rightColor);
    }

    private static void applyForeground(RemoteViews view, CellBackground foreground) {
        view.setImageViewResource(R.id.left_foreground, foreground.leftResource);
        RemoteViewsHelper.setColorFilter(view, R.id.left_foreground, foreground.leftColor);

        view.setImageViewResource(R.id.right_foreground, foreground.rightResource);
        RemoteViewsHelper.setColorFilter(view, R.id.right_foreground, foreground.rightColor);
    }



    /**
     * Returns a sky colour rather than an icon: cloudiness level, taken as 1 when the cell has no
     * weather, plus day or night.
     */
    private int getIconIndex(int index) {
        Weather weather = this.cells[index].weather;
        int cloudiness = weather != null ? ForecastWeatherSelector.getCloudinessLevel(weather) : 1;
        boolean isNight = isNight(index);
        return ForecastWeatherSelector.getColorForLevel(cloudiness, isNight);
    }

    private CellBackground computeBackground(int index, int currentIndex) {
        boolean leftIsCurrent = index < currentIndex;
        boolean isFirst = index == 0;
        boolean isCurrent = index == currentIndex;
        // Cells left of the current one take the current cell's colour on both halves.
        int currentTime = leftIsCurrent ? currentIndex : index;

        // Otherwise the left half takes the previous cell's colour and the right half the cell's
        // own; cell 0 compares with itself.
        int preceedingTime = leftIsCurrent || isCurrent ? currentTime : (isFirst ? 0 : index - 1);

        int currentColor = this.getIconIndex(currentTime);
        int preceedingColor = this.getIconIndex(preceedingTime);

        CellBackground background = new CellBackground();

        if (preceedingColor == currentColor) {
            background.leftColor = currentColor;
            background.leftResource = R.drawable.sky_opaque;
        }
        else {
            background.leftResource = R.drawable.sky_opaque;
            background.leftColor = preceedingColor;
        }

        background.rightColor = currentColor;
        background.rightResource = R.drawable.sky_opaque;

        return background;
    }

    private CellBackground computeForeground(int index, int currentIndex) {
        boolean leftIsCurrent = index < currentIndex;
        boolean isFirst = index == 0;
        boolean isLast = index == this.cells.length - 1;

        boolean isCurrent = index == currentIndex;

        int currentTime = leftIsCurrent ? currentIndex : index;

        // current icon color
        int currentColor = this.getIconIndex(currentTime);


        int preceedingColor;

        // left side color
        int preceedingTime = leftIsCurrent || isCurrent ? currentTime : (isFirst ? currentTime : index - 1);
        preceedingColor = this.getIconIndex(preceedingTime);


        int nextColor;

        // right side color
        int nextTime =  isLast ? this.cells.length - 1 : (leftIsCurrent ? currentTime : isCurrent ? currentTime + 1 : index + 1);
        nextColor = this.getIconIndex(nextTime);

        CellBackground background = new CellBackground();
        // A gradient side appears only where colours change; unset sides keep -1 for colour and
        // resource.
        if (preceedingColor != currentColor) {
            background.leftColor = currentColor;
            background.leftResource = R.drawable.sky_semi_transp_opaque_gradient;
        }

        if (nextColor != currentColor) {
            background.rightColor = nextColor;
            background.rightResource = R.drawable.sky_trasp_semi_transp_gradient;
        }


        return background;
    }

    protected void styleCell(RemoteViews holderView, int cellRootViewId, int index, boolean isCurrent) {
        if (this.config.useCustomBackground) {
            float alpha = this.config.backgroundAlpha;
            int backgroundColor = this.config.backgroundColor;

            // Away from day start, non-actual cells shift alpha by 0.2: 0.9 becomes 0.7 and 0.5
            // becomes 0.7.
            if (index != currentIndex && !this.moment.isAtDayStart()) {
                if (alpha > 0.6f) {
                    alpha -= 0.2f;
                }
                else {
                    alpha+= 0.2f;
                }
            }

            if (isCurrent) {
                // The actual cell always gets alpha 0.8 and a fixed blue, overriding the
                // configured colour.
                alpha = 0.8f;
                backgroundColor = 0x117eb1;
            }

            holderView.setInt(cellRootViewId, "setAlpha", (int) (alpha * 255));
            // Forces a fully opaque filter colour; transparency comes only from setAlpha.
            holderView.setInt(cellRootViewId, "setColorFilter", 0xff000000 | backgroundColor);

            // With rounded corners, cell 0 rounds bottom-left and the last cell rounds
            // bottom-right.
            if (this.config.roundedCorners && index == 0) {
                holderView.setImageViewResource(cellRootViewId, R.drawable.widget_rect_background_left_bottom_rounded);
            }
            else if (this.config.roundedCorners && index == this.cells.length - 1) {
                holderView.setImageViewResource(cellRootViewId, R.drawable.widget_rect_background_right_bottom_rounded);
            }
            else {
                holderView.setImageViewResource(cellRootViewId, R.drawable.widget_rect_background);
            }
        }
        else {
            holderView.setInt(R.id.day_container, "setBackgroundColor", this.config.backgroundColor);
            RemoteViewsHelper.setBackgroundColor(holderView, R.id.cell_root, this.config.backgroundColor);
        }
    }

    private String formatTemperature(float t) {
        String temp = UnitSystems.getInstance().formatValue("temperature", t, false);
        // Adds a degree sign only when the unit system's formatting lacks one.
        temp = UnitSystems.getInstance().getSystem().includesDegreeSign() ? temp : temp + "\u00B0";
        return temp;
    }


    public Context getContext() {
        return context;
    }

    private String formatTime(float hour) {
        TimeFormat clock = AppContext.getInstance().getClock();

        Date date = this.tempDate;
        // Builds the label time as the local start plus the cell hour, in the shared tempDate.
        date.setTime(DateUtils.toLocalMillis(this.startDate));

        DateUtils.addHoursNormalized(date, hour);
        String result = clock.formatClock(date, false, true);

        if (clock.isTwentyFourHour()) {
            // On a 24-hour clock the last cell reads 24:00 rather than the next day's midnight.
            if (hour == 24) {
                result = "24:00";
            }
        }
        else {
            int hours = date.getHours();
            if (date.getMinutes() == 0) {
                String str = clock.formatHour(date);
                // On a 12-hour clock, whole hours before noon get an am/pm marker and later ones
                // get :00.
                boolean isTwelve = hours < 12;
                if (isTwelve) {
                    str += " " + clock.formatAmPm(date);
                }
                else {
                    str += ":00";
                }
                result = str;
            }
        }
        return result;
    }

    private int toDayTimeIconId(String iconOrPreloaderId, boolean isNight) {
        // A null id maps to -1, the value that means no icon.
        if (iconOrPreloaderId == null) {
            return -1;
        }

        int weatherIconId = iconPicker.convertForDayTime(iconOrPreloaderId, isNight);
        return weatherIconId;
    }

    private int toCellIndex(float hour) {
        // Divides by 25, not 24, so hour 24 maps to (int)(24 / 25 * 9) = 8 and never past the last
        // cell.
        float unitary = hour / 25;
        unitary *= this.cells.length;
        return (int) unitary;
    }

    private float indexToHour(int index) {
        // Inverse spacing of the cell hours: index 3 gives 3 / 8 * 24 = 9.
        float result = index / (this.cells.length - 1f);
        result *= 24;
        return result;
    }

    private void createCells() {
        // Nine cells give eight three-hour steps covering 0 to 24 inclusive.
        cells = new Cell[9];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new Cell(i);
        }
    }

    /**
     * A highlighted bar draws each cell over a background coloured by its sky.
     */
    public void setHighlighted(boolean highlighted) {
        this.useBackgroundHolder = highlighted;
    }

    /**
     * The bar keeps no shared state, so there is nothing to free when a widget goes.
     */
    public static void release() {
    }

    /**
     * A disabled bar builds cells without click intents.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setConfig(ForecastViewBuilder.ForecastConfig config) {
        this.config = config;
    }

    /**
     * Per-cell data for one update: weather, icon id (-1 means none), precipitation and the built
     * view.
     */
    private static class Cell {
        int index = 0;
        public Weather weather;

        public int iconResource = -1;
        public float temperature = Float.NaN;
        float hour = 0;
        String label = "";
        public RemoteViews views;
        public boolean hasPrecipitation;

        public Cell(int i) {
            this.index = i;
            this.reset();
        }

        public void reset() {
            iconResource = -1;
            // Cell hour is index * 3, for example 0, 3 and so on up to 24.
            hour = 24 * (float) this.index/ 8f;
            temperature = Float.NaN;
            label = "";
        }
    }

    /**
     * Builds a cell's click action; startTime is null for the current cell and otherwise the
     * shared, reused Date.
     */
    public static interface TimeBarListener {
        PendingIntent createCellIntent(int index, boolean isCurrent, LocationInfo info, Date startTime);
    }

    /**
     * An enabled banner hides temperatures and icons unless a current point with precipitation
     * exists.
     */
    public void setBannerVisible(boolean showBanner) {
        this.showBanner = showBanner;
    }

    /**
     * Colours and drawables for a cell's left and right halves; -1 marks an unset side.
     */
    private static class CellBackground {
        public int leftColor = -1;
        public int leftResource = -1;

        public int rightColor = -1;
        public int rightResource = -1;
    }
}
