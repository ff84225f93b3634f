/*
 * Fills a notification builder from the ongoing-notification model. The title and text show the
 * temperature and description at the model's moment, taken from the forecast when that moment is
 * not live. A tap opens the main screen. With big content on, it adds one action per day for the
 * next DAY_COUNT days, labeled with the weekday and the forecast temperature near that day's local
 * noon. Each action sends a broadcast to this package carrying the location id, the ISO date and
 * the day number; the day equal to selectedItemId is shown in brackets.
 */
package yo.host.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rs.lib.AppContext;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;

import yo.app.R;
import yo.lib.model.location.Location;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;

/**
 * Fills the ongoing notification: the temperature and sky at the notification's moment and, as
 * big content, one button per coming day that shows that day's weather when tapped.
 */
public class ForecastNotification {
    /**
     * Actions of this type are made explicit by setPackage below, so only this app receives them.
     */
    public static final String ACTION_FORECAST_ITEM_SELECTED = "yo.host.notification.ACTION_FORECAST_ITEM_SELECTED";
    /**
     * Days 1 to 3 after today get a button; today itself gets none.
     */
    private static final int DAY_COUNT = 3;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one calendar day without DST adjustment.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;
    private final OngoingNotificationModel model;
    private boolean bigContent;
    /**
     * Day numbers 1 to DAY_COUNT match the extra_item_id sent by the buttons; 0 or any other value
     * brackets no button.
     */
    private int selectedItemId;

    public ForecastNotification(OngoingNotificationModel model) {
        this.model = model;
    }

    public void setBigContent(boolean value) {
        bigContent = value;
    }

    /**
     * The forecast item that the user tapped: 0 for now, else the day number.
     */
    public void setSelectedItemId(int value) {
        selectedItemId = value;
    }

    public void buildNotification(NotificationCompat.Builder builder) {
        Context context = AppContext.getInstance().getContext();
        Location location = model.getLocation();
        Moment moment = model.getMoment();
        Weather weather = model.getModel().weather;
        // For a past or future moment, the forecast entry for that GMT time replaces the model's
        // weather when one exists; otherwise the model's weather stays.
        if (!moment.isLive()) {
            Weather forecast = location.weather.forecast.findWeatherForGmt(moment.getGmt());
            if (forecast != null) weather = forecast;
        }
        String name = location.getInfo() == null ? null : location.getInfo().getName();
        // Shows "?" when there is no weather or it has no data.
        String temperature = weather != null && weather.have ? WeatherUtil.formatTemperature(weather, false) : "?";
        builder.setSmallIcon(R.drawable.ic_yowindow_transparent);
        // Example: temperature "21°" with name "Oslo" gives "21°  Oslo" with two spaces; with no
        // name, just the temperature.
        builder.setContentTitle(name == null ? temperature : temperature + "  " + name);
        if (weather != null && weather.have) builder.setContentText(WeatherUtil.formatDescription(weather));
        Intent main = OngoingNotificationController.createMainIntent(context);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, main, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The compact notification ends here; the day buttons exist only in big content.
        if (!bigContent) return;

        ForecastWeather forecast = location.weather.forecast;
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        // The days count from the day start of the model's moment, not of the local moment
        // variable.
        long dayStart = model.getModel().moment.getDayStart().getTime();
        for (int i = 1; i <= DAY_COUNT; i++) {
            Date localDay = new Date(dayStart + i * DAY_MS);
            // Shifts local noon to GMT. Example: timeZone 3 gives an offset of 10,800,000 ms, so
            // noonGmt = localDay + 43,200,000 − 10,800,000, which is localDay plus 9 hours.
            Date noonGmt = new Date(localDay.getTime() + DAY_MS / 2 - (long) (moment.getTimeZone() * 60 * 60 * 1000));
            float t = forecast.findTemperatureForGmt(noonGmt);
            // With no forecast temperature (NaN), the label is just the weekday, such as "Tue".
            String label = dayFormat.format(localDay) + (Float.isNaN(t) ? "" : " " + WeatherUtil.formatTemperature(t, false, false));
            if (i == selectedItemId) label = "[" + label + "]";
            Intent intent = new Intent(ACTION_FORECAST_ITEM_SELECTED);
            intent.setPackage(context.getPackageName());
            intent.putExtra("locationId", location.getId());
            intent.putExtra("date", DateUtils.formatIsoDate(localDay));
            intent.putExtra("extra_item_id", i);
            // The request code i keeps the three broadcasts apart. With one shared code they would
            // count as the same PendingIntent, since extras are ignored in that comparison, and
            // FLAG_UPDATE_CURRENT would leave all buttons with the last day's extras.
            PendingIntent pending = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(0, label, pending);
        }
    }
}
