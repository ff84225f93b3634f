package yo.widget.forecast;

import yo.widget.WidgetConfigurationActivity;

public class ForecastWidgetConfigurationActivity extends WidgetConfigurationActivity {

	public ForecastWidgetConfigurationActivity() {
		// Type 3 must match ForecastWidgetProvider.
		super(3);
		setConfigChanged(true);
	}
}
