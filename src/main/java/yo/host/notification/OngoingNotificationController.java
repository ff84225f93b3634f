/*
 * Runs the weather notification of a foreground service for the home location, drawn by
 * ForecastNotification from an OngoingNotificationModel. start creates the model, registers a
 * receiver for forecast item taps, and subscribes to moment-model and Options changes. It then
 * enables background weather updates, posts the notification and calls startForeground; stop
 * undoes these steps. Options changes, moment changes, timer ticks and item taps each end in
 * updateNotification, which rebuilds the whole notification and reposts it under id 30.
 */
package yo.host.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;

import rs.lib.AppContext;
import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.locale.RsLocale;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.util.Timer;

import yo.app.activity.MainProxyActivity;
import yo.app.service.OngoingNotificationService;
import yo.host.model.options.NotificationSettings;
import yo.host.model.options.Options;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherUpdater;

public class OngoingNotificationController {
	private OngoingNotificationModel model;
	private ForecastItemReceiver forecastReceiver;
	private OngoingNotificationService service;
	private Notification notification;

	private EventListener optionsListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// While the forecast part is off, forecast updates skip transient locations; this is
			// re-read on every Options change, so a toggle takes effect at once.
			model.getLocation().weather.forecast.getAutoUpdater().setIgnoreTransientLocations(!NotificationSettings.isForecastEnabled());
			try {
				updateNotification();
			} catch (UnexpectedException e1) {
				Log2.error(e1);
			}
		}
	};
	private EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			MomentModelDelta delta = (MomentModelDelta) ((ValueEvent)e).value;
			// Other deltas are ignored. For these, the controller's own Moment takes the model
			// moment's time zone before the rebuild.
			if (delta.all || delta.weather || delta.day || delta.location != null) {
				Moment moment = model.getMoment();
				moment.setTimeZone(model.getModel().moment.getTimeZone());
				moment.notifyChanged();
				try {
					updateNotification();
				} catch (UnexpectedException e1) {
					Log2.error(e1);
				}
			}
		}
	};

	private Timer timer;
	/**
	 * A tick clears the selected forecast item and returns the moment to live time, undoing a
	 * selection made in handleIntent.
	 */
	private final EventListener timeListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			selectedItemId = 0;
			Moment moment = model.getMoment();
			moment.setLive();
			moment.notifyChanged();
			try {
				updateNotification();
			} catch (UnexpectedException e1) {
				Log2.error(e1);
			}
		}
	};
	private int selectedItemId = 0;
	private NotificationChannel channel;
	private boolean notificationShown = false;

	public OngoingNotificationController(OngoingNotificationService service) {
		this.service = service;
	}

	public void start() {
		if(model != null) {
			// model doubles as the started flag, so a second start without stop throws instead of
			// building a second model and receiver.
			throw new RuntimeException("OngoingNotificationController already started");
		}
		model = new OngoingNotificationModel();

		Context c = AppContext.getInstance().getContext();

		Location location = model.getLocation();
		LocationWeather lw = location.weather;
		CurrentWeather cw = lw.current;
		ForecastWeather fw = lw.forecast;
		MomentModel mm = model.getModel();

		forecastReceiver = new ForecastItemReceiver();
		IntentFilter intentFilter = new IntentFilter("yo.host.notification.ACTION_FORECAST_ITEM_SELECTED");
		c.getApplicationContext().registerReceiver(forecastReceiver, intentFilter);

		mm.onChange.add(momentListener);

		location.name = "Notification";
		location.setId(Location.ID_HOME);
		// With Log2.noAutoUpdate nothing refreshes the weather automatically; otherwise both
		// updaters run in background mode with the long retry intervals.
		if (!Log2.noAutoUpdate) {
			WeatherUpdater u = cw.getAutoUpdater();
			u.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
			u.background = true;
			cw.setAutoUpdate(true);
			u = fw.getAutoUpdater();
			u.background = true;
			u.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
			u.setIgnoreTransientLocations(!NotificationSettings.isForecastEnabled());
			fw.setAutoUpdate(true);
		}

		try {
			// If the build fails, startForeground is skipped and the exception is only logged,
			// which leaves notification null.
			notification = updateNotification();
			Log2.log("OngoingNotificationController, Before myService.startForeground()");
			service.startForeground(30, notification);
		} catch (UnexpectedException e) {
			Log2.error(e);
		}

		// The timer is created but not started here; handleIntent starts it only when a selection
		// moves the moment off live time.
		timer = new Timer(1000 * 60 * 5, 1);
		timer.tickDispatcher.add(timeListener);
		// start listening for changes in notification options
		Options.getInstance().onChange.add(optionsListener);
	}

	public void stop() {

		Context c = AppContext.getInstance().getContext();
		NotificationManager n = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id matches startForeground and updateNotification, so this removes the ongoing
		// notification.
		n.cancel(30);
		notification = null;

		// model is dereferenced here, so stop must follow a start.
		Location location = model.getLocation();
		LocationWeather lw = location.weather;
		CurrentWeather cw = lw.current;
		ForecastWeather fw = lw.forecast;
		MomentModel mm = model.getModel();

		mm.onChange.remove(momentListener);
		cw.setAutoUpdate(false);
		fw.setAutoUpdate(false);
		model.dispose();
		model = null;
		c.getApplicationContext().unregisterReceiver(forecastReceiver);
		forecastReceiver = null;
		// stop listening for changes in notification options
		Options.getInstance().onChange.remove(optionsListener);
		timer.tickDispatcher.remove(timeListener);
		timer.stop();
		timer = null;
	}

	public void dispose() {
		// Stops only when started, so a repeated dispose, or one without a start, does nothing.
		if (model != null) stop();
	}

	private void applyMiuiIconFlag(Notification notification) {
		if (!Constants2.isMiui) return;
		try {
			// Uses reflection on a vendor-specific field and class; any failure is swallowed and
			// the notification is posted without the flag.
			Field field = notification.getClass().getDeclaredField("extraNotification");
			Object extraNotification = field.get(notification);
			Method method = Class.forName("android.app.MiuiNotification").getMethod("setCustomizedIcon", boolean.class);
			method.invoke(extraNotification, true);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Wraps a NullPointerException from builder.build(), so callers log it instead of failing.
	 */
	private class UnexpectedException extends Exception {
	}

	private Notification updateNotification() throws UnexpectedException {
		long t = System.currentTimeMillis();
		boolean isTemperatureNotificationEnabled = NotificationSettings.isTemperatureEnabled();
		Context c = AppContext.getInstance().getContext();
		NotificationManager n = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(c, "prima");
		// Temperature on gives PRIORITY_HIGH and off gives PRIORITY_MIN; the priority is applied
		// only on API 16 and later.
		int priority = isTemperatureNotificationEnabled ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_MIN;
		if (Build.VERSION.SDK_INT >= 16) {
			builder.setPriority(priority);
		}
		builder.setCategory(NotificationCompat.CATEGORY_STATUS);
		// Public when lock-screen display is enabled or below API 21, secret otherwise.
		builder.setVisibility(NotificationSettings.isEnabledOnLockScreen() || Build.VERSION.SDK_INT < 21 ? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_SECRET);

		ForecastNotification forecastNotification = new ForecastNotification(model);
		forecastNotification.setBigContent(NotificationSettings.isForecastEnabled());
		forecastNotification.setSelectedItemId(selectedItemId);
		forecastNotification.buildNotification(builder);

		builder.setAutoCancel(false);
		builder.setOnlyAlertOnce(false);
		// Marked ongoing and not auto-cancelled, so tapping it does not remove it.
		builder.setOngoing(true);
		if (Build.VERSION.SDK_INT >= 26) {
			// Create a NotificationChannel
			if(channel == null) {
				// The channel "prima" is created once per controller with low importance; the
				// builder was already constructed with the same id.
				final String name = RsLocale.translate("Weather");
				String description = RsLocale.translate("Watch weather with pleasure");
				int importance = NotificationManager.IMPORTANCE_LOW;
				channel = new NotificationChannel("prima", name, importance);
				channel.setDescription(description);
				n.createNotificationChannel(channel);
			}
			builder.setChannelId("prima");
		}

		Notification notification;
		try {
			notification = builder.build();
		} catch(NullPointerException e) {
			throw new UnexpectedException();
		}
		applyMiuiIconFlag(notification);
		if (Log2.debug) Log2.log("OngoingNotificationController", "updateNotification: finished in %d ms", System.currentTimeMillis() - t);
		long tn = System.currentTimeMillis();
		// This posts under the id given to startForeground, so every rebuild replaces the
		// foreground notification in place.
		n.notify(30, notification);
		if (Log2.debug) Log2.log("OngoingNotificationController", "notificationManager.notify() finished in %d ms", System.currentTimeMillis()-tn);
		return notification;
	}

	private class ForecastItemReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			logDebug("onReceive: intent=%s", intent);
			handleIntent(intent);
		}

	}

	private void handleIntent(Intent intent) {
		long t = System.currentTimeMillis();

		Bundle data = intent.getExtras();
		// Intents without a "locationId" extra are ignored; its value is not otherwise used here.
		if (data == null || data.getString("locationId") == null) {
			return;
		}

		boolean isChanged = false;

		String dateStr = data.getString("date");
		Date date = DateUtils.parseDate(dateStr);

		String timeStr = data.getString("time");
		Date time = DateUtils.parseIsoDateTime(timeStr);

		Moment moment = model.getMoment();

		// Precedence is date, then time, then live. A date counts as a change unless the moment
		// already shows that day in the "day" part, so tapping today's item while live at night is
		// a change.
		if (date != null) {
			if (DateUtils.differenceInDays(moment.getLocalTime(), date) != 0 || !"day".equals(moment.getDayPart())) {
				isChanged = true;
				moment.setLocalDay(date);
			}
		}
		else if (time != null) {
			// A time item counts as a change only when its millisecond value differs from the
			// moment's local time.
			if (moment.getLocalTimeMs() != time.getTime()) {
				isChanged = true;
				moment.setLocalTime(time);
			}
		} else  if (!moment.isLive()) {
			isChanged = true;
			moment.setLive();
		}

		// Without an item id, this returns after the moment may already have changed, and skips
		// notifyChanged, the timer and the rebuild.
		if (!intent.hasExtra("extra_item_id")) {
			Log2.log("OngoingNotificationController", "onIntent: selected item id missing");
			return;
		}

		selectedItemId = data.getInt("extra_item_id");

		moment.notifyChanged();

		if (Log2.debug) Log2.log("OngoingNotificationController", "onIntent: finished in %d ms", System.currentTimeMillis() - t);

		// Off live time the timer restarts from zero, so a later tick returns to live; back on
		// live time a running timer is stopped.
		if (!moment.isLive()) {
			timer.reset();
			timer.start();
		}
		else if (timer.isRunning()) {
			timer.stop();
		}

		// Tapping the item already shown opens the app on that forecast; any other tap only
		// redraws the notification with the new selection.
		if (!isChanged) {
			launchForecastItem(dateStr, timeStr);
		}
		else {
			try {
				updateNotification();
			} catch (UnexpectedException e) {
				Log2.error(e);
			}
		}
	}

	private void launchForecastItem(String date, String time) {
		Context c = AppContext.getInstance().getContext();
		// Passes the raw date and time strings with the model's location id; the intent carries
		// the same extra keys that handleIntent reads.
		Intent intent = createForecastItemIntent(c, model.getLocation().getId(), date, time);
		c.startActivity(intent);
	}

	/**
	 * Returns the intent to allow accessing application main activity from notification.
	 */
	public static Intent createMainIntent(Context c) {
		Intent intent = new Intent(c, MainProxyActivity.class);
		// The flags are distinct bits, so summing them equals OR-ing them. setFlags replaces any
		// existing flags, then addFlags adds the other two.
		intent.setFlags(0+Intent.FLAG_ACTIVITY_NEW_TASK
            + Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(0+Intent.FLAG_ACTIVITY_SINGLE_TOP
               + Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	public static Intent createLaunchIntent(Context c) {
		return createMainIntent(c);
	}

	public static Intent createForecastItemIntent(Context context, String locationId, String date, String time) {
		Intent intent = createMainIntent(context);
		intent.putExtra("locationId", locationId);
		intent.putExtra("date", date);
		intent.putExtra("time", time);
		return intent;
	}

	private void logDebug(String fmt, Object... args) {
		Log2.log("OngoingNotificationController::" + String.format(fmt, args));
	}
}
