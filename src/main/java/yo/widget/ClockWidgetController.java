/*
 * Renders a clock widget. Each fill writes the formatted time and an optional AM/PM label into the
 * remote views and pushes them to the widget manager. A timer, re-armed after every fill, fires
 * just after the next minute boundary, and the app's minute tick also requests updates. Both
 * sources only call the controller, which calls back into onFillViews. onRefresh must run before
 * timed ticks can begin, and onDestroy detaches both sources.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.util.Timer;

import yo.app.R;

public class ClockWidgetController extends WidgetRenderer {
    private Timer tickTimer;

    public ClockWidgetController(WidgetController controller) {
        super(controller);
    }

    @Override
    protected void onRefresh() {
        // The timer is only created here; it starts when onFillViews schedules the next tick.
        tickTimer = new Timer(1000);
        tickTimer.tickDispatcher.add(secondListener);
        AppContext.getInstance().minuteTickSignal.add(minuteListener);
    }

    @Override
    protected void onDestroy() {
        // Returns early when onRefresh never ran or when destroy has already run.
        if (tickTimer == null) return;
        tickTimer.tickDispatcher.remove(secondListener);
        AppContext.getInstance().minuteTickSignal.remove(minuteListener);
        tickTimer.stop();
        tickTimer = null;
    }

    private EventListener minuteListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            controller.requestUpdate();
        }
    };

    private EventListener secondListener =  new EventListener() {
        @Override
        public void onEvent(Event event) {
            // A tick can arrive after onDestroy has cleared the timer; such a tick is ignored.
            if (tickTimer == null) return;
            controller.requestUpdate();
            scheduleNextTick();
        }
    };

    @Override
    protected void onFillViews(RemoteViews widgetViews) {
        if (stopped) return;
        updateClock(widgetViews);
        if (tickTimer != null) {
            scheduleNextTick();
        }
    }

    private void updateClock(RemoteViews widgetViews) {
        Moment momentModel = controller.getData().getMomentModel().moment;
        TimeFormat timeFormat = AppContext.getInstance().getClock();
        Date date = momentModel.toDate();
        String timeText = timeFormat.formatTime(date, false, false);

        widgetViews.setTextViewText(R.id.clock, timeText);
        setText(widgetViews, R.id.clock, timeText);

        String ampmText = timeFormat.formatAmPm(date);
        // An empty AM/PM string marks 24-hour formatting, so the label is removed from the layout
        // with GONE.
        boolean is24Mode = "".equals(ampmText);
        widgetViews.setViewVisibility(R.id.ampm, is24Mode ? View.GONE : View.VISIBLE);
        if (!is24Mode) {
            setText(widgetViews, R.id.ampm, ampmText);
        }

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(controller.getContext());
        widgetManager.updateAppWidget(controller.getData().getWidgetData().widgetId, widgetViews);
        if (Log2.debug) Log2.log("ClockController, updated with text: " + timeText);
    }

    private void scheduleNextTick() {
        Moment momentModel = controller.getData().getMomentModel().moment;
        tickTimer.stop();

        // Only a live moment advances with real time. For a fixed moment the timer stays stopped.
        if (momentModel.isLive()) {
            Date date = momentModel.toDate();
            long secondsLeft = 60 - date.getSeconds();
            long currentSecondProgress = date.getTime() % 1000;
            // Waits to the end of the current second plus 100 ms, then for the remaining whole
            // seconds. At 12:00:45.300, secondsLeft is 15 and the delay is 800 + 14000 = 14800 ms,
            // so the tick fires at 12:01:00.100.
            long delay = (1000 - currentSecondProgress + 100) + (secondsLeft - 1) * 1000;
            tickTimer.setDelay(delay);
            tickTimer.start();
        }
    }
}
