/*
 * Renders a date widget from the controller's moment. It joins weekday, day number and month name
 * in the order the current locale uses, then pushes the views to the widget manager. Each fill
 * re-arms a timer for just after the next local midnight; its tick requests an update and re-arms
 * the timer again. onRefresh attaches that listener, and onDestroy detaches it and stops the
 * timer.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.DateNames;
import rs.lib.locale.RsLocale;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.util.Timer;

import yo.app.R;

public class DateWidgetController extends WidgetRenderer {
    private Timer dayTimer;
    private EventListener dayListener =  new EventListener() {
        @Override
        public void onEvent(Event event) {
            controller.requestUpdate();
            scheduleNextUpdate();
        }
    };

    public DateWidgetController(WidgetController controller) {
        super(controller);
        // The one-second delay is only a starting value; scheduleNextUpdate replaces it before
        // each start.
        dayTimer = new Timer(1000);
    }

    @Override
    protected void onRefresh() {
        dayTimer.tickDispatcher.add(dayListener);
    }

    @Override
    protected void onDestroy() {
        dayTimer.tickDispatcher.remove(dayListener);
        dayTimer.stop();
    }

    @Override
    protected void onFillViews(RemoteViews widgetViews) {
        updateDate(widgetViews);
        scheduleNextUpdate();
    }

    private void updateDate(RemoteViews widgetViews) {
        Moment momentModel = controller.getData().getMomentModel().moment;
        Date date = momentModel.toDate();
        // The Date getters give a zero-based weekday and month, which are used directly as list
        // indices.
        String dayNameText = (String) DateNames.getWeekdayNames().get(date.getDay());
        String dayNumberText = "" + date.getDate();
        String monthNameText = (String) DateNames.getMonthNames().get(date.getMonth());
        String currentLocale = RsLocale.getCurrentLocale();
        // The locale is normalized before it picks the order in which the date parts are joined.
        currentLocale = RsLocale.normalizeLocale(currentLocale);
        String text = DateUtils.joinDateParts(dayNameText, monthNameText, dayNumberText, currentLocale);
        setText(widgetViews, R.id.date, text);

        AppWidgetManager.getInstance(controller.getContext())
                .updateAppWidget(controller.getData().getWidgetData().widgetId, widgetViews);
    }

    private void scheduleNextUpdate() {
        Moment momentModel = controller.getData().getMomentModel().moment;
        dayTimer.stop();
        if (momentModel.isLive()) {
            Date date = momentModel.toDate();
            long currentTime = date.getTime();
            long timezoneOffset = date.getTimezoneOffset();
            long millisPerDay = 1000 * 60 * 60 * 24;
            // getTimezoneOffset is in minutes and positive west of UTC, so subtracting it gives
            // local clock millis, and the remainder is the time since local midnight. At UTC+1
            // (offset -60) and 23:00 local time, the delay is 3600000 + 100 ms.
            long delay = millisPerDay - (currentTime - timezoneOffset * 1000 * 60 ) % millisPerDay + 100;
            dayTimer.setDelay(delay);
            dayTimer.start();
        }
    }
}
