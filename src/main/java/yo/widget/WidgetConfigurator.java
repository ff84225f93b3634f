/*
 * Runs the settings screen for a home-screen weather widget. It edits a working copy of the shared
 * widget config and shows a live preview, then writes the choices back to the shared config and
 * hands a result intent to the widget host. The setters for id, type, flags and visibility must be
 * called before bindViews, because bindViews reads them once to build the copy and the controls.
 * bindViews wires every control and, through initControls and updatePreview, creates the preview
 * controller. Each change after that goes into the settings copy and then re-renders through
 * refreshPreview. onCreateWidget, and onResume for an already placed widget, commit the copy
 * through buildResultIntent.
 */
package yo.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.util.CoreUtil;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.radar.utils.LayoutUtils;
import yo.widget.forecast.ForecastWidgetController;
import yo.widget.view.ColorBoxTextView;

public class WidgetConfigurator {
	private String selectedLocationId;
	private final Activity activity;
	private TextView myLocationNameView;
	private Switch showControlsSwitch;
	private boolean showControls;
	private SeekBar backgroundAlphaSeekBatr;
	private Switch mRoundedCornersSwitch;
	private WidgetController controller;
	/**
	 * Working copy edited by the controls and rendered in the preview; it holds the one
	 * WidgetState for widgetId that the preview controller uses.
	 */
	private WidgetConfig settings;

	/**
	 * Shared config from the host model; bindViews reads the starting values from it and
	 * buildResultIntent writes the final choices back into it.
	 */
	private WidgetConfig defaultSettings;
	private View iconsSection;
	private View customThemeSection;
	private ColorBoxTextView textColorBox;
	private ColorBoxTextView backgroundColorBox;
	private RadioButton themeLightRadio;
	private RadioButton themeDarkRadio;
	private RadioButton themeCustomRadio;
	private RadioButton shapeRadio;
	private RadioButton colorRadio;
	private RadioButton colorBrightRadio;
	private int widgetType;
	private int widgetId;
	/**
	 * When true, the location title, the location name and the show-controls switch are hidden,
	 * and buildResultIntent builds no intent.
	 */
	private boolean locationHidden;
	/**
	 * True when adding a new widget: the widget starts on the home location, the create button is
	 * shown and nothing is committed on resume. False when editing a placed widget, which starts
	 * from a copy of its stored state.
	 */
	private boolean configured;

	public WidgetConfigurator(Activity activity) {
		this.activity = activity;
	}

	public void setConfigured(boolean v) {
		this.configured = v;
	}

	public void bindViews() {
		TextView locationView = (TextView) activity.findViewById(R.id.location_title);
		locationView.setText(RsLocale.translate("Location"));
		locationView.setVisibility(locationHidden ? View.GONE : View.VISIBLE);

		myLocationNameView = (TextView) activity.findViewById(R.id.location_name);
		myLocationNameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLocationPicker();
			}
		});
		myLocationNameView.setVisibility(locationHidden ? View.GONE : View.VISIBLE);

		showControlsSwitch = (Switch)activity.findViewById(R.id.show_controls_switch);
		showControlsSwitch.setText(RsLocale.translate("Show controls"));
		// The show-controls switch appears only when setShowControls(true) was called before this
		// method and the location is not hidden.
		showControlsSwitch.setVisibility(showControls ? View.VISIBLE : View.GONE);
		if (locationHidden) {
			showControlsSwitch.setVisibility(View.GONE);
		}

		TextView weatherIconsLabel = (TextView) activity.findViewById(R.id.weather_icons_label);
		weatherIconsLabel.setText(RsLocale.translate("Weather icons"));

		TextView themeLabel = (TextView) activity.findViewById(R.id.theme_label);
		themeLabel.setText(RsLocale.translate("Theme"));

		customThemeSection = (View)activity.findViewById(R.id.custom_theme_section);
		shapeRadio = (RadioButton) activity.findViewById(R.id.rb_shape);
		int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
			// tint the icon shape layers manually on pre-Lollipop devices
			LayerDrawable background = (LayerDrawable)ContextCompat.getDrawable(activity, R.drawable.weather_icon_blue_background_shape);
			Drawable layer = background.findDrawableByLayerId(R.id.weather_icon_layer);
			Drawable tinted = DrawableCompat.wrap(layer);
			DrawableCompat.setTint(tinted, ContextCompat.getColor(activity, R.color.weather_icon_shape_tint));
			background.setDrawableByLayerId(R.id.weather_icon_layer, tinted);

			LayerDrawable iconsDrawable = (LayerDrawable)ContextCompat.getDrawable(activity, R.drawable.weather_icons_blue_background_shape);
			layer = iconsDrawable.findDrawableByLayerId(R.id.weather_icon_layer_1);
			tinted = DrawableCompat.wrap(layer);
			DrawableCompat.setTint(tinted, ContextCompat.getColor(activity, R.color.weather_icon_shape_tint));
			iconsDrawable.setDrawableByLayerId(R.id.weather_icon_layer_1, tinted);

			layer = iconsDrawable.findDrawableByLayerId(R.id.weather_icon_layer_2);
			tinted = DrawableCompat.wrap(layer);
			DrawableCompat.setTint(tinted, ContextCompat.getColor(activity, R.color.weather_icon_shape_tint));
			iconsDrawable.setDrawableByLayerId(R.id.weather_icon_layer_2, tinted);
		}
		colorRadio = (RadioButton) activity.findViewById(R.id.rb_color);
		colorBrightRadio = (RadioButton) activity.findViewById(R.id.rb_color_bright);
		defaultSettings = Host.getInstance().getHostModel().getWidgetConfig();
		settings = (WidgetConfig)defaultSettings.clone();
		// A new widget starts on the home location; a placed one (not configured) starts from a copy
		// of its stored state, whose location initControls then shows.
		WidgetState stored = defaultSettings.getWidget(widgetId);
		WidgetState widgetState = !configured && stored != null ? (WidgetState) stored.clone() : new WidgetState(widgetId, widgetType, Location.ID_HOME);
		settings.addWidget(widgetState);
		if (configured) {
			// A new widget takes the shared show-controls default, except that type 3 always
			// starts with controls off.
			boolean showControls = defaultSettings.showControls;
			if (widgetType == 3) {
				showControls = false;
			}
			showControlsSwitch.setChecked(showControls);
			widgetState.setShowControls(showControls);
		}
		else {
			showControlsSwitch.setChecked(widgetState.getShowControls());
		}

		showControlsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.getWidget(widgetId).setShowControls(isChecked);
				refreshPreview();
			}
		});
		backgroundAlphaSeekBatr = (SeekBar) activity.findViewById(R.id.background_alpha_seekBar);
		String iconSet = null;
		if (defaultSettings.hasIconSet()) {
			iconSet = defaultSettings.getIconSet();
		}
		if (defaultSettings.getWidgets().size() > 1 && iconSet == null) {
			iconSet = "shape";
		}
		// The style radios are checked here before their listeners exist, so this sets only the
		// radio and leaves settings unchanged.
		checkStyleRadio(iconSet);

        shapeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) return;
                settings.setIconSet("shape");
                refreshPreview();
            }
        });

		colorRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) return;
				settings.setIconSet("color");
				refreshPreview();
			}
		});

		colorBrightRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) return;
				settings.setIconSet("colorBright");
				refreshPreview();
			}
		});

		iconsSection = (View) activity.findViewById(R.id.icons_section);

		backgroundColorBox = (ColorBoxTextView) activity.findViewById(R.id.background_color);
		textColorBox = (ColorBoxTextView) activity.findViewById(R.id.text_color);
		backgroundColorBox.setText(RsLocale.translate("Background color") + "...");
		textColorBox.setText(RsLocale.translate("Text color") + "...");
		backgroundColorBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickColor(v.getId());
			}
		});

		textColorBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickColor(v.getId());
			}
		});

		themeLightRadio = (RadioButton) activity.findViewById(R.id.rb_theme_light);
		themeDarkRadio = (RadioButton) activity.findViewById(R.id.rb_theme_dark);
		themeCustomRadio = (RadioButton) activity.findViewById(R.id.rb_theme_custom);
		// Checked before the theme listeners are attached, so no callback fires; applyTheme below
		// applies the theme's values directly. Any theme value other than 0 or 2 shows as dark.
		switch (defaultSettings.theme) {
			case 0: themeLightRadio.setChecked(true); break;
			case 2: themeCustomRadio.setChecked(true); break;
			default: themeDarkRadio.setChecked(true); break;
		}
		applyTheme(defaultSettings.theme);

		// Both preset radios show a sample 10-degree temperature in their own text color, so they
		// work as small previews of the light and dark themes.
		float temp = 10;
		themeLightRadio.setText(WeatherUtil.formatTemperature(temp, true, true));
		themeLightRadio.setTextColor(0xFF303030);
		themeDarkRadio.setText(WeatherUtil.formatTemperature(temp, true, true));
		themeDarkRadio.setTextColor(0xFFFFFFFF);

		themeCustomRadio.setText(RsLocale.translate("Custom") + "...");

		final RadioGroup predefinedThemesRadioGroup = (RadioGroup)activity.findViewById(R.id.rg_predefined_themes);
		final RadioGroup customThemeRadioGroup = (RadioGroup)activity.findViewById(R.id.rg_custom_theme);

		themeLightRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) return;
				applyTheme(0);
				// The light and dark radios sit in a different RadioGroup from the custom radio,
				// so each listener clears the other group to keep only one theme checked.
				customThemeRadioGroup.clearCheck();
			}
		});

		themeDarkRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) return;
				applyTheme(1);
				customThemeRadioGroup.clearCheck();
			}
		});

		themeCustomRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) return;
				// When switching to custom, the style radio takes the style the previous preset
				// had set (dark uses shape, light uses color), so the custom theme starts from the
				// same look. That radio's listener then stores the style in settings.
				if (settings.theme == 1) checkStyleRadio("shape"); //get previous style
				else if (settings.theme == 0) checkStyleRadio("color");
				applyTheme(2);
				predefinedThemesRadioGroup.clearCheck();
			}
		});

		TextView alphaLabel = (TextView) activity.findViewById(R.id.background_alpha_label);
		alphaLabel.setText(RsLocale.translate("Transparency"));

		mRoundedCornersSwitch = (Switch) activity.findViewById(R.id.rounded_corners);
		mRoundedCornersSwitch.setChecked(defaultSettings.roundedCorners);
		mRoundedCornersSwitch.setText(RsLocale.translate("Rounded corners"));
		mRoundedCornersSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.roundedCorners = isChecked;
				refreshForecast();
				refreshPreview();
			}
		});

		//create widget button
		Button createWidgetButton = (Button) activity.findViewById(R.id.create_widget_button);
		createWidgetButton.setVisibility(configured ? View.VISIBLE : View.GONE);

		// Order matters here: initControls installs the seek-bar listener and resets the alpha
		// after applyTheme has set it, and updatePreview creates the controller that
		// refreshPreview and the later listener callbacks need.
		initControls();
		updatePreview();
	}

	/**
	 * For an already placed widget, each resume writes the current choices to the shared config
	 * and pushes them to the host at once. A new widget is committed only by the create button.
	 */
	public void onResume() {
		if (!configured) {
			buildResultIntent();
		}
	}

	/**
	 * Maps an icon-set name to its radio, ignoring case; null or any unknown name selects shape.
	 */
	private void checkStyleRadio (String iconSet) {
		RadioButton radioButton = shapeRadio;
		if ("color".equalsIgnoreCase(iconSet)) {
			radioButton = colorRadio;
		} else if("colorBright".equalsIgnoreCase(iconSet)) {
			radioButton = colorBrightRadio;
		}
		radioButton.setChecked(true);
	}

	private void pickColor(int viewId) {
		// The view id doubles as the dialog id, so onColorChanged can tell which color box opened
		// the picker.
		int color = viewId == R.id.background_color ? settings.backgroundColor : settings.textColor;
		// The alpha slider is hidden, so the starting color is forced opaque: 0x00336699 is passed
		// as 0xFF336699.
		com.jaredrummler.android.colorpicker.ColorPickerDialog.newBuilder().setDialogType(0).setShowAlphaSlider(false).setDialogId(viewId).setColor(color | 0xff000000).show(activity);
	}


	/**
	 * Any dialog id other than the background box is treated as the text color.
	 */
	public void onColorChanged (int dialogId, int color) {
		refreshForecast();
		if (dialogId == R.id.background_color) {
			applyBackgroundColor(color);
		}
		else {
			applyTextColor(color);
		}
	}

	private void applyTextColor(int color) {
		settings.textColor = color;
		textColorBox.setBoxColor(color);
		refreshPreview();
	}

	private void applyBackgroundColor(int color) {
		settings.backgroundColor = color;
		backgroundColorBox.setBoxColor(color);
		refreshPreview();
	}

	// theme: 0 - light, 1 - dark, 2 - custom
	private void applyTheme(int theme) {
		// The light and dark presets overwrite alpha, colors and icon set and move the seek bar to
		// match. Progress is transparency as a percent, 100 × (1 − alpha), so light's 0.6 puts the
		// bar near 40 and dark's 0.4 near 60. Custom keeps the current colors and only shows them
		// in the color boxes.
		switch (theme) {
			case 0:
				settings.setBackgroundAlpha(.6f);
				backgroundAlphaSeekBatr.setProgress((int)(100 * (1 - settings.getBackgroundAlpha())));
				settings.backgroundColor = 0xFFFFFFFF;
				settings.textColor = 0xFF303030;
				settings.setIconSet("color");
				customThemeSection.setVisibility(View.GONE);
				break;
			case 1:
				settings.setBackgroundAlpha(.4f);
				backgroundAlphaSeekBatr.setProgress((int)(100 * (1 - settings.getBackgroundAlpha())));
				settings.backgroundColor = 0xFF02192E;
				settings.textColor = 0xFFFFFFFF;
				settings.setIconSet("shape");
				customThemeSection.setVisibility(View.GONE);
				break;
			case 2:
				backgroundColorBox.setBoxColor(settings.backgroundColor);
				textColorBox.setBoxColor(settings.textColor);
				customThemeSection.setVisibility(View.VISIBLE);
				break;
		}
		settings.theme = theme;
		// During bindViews the controller does not yet exist, so the preview is not refreshed
		// until updatePreview runs.
		if (controller != null) {
			refreshForecast();
			refreshPreview();
		}

	}

	private void showLocationPicker() {
		LocationManager lm = Host.getInstance().getHostModel().getLocationManager();
		// Builds two lists that stay index-aligned: home is entry 0, then recent locations. The
		// dialog's "which" index is used directly as an index into idList.
		final ArrayList<String> idList = new ArrayList<String>(lm.getRecentLocations());
		ArrayList<String> nameList = new ArrayList<String>();
		String homeId = lm.resolveHomeId();
		String homeName = null;
		// The resolved home id is inserted even when it is null. The click handler maps index 0 to
		// Location.ID_HOME, so this entry's id is never read.
		idList.add(0, homeId);
		String msg = RsLocale.translate("Home");

		if (homeId != null) {
			LocationInfo info = LocationInfoCollection.geti().get(homeId);
			if (info != null) {
				homeName = info.getName();
			}
		}
		if (homeName != null) {
			msg += " (" + homeName + ")";
		}
		nameList.add(msg);
		int checkedItem = 0;
		// Ids with no location info are left out of the names and the ids.
		for (int i = 1; i < idList.size(); i++) {
			String id = idList.get(i);
			LocationInfo info = LocationInfoCollection.geti().get(id);
			// Removing the id and stepping i back keeps idList in step with nameList. For example,
			// with recents [a, b, c] where b has no info, the lists become [home, a, c] and the
			// names [Home, a, c].
			if (info == null) {
				idList.remove(i);
				i--;
				continue;
			}
			String name = info.getName();
			nameList.add(name);
			// checkedItem stays 0 (home) unless a recent id matches the current selection.
			if (CoreUtil.equalsNullSafe(selectedLocationId, id)){
				checkedItem = i;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(RsLocale.translate("Locations"));

		String[] outputStrArr = new String[nameList.size()];

		CharSequence[] items = nameList.toArray(outputStrArr);
		builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String locationId = idList.get(which);
				locationId = which == 0 ? Location.ID_HOME : locationId;
				onLocationSelected(locationId);
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * A light or dark theme fixes the style (color or shape) no matter which style radio is
	 * checked. Only the custom theme reads the style radios, with shape as the fallback.
	 */
	private String currentStyle() {
		return themeLightRadio.isChecked() ? "color" :
				themeDarkRadio.isChecked() ? "shape" :
						colorRadio.isChecked() ? "color" :
								colorBrightRadio.isChecked() ? "colorBright": "shape";
	}

	private void updatePreview() {
		ImageView preview_background = (ImageView) activity.findViewById(R.id.preview_background);
		// If no wallpaper can be read, the preview keeps whatever background image it already has.
		Drawable wallpaper_drawable = getWallpaperDrawable();
		if (wallpaper_drawable != null) {
			preview_background.setImageDrawable(wallpaper_drawable);
		}
		WidgetState widgetState = settings.getWidget(widgetId);
		// The preview controller renders the WidgetState held in the settings copy, so edits to
		// settings show up without touching the placed widget.
		controller = Host.getInstance().getWidgetManager().createController(activity, widgetType, widgetState);
		controller.setStyle(settings);
		// Automatic updates and layout are turned off; the preview redraws only through
		// refreshPreview, called directly or from updateSignal.
		controller.setUpdateEnabled(false);
		controller.setLayoutEnabled(false);
		controller.updateSignal.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				WidgetConfigurator.this.refreshPreview();
			}
		});
		controller.start2();
		refreshPreview();
	}

	private Drawable getWallpaperDrawable () {
		WallpaperManager wm = WallpaperManager.getInstance(activity);
		Drawable wallpaper = null;
		try {
			// Any exception from getDrawable is swallowed, and the method returns null.
			wallpaper = wm.getDrawable();
		}
		catch (Exception e) {

		}
		return wallpaper;
	}

	private void refreshPreview() {
		ViewGroup previewContainer = (ViewGroup) activity.findViewById(R.id.preview);
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.preview_holder);
		// Every refresh inflates a fresh view from the controller's RemoteViews and replaces the
		// previous one in the holder.
		RemoteViews views = controller.createRemoteViews();
		WidgetHost widgetHost = Host.getInstance().getWidgetManager();
		WidgetSize requestedSize = null;
		// getAppWidgetOptions exists only from API 16. Below that, or when the options have no min
		// width, the host's default size for the widget type is used.
		if (Build.VERSION.SDK_INT > 15) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity);
			Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
			if (options != null) requestedSize = new WidgetSize(options);
		}
		if (requestedSize == null || !requestedSize.hasMinWidth()) {
			requestedSize = widgetHost.getDefaultSize(activity, widgetType);
		}
		controller.setRequestedSize(requestedSize);
		View v = views.apply(activity.getApplicationContext(), container);
		// Portrait uses minWidth × maxHeight and landscape uses maxWidth × minHeight, both
		// converted from dp to pixels before sizing the holder.
		boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		int width = LayoutUtils.convertDipToPixels(activity, portrait ? requestedSize.minWidth : requestedSize.maxWidth);
		int height = LayoutUtils.convertDipToPixels(activity, portrait ? requestedSize.maxHeight : requestedSize.minHeight);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)container.getLayoutParams();
		lp.width = width;
		lp.height = height;
		container.setLayoutParams(lp);
		RelativeLayout.LayoutParams containerLp = (RelativeLayout.LayoutParams)previewContainer.getLayoutParams();
		// The outer preview area is the widget height plus the base margin on the top and on the
		// bottom.
		containerLp.height = height + activity.getResources().getDimensionPixelSize(R.dimen.base_content_margin) * 2;
		previewContainer.setLayoutParams(containerLp);
		container.removeAllViews();
		container.addView(v);
	}

	public void setWidgetType(int widgetType) {
		this.widgetType = widgetType;
	}

	/**
	 * Disposes the preview controller and releases the wallpaper that getWallpaperDrawable loaded.
	 */
	protected void onDestroy() {
		if (Log2.enabled) Log2.log("WidgetConfigurationActivity.onDestroy()");
		if (controller != null) {
			controller.dispose();
			controller = null;
		}
		WallpaperManager wm = WallpaperManager.getInstance(activity);
		wm.forgetLoadedWallpaper();
	}

	private void initControls() {
		// A new widget always starts on home. A placed widget uses the location id in its copied
		// state, which must not be null because updateLocationName calls equalsIgnoreCase on it.
		selectedLocationId = Location.ID_HOME;
		if (!configured) {
			selectedLocationId = settings.getWidget(widgetId).locationId;
		}
		updateLocationName();
		WidgetConfig dataLoader = Host.getInstance().getHostModel().getWidgetConfig();
		backgroundAlphaSeekBatr.setVisibility(View.VISIBLE);
		// Resets the seek bar and the working alpha to the stored shared alpha. This overrides the
		// preset alpha that applyTheme set earlier in bindViews.
		backgroundAlphaSeekBatr.setProgress((int) ((1-dataLoader.getBackgroundAlpha()) * 100));
		settings.setBackgroundAlpha(dataLoader.getBackgroundAlpha());
		backgroundAlphaSeekBatr.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The reverse of the progress mapping: progress 40 gives alpha 1 − 0.40 = 0.6.
				settings.setBackgroundAlpha(1 - (float)backgroundAlphaSeekBatr.getProgress()/100);
				refreshForecast();
				refreshPreview();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		Button createWidgetButton = (Button) activity.findViewById(R.id.create_widget_button);
		createWidgetButton.setText(RsLocale.translate("Create Widget"));
		createWidgetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCreateWidget();
			}
		});
	}

	/**
	 * Commits the choices and returns RESULT_OK. When the location is hidden, buildResultIntent
	 * returns null, so the result carries no data.
	 */
	private void onCreateWidget() {
		if (Log2.enabled) Log2.log("createWidgetAndFinish(), widgetId=" + widgetId);
		Intent resultValue = buildResultIntent();
		activity.setResult(Activity.RESULT_OK, resultValue);
		activity.finish();
	}

	/**
	 * Copies every choice into the shared host config; alpha comes from the seek bar and style
	 * from currentStyle rather than from settings. It then redraws both the preview controller and
	 * the host's controller for widgetId, so the placed widget picks up the new style.
	 */
	private Intent buildResultIntent() {
		Intent resultValue = null;
		WidgetConfig dataLoader = Host.getInstance().getHostModel().getWidgetConfig();
		dataLoader.setBackgroundAlpha(1 - backgroundAlphaSeekBatr.getProgress() / 100.0f);
		dataLoader.setIconSet(currentStyle());
		dataLoader.showControls = showControlsSwitch.isChecked();
		dataLoader.backgroundColor = settings.backgroundColor;
		dataLoader.textColor = settings.textColor;
		dataLoader.theme = settings.theme;
		dataLoader.roundedCorners = settings.roundedCorners;
		WidgetHost widgetHost = Host.getInstance().getWidgetManager();
		refreshForecast();
		refreshForecastFromHost();
		if (!locationHidden) {
			resultValue = new Intent();
			// The intent carries the widget id, the chosen location id and the show-controls flag.
			// It is passed to the host's onWidgetConfigFinish2 for this widget type before being
			// returned.
			resultValue.setClass(activity, WidgetConfigurationActivity.class);
			resultValue.putExtra("appWidgetId", widgetId);
			resultValue.putExtra("selectedId", selectedLocationId);
			resultValue.putExtra("showControls", showControlsSwitch.isChecked());
			widgetHost.onWidgetConfigFinish2(activity, widgetType, widgetId, resultValue);
		}

		return resultValue;
	}

	/**
	 * Only forecast controllers need their remote views rebuilt before a style change shows; other
	 * controller types are left alone.
	 */
	private void refreshForecast() {
		if (controller instanceof ForecastWidgetController) {
			((ForecastWidgetController)controller).updateRemoteViews();
		}
	}

	private void refreshForecastFromHost() {
		WidgetController host = Host.getInstance().getWidgetManager().getController(widgetId);
		if (host instanceof ForecastWidgetController) {
			((ForecastWidgetController)host).updateRemoteViews();
		}
	}

	/**
	 * The choice is written into the preview's WidgetState before the controller is notified, so
	 * the controller reads the new id.
	 */
	private void onLocationSelected(String locationId) {
		Log2.log(locationId + " tapped");
		selectedLocationId = locationId;
		settings.getWidget(widgetId).locationId = selectedLocationId;
		if (controller != null) {
			controller.onLocationChanged();
		}
		updateLocationName();
	}

	/**
	 * Shows the name of the selected location, or an empty text if it has no info. Home is shown
	 * as the translated "Home" plus the resolved home location's name in parentheses when that
	 * name is known.
	 */
	private void updateLocationName() {
		if (!locationHidden) {
			LocationManager lm = Host.getInstance().getHostModel().getLocationManager();
			String msg = "";
			LocationInfo info = LocationInfoCollection.geti().get(selectedLocationId);
			if (info != null) {
				msg = info.getName();
			}
			if (selectedLocationId.equalsIgnoreCase(Location.ID_HOME)) {
				msg = RsLocale.translate("Home");
				String homeId = lm.resolveHomeId();
				String homeName = null;
				if (homeId != null) {
					info = LocationInfoCollection.geti().get(homeId);
					if (info != null) {
						homeName = info.getName();
					}
				}
				if (homeName != null) {
					msg += " (" + homeName + ")";
				}
			}
			myLocationNameView.setText(msg);
		}
	}

	public void onSuggestionSelected2(String locationId, String alias) {
		LocationInfo info = (LocationInfo)LocationInfoCollection.geti().get(locationId);
		if (info == null) {
			Log2.warn("onSuggestionSelected(), info is null, skipped");
			return;
		}
		setLocation(info);
	}

	private void setLocation(LocationInfo info) {
		this.selectedLocationId = info.getId();
		throw new RuntimeException("NOT implemented");
	}

	public void setShowControls(boolean showControls) {
		this.showControls = showControls;
	}

	public void setWidgetId(int widgetId) {
		this.widgetId = widgetId;
	}

	public void setLocationHidden(boolean locationHidden) {
		this.locationHidden = locationHidden;
	}
}
