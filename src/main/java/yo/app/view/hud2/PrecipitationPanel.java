/*
 * Builds a non-interactive row of two labels showing the precipitation chance for the current
 * moment, and keeps it in step with moment model changes. The title depends on the precipitation
 * mode, and the value is the probability as a whole percentage. The row is hidden when there is no
 * precipitation data, when Log2.hidePrecipitation is set or while the local time controller runs.
 * getView returns the container for placement.
 */
package yo.app.view.hud2;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.ui2.Container;
import rs.lib.ui2.ContentControl;
import rs.lib.ui2.IconLabelButton;
import rs.lib.ui2.LayoutContainer;
import rs.lib.ui2.UiManager;
import rs.lib.ui2.layout.TextStyle;
import rs.lib.util.CoreUtil;
import yo.app.AppController;
import yo.lib.model.weather.model.Precipitation;
import yo.lib.model.weather.model.Weather;
import yo.host.skins.WidgetStyler;

public class PrecipitationPanel {
	private ContentControl container;
	private MainView host;
	private IconLabelButton titleLabel;
	private IconLabelButton valueLabel;

	public PrecipitationPanel(MainView host) {
		this.host = host;
		UiManager uim = host.stage.getUiManager();
		 TextStyle layout = new rs.lib.ui2.layout.TextStyle();
		 layout.supportsRtl = true;
		 LayoutContainer content = new LayoutContainer(layout);
		
		
		IconLabelButton label = new IconLabelButton();
		label.name = "yo-transparent-button";
		label.supportsRtl = true;
		label.init();
		// Removing the padding between title and value makes them read as one phrase.
		label.setPaddingRight(0);
		label.ensureLabel().setStyle(((WidgetStyler) uim.dispatcher).getMediumFontStyle());
		titleLabel = label;
		content.addChild(label);

		label = new IconLabelButton();
		label.supportsRtl = true;
		label.name = "yo-transparent-button";
		label.init();
		label.setPaddingLeft(0);
		label.ensureLabel().setStyle(((WidgetStyler) uim.dispatcher).getMediumFontStyle());
		valueLabel = label;
		content.addChild(label);
		container = new ContentControl(content);
		container.name = "precipitationChance";
		container.supportsRtl = true;
		container.setInteractive(false);
		host.getApp().getModel().getMomentModel().onChange.add(changeListener);
		container.setVisible(false);
		// The first update sets the right state before any change event arrives.
		updateChance();
	}

	private EventListener changeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateChance();
		}
	};
	private void updateChance() {
		AppController ac = host.getApp();
		
		Weather w = ac.getModel().getMomentModel().weather;
		// NaN means no value and stays that way unless precipitation data is present.
		float value = Float.NaN;
		
		Precipitation p = w.sky.precipitation;
		
		if (p.have()) {
			value = p.probability;
		}

		boolean visible = !Float.isNaN(value) && !Log2.hidePrecipitation && !ac.getLocalTimeController().isRunning();

		container.setVisible(visible);
		if (visible) {
			String text;
			// equalsNullSafe sends a null mode to the generic title.
			if (CoreUtil.equalsNullSafe(p.mode, "rain")) {
				text = RsLocale.translate("Rain chance");
			} else if (CoreUtil.equalsNullSafe(p.mode, "snow")) {
				text = RsLocale.translate("Snow chance");
			} else {
				text = RsLocale.translate("Precipitation chance");
			}
			// The trailing space separates the title from the value.
			text += " ";
			titleLabel.setText(text);
			
			// Example: a probability of 0.374 rounds to 37 and shows as 37%.
			text = Math.round(value * 100) + "%";
			valueLabel.setText(text);
		}
	}

	
	public Container getView() {
		return container;
	}
}
