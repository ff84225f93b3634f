/*
 * Debug slider that edits the host weather's visibility distance from 50 to 10000, shown only
 * while DebugSettings reports it visible. Each slider change rewrites visibility and re-applies
 * the weather. Option changes re-check visibility on the view's thread controller.
 */
package yo.app.view.hud2;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.ui2.Slider;

import yo.host.Host;
import yo.host.model.options.DebugSettings;
import yo.host.model.options.Options;
import yo.lib.model.weather.model.Weather;

public class VisibilityInfoView extends Slider {
	private final MainView host;
	private EventListener settingsListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			getThreadController().post(new Runnable() {
				@Override
				public void run() {
					setVisible(DebugSettings.isVisible());
				}
			});
		}
	};
	private EventListener weatherListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			float value = getValue();
			Weather weather = Host.getInstance().weather;
			if (weather == null || weather.visibility == null) {
				return;
			}
			weather.visibility.clear();
			// The maximum of 10000 is stored as unlimited visibility rather than as a 10000
			// distance.
			if (value == 10000) {
				weather.visibility.setUnlimited(true);
			} else {
				weather.visibility.raw.setDistance(value);
			}
			// Visibility is validated first, then the whole weather is invalidated and applied
			// with the new value.
			weather.visibility.validate();
			weather.invalidate();
			weather.apply();
		}
	};

	public VisibilityInfoView(MainView host) {
		this.host = host;
	}

	@Override
	public void doStageAdded() {
		super.doStageAdded();
		setHeight(stage.getUiManager().scale * 10);
		setMinValue(50);
		setMaxValue(10000);
		// The initial value is set before weatherListener is attached, so seeding it from the
		// model does not write back into the weather.
		setValue(host.getApp().getModel().getMomentModel().weather.visibility.resolveDistance());
		valueChanged.addListener(weatherListener);
		setFormatter(new Formatter() {
			@Override
			public String format(float value) {
				// Example: a value of 1234.6 displays as 1235.
				return "" + Math.round(value);
			}
		});
		setPrefix(RsLocale.translate("Visibility") + " ");
		Options.getInstance().onChange.addListener(settingsListener);
		setVisible(DebugSettings.isVisible());
	}

	@Override
	public void doStageRemoved() {
		Options.getInstance().onChange.removeListener(settingsListener);
		super.doStageRemoved();
	}
}
