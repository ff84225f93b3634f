package yo.widget.forecast;

import yo.widget.BaseWidgetProvider;

public class ForecastWidgetProvider extends BaseWidgetProvider {
	public ForecastWidgetProvider() {
		// Type 3 must match ForecastWidgetConfigurationActivity.
		super(3);
	}
}
