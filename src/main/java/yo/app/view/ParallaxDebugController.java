/*
 * Runs an on-screen debug panel for tuning the parallax effect of photo landscapes: focus, x/y
 * radius (optionally locked together), animation speed, quality, an on/off switch and a
 * dump-to-log button. attach registers listeners for option changes and landscape changes, and
 * calls refresh. refresh copies DebugSettings.parallax into the fields, builds the panel on first
 * use, and pushes the values to the landscape. While a slider is dragged, its listener updates a
 * field and calls applyToLandscape for live preview. When the drag ends, the value is saved to
 * DebugSettings by a task posted to the AppContext thread controller.
 */
package yo.app.view;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Locale;

import org.json.JSONObject;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.json.JsonUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.Point2;
import rs.lib.ui2.layout.BoxLayout;
import rs.lib.ui2.Button;
import rs.lib.ui2.LayoutContainer;
import rs.lib.ui2.Slider;
import rs.lib.ui2.layout.TextStyle;
import rs.lib.font.TextField;
import rs.lib.util.NumberUtil;

import yo.app.AppController;
import yo.app.view.hud2.MainView;
import yo.host.model.options.DebugSettings;
import yo.host.model.options.Options;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.ParallaxInfo;
import yo.lib.stage.landscape.photo.PhotoLand;
import yo.lib.stage.landscape.photo.PhotoLandscape;

public class ParallaxDebugController {
	private AppController app;
	private Slider focusSlider;
	private Slider radiusSlider;
	private Slider radiusYSlider;
	/**
	 * Any Options change may have toggled panel visibility or the stored values, so the whole
	 * panel is re-read; refresh is posted to glThreadController rather than run on the firing
	 * thread.
	 */
	private EventListener photoChangeListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            app.glThreadController.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    };
	private Button speedToggleButton;
	private Button linkButton;
	private Button qualityButton;
	private Button toggleButton;
	private LayoutContainer panel;
	private Slider speedSlider;
	private LayoutContainer speedContainer;
	/**
	 * Only reachable once the panel exists, since applyEnabled touches the sliders and buttons
	 * created in createPanel.
	 */
	private EventListener toggleListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            parallaxEnabled = !parallaxEnabled;
            applyEnabled();
            AppContext.getInstance().threadController.post(new Runnable() {
                public void run () {
                    DebugSettings.parallax.setEnabled(parallaxEnabled);
                }
            });
        }
    };
	private EventListener qualityClickListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            AppContext.getInstance().threadController.post(new Runnable() {
                public void run () {
                    showQualityDialog();
                }
            });
        }
    };
	private EventListener linkListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // The new lock state is computed here, before posting, from the current setting;
            // readRadius and updateRadius then rebuild radiusFactor and the sliders, and
            // applyToLandscape previews the result.
            final boolean enabled = !DebugSettings.parallax.isRadiusLocked();
            AppContext.getInstance().threadController.post(new Runnable() {
                public void run () {
                    DebugSettings.parallax.setRadiusLocked(enabled);
                }
            });
            readRadius();
            updateRadius();
            applyToLandscape();
        }
    };
	private EventListener speedToggleListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // The container is shown or hidden at once, while the flag itself is saved through the
            // posted task.
            final boolean enabled = !DebugSettings.parallax.isSpeedVisible();
            AppContext.getInstance().threadController.post(new Runnable() {
                public void run () {
                    DebugSettings.parallax.setSpeedVisible(enabled);
                }
            });
            speedContainer.setVisible(enabled);
        }
    };
	/**
	 * Builds a JSON fragment of the current tuning and logs it as a "parallaxMap" entry followed
	 * by a comma and newline. Each float goes through NumberUtil.decimalFormat as a string.
	 */
	private EventListener dumpListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            JSONObject o = new JSONObject();
            // Quality is written only when above 1, so -1 (default) and 1 are left out.
            if (quality > 1) {
                JsonUtil.putInt(o, "quality", quality);
            }
            JsonUtil.putString(o, "focus", NumberUtil.decimalFormat.format(focus));
            // Equal axes collapse to one radiusFactor string; for example (0.3, 0.3) gives a
            // single value, while (0.3, 0.5) gives a nested object with x and y.
            if (radiusFactor.x == radiusFactor.y) {
                JsonUtil.putString(o, "radiusFactor", NumberUtil.decimalFormat.format(radiusFactor.x));
            }
            else {
                JSONObject o2 = JsonUtil.getObject(o, "radiusFactor", true);
                JsonUtil.putString(o2, "x", NumberUtil.decimalFormat.format(radiusFactor.x));
                JsonUtil.putString(o2, "y", NumberUtil.decimalFormat.format(radiusFactor.y));
            }
            JsonUtil.putString(o, "speedRps", NumberUtil.decimalFormat.format(speedRps));

            String js = "\"parallaxMap\": " + JsonUtil.toPrettyString(o) +",\n";
            Log2.log("Parallax info...\n" + js);
        }
    };
	/**
	 * Local copy of DebugSettings.parallax.isEnabled, reloaded by refresh and flipped by
	 * toggleListener.
	 */
	private boolean parallaxEnabled = true;
	/**
	 * Live preview only; the stored setting is written when the drag ends, by focusApplyListener.
	 */
	private EventListener focusChangeListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            focus = focusSlider.getValue();
            applyToLandscape();
        }
    };
	private EventListener focusApplyListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            AppContext.getInstance().threadController.post(new Runnable() {
                public void run () {
                    DebugSettings.parallax.setFocus(focus);
                }
            });        }
    };
	/**
	 * -1 means "Default" in the quality dialog; otherwise 1 to 5.
	 */
	private int quality = -1;
	/**
	 * focus and speedRps stay NaN until refresh reads them from DebugSettings.
	 */
	private float focus = Float.NaN;
	private EventListener radiusChangeListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            readRadius();
            applyToLandscape();
        }
    };
	private EventListener radiusApplyListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            AppContext.getInstance().threadController.post(new Runnable() {
                public void run () {
                    DebugSettings.parallax.setRadius(radiusFactor);
                }
            });
        }
    };
	/**
	 * Single mutable point shared by readRadius, updateRadius, the dump, the saved setting and the
	 * landscape override.
	 */
	private Point2 radiusFactor = new Point2();
	private EventListener speedChangeListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            speedRps = speedSlider.getValue();
            applyToLandscape();
        }
    };
	private EventListener speedApplyListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            AppContext.getInstance().threadController.post(new Runnable() {
                public void run () {
                    DebugSettings.parallax.setSpeedRps(speedRps);
                }
            });
        }
    };
	private EventListener speedResetListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // The reset value is written to the field, the slider and the stored setting together.
            speedRps = ParallaxInfo.SPEED_RPS;
            speedSlider.setValue(speedRps);
            AppContext.getInstance().threadController.post(new Runnable() {
                public void run () {
                    DebugSettings.parallax.setSpeedRps(speedRps);
                }
            });
        }
    };
	private float speedRps = Float.NaN;
	/**
	 * Re-applies the current overrides when the stage switches landscapes, so a newly loaded photo
	 * landscape picks them up.
	 */
	private EventListener landscapeChangeListener = new EventListener() {

        @Override
        public void onEvent(Event e) {
            applyToLandscape();
        }
    };

	public ParallaxDebugController(AppController app) {
        this.app = app;
    }

    /**
     * refresh runs right after the Options listener is added, so the panel appears at once if the
     * setting already makes it visible.
     */
    public void attach() {
    	Options.getInstance().onChange.addListener(photoChangeListener);
    	refresh();
    	
    	app.getViewHolder().stageView.yoStage.onLandscapeChange.addListener(landscapeChangeListener);
    }
    
    public void detach() {
    	Options.getInstance().onChange.removeListener(photoChangeListener);
    }
    
    private void refresh() {
    	MainView room = app.getViewHolder().stageView;

    	// Fields must be filled before createPanel, which seeds the slider positions from focus,
    	// radiusFactor and speedRps.
    	if (DebugSettings.parallax.isPanelVisible()) {
    		quality = DebugSettings.parallax.getQuality();
    		focus = DebugSettings.parallax.getFocus();
    		speedRps = DebugSettings.parallax.getSpeedRps();
    		DebugSettings.parallax.getRadius(radiusFactor);

    	 	// The panel is built once and added to the HUD root; later calls only show it again.
    	 	if (panel == null) {
    	 		panel = createPanel();
    	 		room.getHudRoot().addChild(panel);
        	}
    	 	panel.setVisible(true);

    	 	// applyEnabled needs the sliders and buttons, so it must follow panel creation.
    	 	parallaxEnabled = DebugSettings.parallax.isEnabled();
    	 	applyEnabled();

    	 	TextField label = toggleButton.getTextField();
    	 	toggleButton.invalidate();
    	 	label.setText(getEnabledText());

    	 	updateQualityLabel();
    	 	updateFocus();
    		updateRadius();
    		updateSpeed();
    		applyToLandscape();
    	}
    	else if (panel != null) {
		 	panel.setVisible(false);
    		applyToLandscape();
    		room.invalidate();
    	}
    }

	/**
	 * Lays out three rows inside a padded box: toggle, quality, focus and dump; radius, link and
	 * "s"; then the speed row. The Radius.y slider sits directly in the outer box. Sizes scale
	 * with density; at density 2 the padding is 24 and the radius sliders are 500 wide.
	 */
	private LayoutContainer createPanel() {
    	float dpr = app.getViewHolder().getStage().getUiManager().density;

    	
    	BoxLayout box = new BoxLayout();
    	box.setPadding(12 * dpr);
    	box.setSpacing(10 * dpr);
    	box.setMargin(20 * dpr);
    	LayoutContainer container = new LayoutContainer(box);
    	container.name = "Parallax Panel";
    	TextStyle style = new TextStyle();
    	style.setSpacing(10 * dpr);
    	LayoutContainer container2 = new LayoutContainer(style);
    	container.addChild(container2);

    	Button button = new Button();
    	toggleButton = button;
    	button.init();
    	button.setStyle(rs.lib.ui2.Button.DEFAULT_STYLE);
    	button.clickEvent.addListener(toggleListener);
    	container2.addChild(button);

    	button = new Button();
    	qualityButton = button;
    	button.init();
    	button.setStyle(rs.lib.ui2.Button.DEFAULT_STYLE);
    	button.clickEvent.addListener(qualityClickListener);
    	container2.addChild(button);

    	Slider slider = new Slider();
    	slider.setWidth(160 * dpr);
    	focusSlider = slider;
    	slider.setPrefix("Focus ");
    	slider.setFormatter(new Slider.Formatter() {
    		@Override
    		public String format(float value) {
        		return String.format(Locale.US, "%.2f", value);
    		}
    	});
    	slider.setMinValue(0);
    	slider.setMaxValue(1);
    	if (!Float.isNaN(focus)) {
    		slider.setValue(focus);
    	}
    	slider.valueChanged.addListener(focusChangeListener);
    	slider.dragEnded.addListener(focusApplyListener);
    	container2.addChild(slider);

    	button = new Button();
    	button.init();
    	button.labelFormat = app.getViewHolder().stageView.yoStage.smallFontStyle;
    	button.getTextField().setText("dump");
    	button.setStyle(rs.lib.ui2.Button.DEFAULT_STYLE);
    	button.clickEvent.addListener(dumpListener);
    	container2.addChild(button);

    	style = new TextStyle();
    	style.setSpacing(10 * dpr);
    	container2 = new LayoutContainer(style);
    	container.addChild(container2);

    	// Radius sliders and the link button get their listeners in updateRadius, not here.
    	slider = createSlider();
    	slider.setWidth(250 * dpr);
    	slider.setPrefix("Radius ");
    	radiusSlider = slider;
    	if (!Float.isNaN(radiusFactor.x)) {
    		slider.setValue(radiusFactor.x);
    	}
    	container2.addChild(slider);
    	
    	slider = createSlider();
    	slider.setWidth(250 * dpr);
    	slider.setPrefix("Radius.y ");
    	radiusYSlider = slider;
    	if (!Float.isNaN(radiusFactor.y)) {
    		slider.setValue(radiusFactor.y);
    	}
    	container.addChild(slider);
    	slider.setVisible(!DebugSettings.parallax.isRadiusLocked());
    	
    	button = new Button();
    	linkButton = button;
    	button.init();
    	button.setStyle(rs.lib.ui2.Button.DEFAULT_STYLE);
    	container2.addChild(button);

		button = new Button();
		button.init();
		button.setLabelText("s");
		speedToggleButton = button;
    	button.setStyle(rs.lib.ui2.Button.DEFAULT_STYLE);
    	button.clickEvent.addListener(speedToggleListener);
    	container2.addChild(button);
    	
    	style = new TextStyle();
    	style.setSpacing(10 * dpr);
    	container2 = new LayoutContainer(style);
    	container.addChild(container2);
    	speedContainer = container2;
    	// The speed row starts visible or hidden according to the stored flag that
    	// speedToggleListener flips.
    	container2.setVisible(DebugSettings.parallax.isSpeedVisible());
		
    	slider = createSlider();
    	slider.setWidth(250 * dpr);
    	slider.setPrefix("Speed ");
    	speedSlider = slider;
    	slider.setValue(speedRps);
    	container2.addChild(slider);
		slider.setVisible(DebugSettings.parallax.isSpeedVisible());
        slider.valueChanged.addListener(speedChangeListener);
        slider.dragEnded.addListener(speedApplyListener);
		
    	button = new Button();
    	button.init();
    	button.setLabelText("r");
    	button.setStyle(rs.lib.ui2.Button.DEFAULT_STYLE);
    	button.clickEvent.addListener(speedResetListener);
    	container2.addChild(button);
    	
    	return container;
	}
	
	/**
	 * Shared 0 to 1 range with two-decimal labels; Locale.US keeps a dot as the decimal mark, so
	 * 0.5 shows as "0.50" on any device.
	 */
	private Slider createSlider() {
		Slider slider = new Slider();
    	slider.setFormatter(new Slider.Formatter() {
    		@Override
    		public String format(float value) {
        		return String.format(Locale.US, "%.2f", value);
    		}
    	});
    	slider.setMinValue(0);
    	slider.setMaxValue(1);
		return slider;
	}
	
	/**
	 * Greys out every tuning control while parallax is off and refreshes the quality label, which
	 * then shows the manifest value.
	 */
	private void applyEnabled() {
		focusSlider.setSliderEnabled(parallaxEnabled);
		qualityButton.setEnabled(parallaxEnabled);
		radiusSlider.setSliderEnabled(parallaxEnabled);
		radiusYSlider.setSliderEnabled(parallaxEnabled);
		speedSlider.setSliderEnabled(parallaxEnabled);
		updateQualityLabel();
	}
	
	private String getEnabledText () {
		return parallaxEnabled ? "on" : "off";
	}
	
	/**
	 * "+" marks the locked radius state on the link button and "-" the unlocked one.
	 */
	private String getSignText (boolean on) {
		return on ? "+" : "-";
	}

	/**
	 * Item index maps straight to quality, except index 0 ("Default"), which maps to -1; picking
	 * "3" stores 3. The setting is saved in the click handler, while the landscape and label are
	 * updated on the GL thread.
	 */
	public void showQualityDialog () {
    	CharSequence[] items = new CharSequence[] { "Default", "1", "2", "3", "4", "5" };
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(app.getContext());
        builder.setTitle("Parallax quality");
        
        // -1 is shown as the "Default" item, index 0.
        int checkedItem = quality != -1 ? quality : 0;
        builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int item) {
                quality = item;
                if (item == 0) {
                	quality = -1;
                }
				DebugSettings.parallax.setQuality(quality);
                
                app.glThreadController.post(new Runnable() {
                	public void run () {
                        Log2.log("Quality selected, quality=" + quality);
                        applyToLandscape();
                        updateQualityLabel();
                	}
                });
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

	/**
	 * Shows "Q" plus the quality, or plain "Q" for -1; for example quality 2 gives "Q2".
	 */
	private void updateQualityLabel() {
		TextField label = qualityButton.getTextField();
		qualityButton.invalidate();
		
		int value = quality;
		// While disabled, the label shows the manifest's own quality, or 0 when the landscape has
		// no ParallaxInfo.
		if (!parallaxEnabled) {
			value = 0;
			if (!parallaxEnabled) {
				ParallaxInfo info = getParallaxInfo();
				if (info != null) {
					value = info.getQuality();
				}
			}
		}
		
		label.setText("Q" + (value == -1 ? "" : value));
	}
	
	/**
	 * When disabled, the slider shows the manifest focus, else 0 without info. NaN becomes 0, so
	 * the slider always gets a number.
	 */
	private void updateFocus () {
		float value = focus;
		if (!parallaxEnabled) {
			value = 0;
			ParallaxInfo info = getParallaxInfo();
			if (info != null) {
				value = info.getFocus();
			}
		}
		if (Float.isNaN(value)) value = 0;
		if (!Float.isNaN(value)) {
			focusSlider.setValue(value);
		}
	}
	
	private void updateRadius () {
		// Listeners are detached so that setting the values below does not fire them
		radiusSlider.valueChanged.removeListener(radiusChangeListener);
		radiusSlider.dragEnded.removeListener(radiusApplyListener);
		
		radiusYSlider.valueChanged.removeListener(radiusChangeListener);
		radiusYSlider.dragEnded.removeListener(radiusApplyListener);
		
		linkButton.clickEvent.removeListener(linkListener);

		float radiusFactorX = radiusFactor.x;
		float radiusFactorY = radiusFactor.y;
		
		// While disabled, the sliders show the manifest's radius, or 0 on both axes when there is
		// no info.
		if (!parallaxEnabled) {
			radiusFactorX = radiusFactorY = 0;
			ParallaxInfo info = getParallaxInfo();
			if (info != null) {
				Point2 infoRadiusFactor = info.getRadiusFactor();
				radiusFactorX = infoRadiusFactor.x;
				radiusFactorY = infoRadiusFactor.y;
			}
		}

		radiusSlider.setValue(radiusFactorX);
		radiusYSlider.setValue(radiusFactorY);
		
		// Locked means one radius for both axes, so the Y slider is hidden and the link button
		// shows "+".
		boolean radiusLock = DebugSettings.parallax.isRadiusLocked();
		
		TextField label = linkButton.getTextField();
		linkButton.invalidate();
		label.setText(getSignText(radiusLock));
		
		radiusYSlider.setVisible(!radiusLock);
		((LayoutContainer)radiusYSlider.parent).invalidate();
		
		radiusSlider.valueChanged.addListener(radiusChangeListener);
		radiusSlider.dragEnded.addListener(radiusApplyListener);

		radiusYSlider.valueChanged.addListener(radiusChangeListener);
		radiusYSlider.dragEnded.addListener(radiusApplyListener);
		
		linkButton.clickEvent.addListener(linkListener);
    }
	
    private void updateSpeed () {
    	float value = speedRps;
    	// Same fallback as updateFocus, but NaN is skipped, leaving the slider where it was.
    	if (!parallaxEnabled) {
    		value = 0;
    		ParallaxInfo info = getParallaxInfo();
    		if (info != null) {
    			value = info.getSpeedRps();
    		}
    	}
    	if (!Float.isNaN(value)) {
        	speedSlider.setValue(value);
        }
    }
    
	/**
	 * With the lock on, y copies x; a Radius slider at 0.4 gives (0.4, 0.4) whatever the Radius.y
	 * slider shows.
	 */
	private void readRadius () {
		radiusFactor.x = radiusSlider.getValue();
		if (DebugSettings.parallax.isRadiusLocked()) {
			radiusFactor.y = radiusFactor.x;
		}
		else {
			radiusFactor.y = radiusYSlider.getValue();
		}
	}
	
	/**
	 * Ignores landscapes that are not PhotoLandscape. Overrides apply only while the panel is
	 * visible and parallax is enabled; otherwise NaN, -1 and null are passed for speed, quality,
	 * focus and radius, and debug animation is turned off.
	 */
	private void applyToLandscape() {
		Landscape landscape = app.getViewHolder().stageView.yoStage.getLandscape();
		if (!(landscape instanceof PhotoLandscape)) {
			return;
		}
		
		boolean debug = DebugSettings.parallax.isPanelVisible() && parallaxEnabled;
		PhotoLandscape landscape2 = (PhotoLandscape)landscape;
		PhotoLand landItem = landscape2.getPhotoLand();
		landscape2.setDebugParallaxAnimation(debug);
		landscape2.setDebugParallaxSpeed(debug ? speedRps : Float.NaN);
		landItem.setDebugParallaxQuality(debug ? quality : -1);
		landItem.setDebugParallaxFocus(debug ? focus : Float.NaN);
		landItem.setDebugParallaxRadius(debug ? radiusFactor : null);
	}

	/**
	 * Reads the parallax section of the current landscape's manifest; callers treat a null result
	 * as no info.
	 */
	private ParallaxInfo getParallaxInfo () {
		return app.getViewHolder().stageView.yoStage.getLandscape().info.getManifest().getParallaxInfo();
	}
	
	/**
	 * Null until refresh first runs while the panel setting is visible.
	 */
	public LayoutContainer getPanel() {
		return panel;
	}

}
