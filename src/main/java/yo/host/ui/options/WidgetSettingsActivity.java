/*
 * An activity for configuring widgets: it inflates a shared configuration layout into its config
 * section, drives it with a WidgetConfigurator and offers a button that asks OptionsPanel to
 * create a widget. Colors picked in the color picker dialog are passed to the configurator by
 * dialog id. When the activity stops, the configurator is called and then the host's widget
 * manager is asked to update widgets.
 */
package yo.host.ui.options;

import android.appwidget.AppWidgetManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.options.OptionsPanel;
import yo.widget.WidgetConfigurator;

/**
 * Settings activity for widget configurations.
 */
public class WidgetSettingsActivity extends BaseSettingsActivity implements ColorPickerDialogListener {

    /**
     * Both are set in onCreate; widgetCreator is assigned at its end, before any button click can
     * be handled.
     */
    private WidgetConfigurator widgetConfigurator;
	private OptionsPanel widgetCreator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(RsLocale.translate("Widgets"));

		setContentView(R.layout.widget_settings_layout);
		ViewGroup configSection = (ViewGroup)findViewById(R.id.config_section);
        //screen for configuring and creating widgets
        Button createWidgetButton = (Button)findViewById(R.id.create_widget_button);
        createWidgetButton.setText(RsLocale.translate("Create Widget"));
        createWidgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				widgetCreator.createWidget();
            }
        });
		//create widgets button will only show on Android 8.0 and later, where pinning is supported
		AppWidgetManager awManager = AppWidgetManager.getInstance(this);
		// isRequestPinAppWidgetSupported exists only from API level 26, so the level is checked
		// before it is called; otherwise the button keeps its layout visibility.
		if (Build.VERSION.SDK_INT >= 26) {
			if (awManager.isRequestPinAppWidgetSupported()) {
				createWidgetButton.setVisibility(View.VISIBLE);
			}
		}
		
		LayoutInflater inflater = LayoutInflater.from(this);
		// The configuration layout is attached to the config section before the configurator is
		// created and binds its views.
		inflater.inflate(R.layout.widget_configuration_layout, configSection, true);
        widgetConfigurator = new WidgetConfigurator(this);
        widgetConfigurator.setLocationHidden(true);
        widgetConfigurator.setWidgetType(6);
        widgetConfigurator.setWidgetId(-100);
        widgetConfigurator.bindViews();
        widgetCreator = new OptionsPanel(this);
	}

	@Override
	protected void onStop() {
		// Runs before super.onStop, so widgets are updated each time the screen leaves view.
		widgetConfigurator.onResume();
		Host.getInstance().getWidgetManager().updateWidgets();

		super.onStop();
	}
	
	@Override
	public void onColorSelected(int dialogId, int color) {
		// A color that arrives before onCreate has created the configurator is dropped.
		if (widgetConfigurator != null)
			widgetConfigurator.onColorChanged(dialogId, color);
	}

	@Override
	public void onDialogDismissed(int dialogId) {

	}
}
