/*
 * Keeps a clock home-screen widget in step with its location's moment model, settings changes and
 * screen-on broadcasts, each of which ends in requestUpdate. onStarted subscribes the two
 * listeners and registers the receiver, and onDispose removes them again, so the two calls must
 * come in that order. updateViews builds the views through createRemoteViews, attaches click
 * intents for the clock, date, root and configuration button, then pushes the result to
 * AppWidgetManager. On API levels below 17, helper controllers fill the time and date views; on
 * newer levels the views get a time zone string instead.
 */
package yo.widget.clock;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Date;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.util.CoreUtil;
import rs.lib.util.DeviceUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.WidgetMomentChangeEvent;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.widget.DateWidgetController;
import yo.widget.WidgetController;
import yo.widget.WidgetState;

public class ClockWidgetController extends WidgetController {
	private DateWidgetController legacyHelper;
	private yo.widget.ClockWidgetController legacyRenderer;
	/**
	 * Asks for a fresh render whenever the screen turns on, so the widget is current when it is
	 * next seen.
	 */
	private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				requestUpdate();
			}
		}
	};

	public ClockWidgetController(Context context, WidgetState data) {
		super(context, data);
	}

	@Override
	protected void onStarted() {
		requestUpdate();
		data.getMomentModel().onChange.add(modelChangeListener);
		Host.getInstance().getSettingsStore().changedSignal.add(locationChangeListener);

		// Before API 17 the time and date views are driven by helper controllers
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			legacyHelper = new DateWidgetController(this);
			legacyRenderer = new yo.widget.ClockWidgetController(this);
			legacyHelper.refresh();
			legacyRenderer.refresh();
		}

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		// Registered unconditionally, which matches the unconditional unregister in onDispose;
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		context.registerReceiver(screenOnReceiver, filter);
	}

	@Override
	protected void onDispose() {
		context.unregisterReceiver(screenOnReceiver);
		data.getMomentModel().onChange.remove(modelChangeListener);
		Host.getInstance().getSettingsStore().changedSignal.remove(locationChangeListener);

		// Both helpers are created together in onStarted, so checking legacyHelper alone covers
		// legacyRenderer as well.
		if (legacyHelper != null) {
			legacyHelper.destroy();
			legacyHelper = null;
			legacyRenderer.destroy();
			legacyRenderer = null;
		}
	}

	@SuppressLint({"NewApi", "InlinedApi"})
	@Override
	protected void updateViews() {
		if (Log2.verbose) Log2.log("ClockWidgetController.doUpdateRemoteViews(), id=" + getWidgetId());
		// A null result means the location could not be found, and the widget then keeps whatever
		// it showed before.
		RemoteViews views = createRemoteViews();
		if (views == null) {
			return;
		}

		// The root refreshes on click, while the child views wired below get their own targets.
		views.setOnClickPendingIntent(R.id.root, createRefreshPendingIntent());

		Intent intent;
		// KitKat and later open the alarm list; older versions open the set-alarm screen instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
		} else {
			intent = new Intent(AlarmClock.ACTION_SET_ALARM);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		views.setOnClickPendingIntent(R.id.time, PendingIntent.getActivity(context, 0, intent, 0));

		intent = new Intent(Intent.ACTION_VIEW);
		intent.setComponent(new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity"));
		// The date is only made clickable when this calendar activity exists on the device;
		// otherwise it has no click action.
		if (DeviceUtil.isIntentResolvable(context, intent)) {
			views.setOnClickPendingIntent(R.id.date, PendingIntent.getActivity(context, 0, intent, 0));
		}

		// Each render bumps the request code, so this configuration PendingIntent does not match
		// earlier ones, and FLAG_UPDATE_CURRENT still refreshes its extras.
		requestCode++;
		final Class configClass = data.getWidgetData().providerId == 6 ? ClockSmallWidgetConfigurationActivity.class : ClockWidgetConfigurationActivity.class;
		intent = createIntent(configClass);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btn_configuration, pendingIntent);

		setupRefreshButton(views);

		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(getWidgetId(), views);
	}

	@Override
	@Nullable
	public RemoteViews createRemoteViews() {
		int layoutId = R.layout.clock_widget_layout;
		if (data.getWidgetData().providerId == 6) {
			layoutId = R.layout.clock_small_widget_layout;
		}
		// Picks a larger layout from the widget's minimum size: a provider-6 widget that is 58
		// high and 300 wide gets the _58 layout, but at height 57 it keeps the small one. Other
		// providers switch to the _145 layout from height 145.
		if (Build.VERSION.SDK_INT >= 16) {
			Bundle options = getWidgetOptions();
			int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
			if (data.getWidgetData().providerId == 6) {
				if (height >= 58 && width >= 300) {
					layoutId = R.layout.clock_small_widget_layout_58;
				}
			} else if (height >= 145) {
				layoutId = R.layout.clock_widget_layout_145;
			}
		}
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
		updateBackground(views, R.id.widget_background);

		MomentModel model = getData().getMomentModel();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// The helpers exist only after onStarted, so views built before that are left without
			// time and date content.
			if (legacyHelper != null) {
				legacyHelper.fillViews(views);
				legacyRenderer.fillViews(views);
			}
		} else {
			Moment moment = model.moment;
			TimeFormat format = AppContext.getInstance().getClock();
			Date date = moment.getEffectiveLocal();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);

			// The AM/PM view is shown only when the formatter returns a non-empty marker for the
			// current time.
			boolean visible = !"".equals(format.formatAmPm(date));
			views.setViewVisibility(R.id.ampm, visible ? View.VISIBLE : View.GONE);

			// Adds the device offset in hours to the moment's zone, so a zone of 3 with a
			// 30-minute offset passes 3.5 to formatGmtOffset.
			String timeZone = DateUtils.formatGmtOffset(moment.getTimeZone() + DateUtils.getOffsetMinutes() / 60f);
			views.setString(R.id.ampm, "setTimeZone", timeZone);
			setTextColor(views, R.id.ampm);

			views.setString(R.id.clock, "setTimeZone", timeZone);
			setTextColor(views, R.id.clock);

			views.setString(R.id.date, "setTimeZone", timeZone);
			setTextColor(views, R.id.date);
		}

		String id = data.getLocation().getResolvedId();
		LocationInfo info;
		info = LocationInfoCollection.geti().get(id);
		// An unknown location aborts the render and returns null rather than showing a nameless
		// widget.
		if (info == null) {
			Log2.warn("WidgetController.updateRemoteViews(), info is null, locationId=" + id + ", skipped");
			return null;
		}

		setTextAndColor(views, R.id.location_name, info.getName());

		Weather weather = model.weather;
		setTextAndColor(views, R.id.temperature, WeatherUtil.formatTemperature(weather, false));

		updateWeatherIcon(views, R.id.weather_icon);

		setTextAndColor(views, R.id.wind, WeatherUtil.formatWindSpeed(weather) + " " + WeatherUtil.formatWindDirection(weather));

		WidgetState state = getStyle().getWidget(getWidgetId());
		// When the style has no state for this widget id, the buttons container keeps its layout
		// default.
		if (state != null) {
			views.setViewVisibility(R.id.buttons_container, state.getShowControls() ? View.VISIBLE : View.GONE);
		}

		updateConfigButtons(views);
		return views;
	}

	@Override
	public void onRestore(Bundle bundle) {
		super.onRestore(bundle);
		requestUpdate();
	}

	@Override
	public void onResume() {
		requestUpdate();
	}

	@Override
	public void handleIntent(Intent intent) {
		super.handleIntent(intent);
		// Without state there is no location to act on, so only the base handling runs.
		if (data == null) {
			return;
		}
		Bundle extras = intent.getExtras();
		String locationId = extras.getString("locationId");
		if (locationId != null) {
			// If updateLastLocation returns true, handling stops here; otherwise the app is
			// opened.
			if (updateLastLocation(locationId)) return;
			openApp();
		}
	}

	private EventListener modelChangeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (Log2.verbose) Log2.log("ClockWidgetController.onMomentModelChange()");

			// Updates are skipped while a refresh is already running, so model changes it causes
			// do not queue extra renders.
			if (!isRefreshing) {
				requestUpdate();
			}
		}
	};

	private EventListener locationChangeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			WidgetMomentChangeEvent e = (WidgetMomentChangeEvent) event;
			// An event matches this widget when it names either the location's own id or its
			// resolved id.
			if (
					CoreUtil.equalsNullSafe(data.getLocation().getId(), e.locationId) ||
					CoreUtil.equalsNullSafe(data.getLocation().getResolvedId(), e.locationId)
					) {
				MomentModel model = data.getMomentModel();
				// Copies the event's moment into the model, invalidates it and applies it, so
				// every derived value is recomputed from the new time.
				model.moment.assign(e.moment);
				model.invalidateAll();
				model.apply();
			}
			// The update is requested even when the event concerns a different location.
			requestUpdate();
		}
	};
}
