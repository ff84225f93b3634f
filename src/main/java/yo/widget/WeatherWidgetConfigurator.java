/*
 * Keeps a widget's weather update-time label current. Filling the views writes the label and arms
 * a timer for just past the next whole minute of the weather's age. Each tick asks the controller
 * for an update and re-arms the timer. The tick listener is attached on refresh and detached, with
 * the timer stopped, on destroy.
 */
package yo.widget;

import android.widget.RemoteViews;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;
import yo.app.R;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;

public class WeatherWidgetConfigurator extends WidgetRenderer {
	private EventListener weatherListener = new EventListener(){

		@Override
		public void onEvent(Event event) {
			// A tick first asks the controller to redraw, then re-arms, so the label advances once
			// per minute of weather age.
			controller.requestUpdate();
			scheduleNextUpdate();
		}};
	private Timer updateTimer = new Timer(1000L);
	
	public WeatherWidgetConfigurator(WidgetController controller) {
		super(controller);
	}

	@Override
	protected void onRefresh() {
		updateTimer.tickDispatcher.add(weatherListener);
	}

	@Override
	protected void onDestroy() {
		updateTimer.tickDispatcher.remove(weatherListener);
		updateTimer.stop();
	}

	@Override
	protected void onFillViews(RemoteViews views) {
		setUpdateTimeText(views);
		scheduleNextUpdate();
	}
	
	private void scheduleNextUpdate() {
		Weather weather = controller.getData().getMomentModel().weather;
		updateTimer.stop();
		long age = WeatherUtil.getWeatherAgeSec(weather);
		// A -1 age leaves the timer stopped, so no tick fires until the views are filled again.
		if (age == -1) return;
		
		// fire just after the next full minute of the weather age
		long delay = 60 - age % 60 + 1;
		updateTimer.setDelay(delay * 1000);
		updateTimer.start();
	}
	
	private void setUpdateTimeText(RemoteViews views) {
		Weather weather = controller.getData().getMomentModel().weather;
		String s = WeatherUtil.formatUpdateTime(weather);
		views.setTextViewText(R.id.update_time, s);
	}

}
