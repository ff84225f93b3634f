/*
 * Runs the configuration screen for one app widget, whose id comes from the launching intent.
 * onCreate builds a WidgetConfigurator, passes it the new-widget flag, id, config-changed flag and
 * type, and only then calls bindViews. Colour-picker results and the location-picker result for
 * request code 1 go to the configurator. The configurator is released on destroy, and the other
 * callbacks skip it while it is null.
 */
package yo.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import rs.lib.Log2;
import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

public class WidgetConfigurationActivity extends AppCompatActivity implements ColorPickerDialogListener {
	private WidgetConfigurator configurator;
    private int widgetType;
    private int widgetId;
    private boolean isNewWidget;
    private boolean configChanged;

	/**
	 * The widget type is only stored here; onCreate hands it to the configurator.
	 */
	public WidgetConfigurationActivity(int widgetType) {
        this.widgetType = widgetType;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Log2.verbose) Log2.log("WidgetConfigurationActivity.onCreate()");

		// When host initialisation failed, the method returns with the configurator still null,
		// and the null checks elsewhere rely on that.
		if (Host.getInstance().initError != null) return;
		widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// A launch without the id extra gets the INVALID default and closes at once.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// if widgetId is invalid, dismiss this activity
			finish();
		} else {
			setContentView(R.layout.widget_configuration_layout);
			applyIntent(getIntent());
			configurator = new WidgetConfigurator(this);
            // With no extra present, the widget counts as new.
            isNewWidget = getIntent().getBooleanExtra("extra_new_widget", true);
			configurator.setConfigured(isNewWidget);
			configurator.setWidgetId(widgetId);
			// Passes whatever setConfigChanged stored before this point, which is false by
			// default.
			configurator.setShowControls(configChanged);
			configurator.setWidgetType(widgetType);
			configurator.bindViews();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (Log2.verbose) Log2.log("WidgetConfigurationActivity.onDestroy()");
		
	    if (configurator != null)
        {
        	configurator.onDestroy();
        	configurator = null;
        }
	}
	
	@Override
	protected void onStop() {
        if (configurator != null) configurator.onResume();
		super.onStop();
	}

    // ColorPickerDialogListener
	@Override
	public void onColorSelected(int dialogId, int color) {
		// The dialog id tells the configurator which colour setting the picked value belongs to.
		if(configurator != null) configurator.onColorChanged(dialogId, color);
	}
    //ColorPickerDialogListener
	@Override
	public void onDialogDismissed(int dialogId) {
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		// Below API 11 this returns null instead of delegating to the superclass.
		if(Build.VERSION.SDK_INT >= 11) return super.onCreateView(parent, name, context, attrs);
		return null;
	}
	
	/**
	 * Makes the given intent current, so later getIntent calls read its extras.
	 */
	private void applyIntent(Intent intent) {
        setIntent(intent);
        Log2.log("WidgetConfigurationActivity.onNewIntent()");
		
	}
	
	/**
	 * The flag is read only in onCreate, so a change reaches the configurator only when a later
	 * onCreate runs.
	 */
	public void setConfigChanged(boolean configChanged) {
		this.configChanged = configChanged;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		applyIntent(intent);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log2.log("onActivityResult, requestCode=" + requestCode);
		switch (requestCode) {
			case 1:{
				// The picker returns a location id, which is looked up in the shared collection to
				// get its display name for the configurator.
				String locationId = data.getStringExtra("extraLocationId");
				LocationInfo info = LocationInfoCollection.geti().get(locationId);
				configurator.onSuggestionSelected2(locationId, info.getName());
				break;
			}
		}
	}
}
