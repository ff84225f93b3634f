/*
 * Debug tools shown as a HUD panel on the stage and driven by option changes. start subscribes to
 * Options.onChange and refreshes, and each later change posts refresh to the GL thread. refresh
 * switches promo mode on or off and builds the panel and a SoundManager the first time the panel
 * is shown. The buttons restart the tutorial, open a native dialog that sets a debug snow
 * intensity, or send named special events to the landscape. Promo mode fixes the clock at a set
 * morning, forces summer and loads weather JSON from assets. Turning it off restores live time and
 * real weather.
 */
package yo.app.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.Stage;
import rs.lib.json.JsonUtil;
import rs.lib.sound.SoundManager;
import rs.lib.time.DateUtils;
import rs.lib.ui2.Button;
import rs.lib.ui2.Panel;
import rs.lib.ui2.layout.TextStyle;
import rs.lib.util.CoreUtil;

import yo.app.AppController;
import yo.app.R;
import yo.app.adapter.SimpleListAdapter;
import yo.app.model.ModelHolder;
import yo.app.view.hud2.MainView;
import yo.host.model.options.DebugSettings;
import yo.host.model.options.Options;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.model.location.Location;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentWeatherController;
import yo.lib.model.weather.model.Precipitation;

/**
 * Debug panel with test buttons and a promo time and weather override.
 */
public class DebugPanelController {
	private String debugSprite;
	private Panel debugPanel;
	private SoundManager soundManager;
	private AppController app;
	/**
	 * Promo weather JSON is read from assets once, with its start times already shifted. It is
	 * reused every later time promo mode is turned on.
	 */
	private JSONObject debugCurrentJson;
	private JSONObject debugForecastJson;
	/**
	 * refresh always runs on the GL thread because it adds and shows stage children.
	 */
	private EventListener refreshListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			app.glThreadController.post(new Runnable() {
				public void run() {
					DebugPanelController.this.refresh();
				}
			});
		}
	};
	/**
	 * Starts the tutorial only when the app already holds one. The task started is the overlay
	 * controller's, which creates it on first request.
	 */
	private EventListener reloadListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			if (app.tutorialTask != null) {
				app.getOverlayController().getTutorialTask().start();
			}
		}
	};
	/**
	 * Posted to the main thread because the dialog is built from Android views.
	 */
	private EventListener weatherDialogListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			AppContext.getInstance().mainThreadController.post(new Runnable() {
				public void run() {
					DebugPanelController.this.showWeatherDialog();
				}
			});
		}
	};
	/**
	 * Landscape special events are chosen by name. These buttons send "spawnBalloon", "fiesta",
	 * "q", "w", "e" and "r".
	 */
	private EventListener balloonListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			StageViewHolder viewHolder = app.getViewHolder();
			viewHolder.stageView.yoStage.getLandscape().specialEvent("spawnBalloon");
		}
	};
	private EventListener fiestaListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			StageViewHolder viewHolder = app.getViewHolder();
			viewHolder.stageView.yoStage.getLandscape().specialEvent("fiesta");
			AppContext.getInstance().mainThreadController.post(new Runnable() {
				public void run() {
				}
			});
		}
	};
	private EventListener keyQListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			StageViewHolder viewHolder = app.getViewHolder();
			viewHolder.stageView.yoStage.getLandscape().specialEvent("q");
		}
	};
	private EventListener keyWListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			StageViewHolder viewHolder = app.getViewHolder();
			viewHolder.stageView.yoStage.getLandscape().specialEvent("w");
		}
	};
	private EventListener keyEListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			StageViewHolder viewHolder = app.getViewHolder();
			viewHolder.stageView.yoStage.getLandscape().specialEvent("e");
		}
	};
	private EventListener keyRListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			StageViewHolder viewHolder = app.getViewHolder();
			viewHolder.stageView.yoStage.getLandscape().specialEvent("r");
		}
	};
	
	public DebugPanelController(AppController app) {
		this.app = app;
		debugSprite = "seagull1";
	}
	
	/**
	 * The stage view must already exist, since refresh reads viewHolder.stageView straight away.
	 */
	public void start() {
		Options.getInstance().onChange.add(refreshListener);
		refresh();
	}
	
	/**
	 * The panel stays in the HUD. Only the options listener and the sound manager are released.
	 */
	public void stop() {
		Options.getInstance().onChange.remove(refreshListener);
		if (soundManager != null) {
			soundManager.release();
			soundManager = null;
		}
	}
	
	/**
	 * refresh runs on every option change. It applies the promo-mode state first and then shows or
	 * hides the panel. Hiding only clears visibility and invalidates the main view so it redraws.
	 */
	private void refresh() {
		StageViewHolder viewHolder = app.getViewHolder();
		MainView mainView = viewHolder.stageView;
		setDebugTime(DebugSettings.isVirtualRealityEnabled());
		if (DebugSettings.isPanelVisible()) {
			if (debugPanel == null) {
				debugPanel = buildDebugPanel();
				// The sound manager is created together with the panel, and stop releases it.
				soundManager = new SoundManager(this.app.getSoundContext());
				mainView.getHudRoot().addChild(debugPanel);
			}
			debugPanel.setVisible(true);
		}
		else {
			if (debugPanel != null) {
				debugPanel.setVisible(false);
				mainView.invalidate();
			}
		}
	}
	
	private Panel buildDebugPanel() {
		Stage stage = app.getViewHolder().getRootContainer();
		// The font size scales with the UI scale: at scale 2 it is 5 × 2 = 10.
		float scale = stage.getUiManager().scale;
		TextStyle style = new TextStyle();
		style.setFontSize(5f * scale);

		Panel panel = new Panel(style);
		panel.name = "Debug Panel";
		// Each button goes through the same steps: create, init, set its label, apply the default
		// style, attach its click listener and add it to the panel in this order.
		Button button = new Button();
		button.init();
		button.getLabel().setText("Tu");
		button.setStyle(Button.DEFAULT_STYLE);
		button.clickSignal.add(reloadListener);
		panel.addChild(button);
		
		button = new Button();
		button.init();
		button.getLabel().setText("pr");
		button.setStyle(Button.DEFAULT_STYLE);
		button.clickSignal.add(weatherDialogListener);
		panel.addChild(button);
		
		button = new Button();
		button.init();
		button.getLabel().setText("a");
		button.setStyle(Button.DEFAULT_STYLE);
		button.clickSignal.add(balloonListener);
		panel.addChild(button);
		
		button = new Button();
		button.init();
		button.getLabel().setText("b");
		button.setStyle(Button.DEFAULT_STYLE);
		button.clickSignal.add(fiestaListener);
		panel.addChild(button);
		
		button = new Button();
		button.init();
		button.getLabel().setText("q");
		button.setStyle(Button.DEFAULT_STYLE);
		button.clickSignal.add(keyQListener);
		panel.addChild(button);
		
		button = new Button();
		button.init();
		button.getLabel().setText("w");
		button.setStyle(Button.DEFAULT_STYLE);
		button.clickSignal.add(keyWListener);
		panel.addChild(button);
		
		button = new Button();
		button.init();
		button.getLabel().setText("e");
		button.setStyle(Button.DEFAULT_STYLE);
		button.clickSignal.add(keyEListener);
		panel.addChild(button);
		
		button = new Button();
		button.init();
		button.getLabel().setText("r");
		button.setStyle(Button.DEFAULT_STYLE);
		button.clickSignal.add(keyRListener);
		panel.addChild(button);
		
		return panel;
	}
	
	/**
	 * Must run on the main thread. weatherDialogListener posts it there.
	 */
	public void showWeatherDialog() {
		// android dialog to pick a debug snow intensity
		Context context = app.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.simple_list_layout, null);
		
		final ListView listView = (ListView)view.findViewById(R.id.list);
		// Each item uses the same string as its label and its value, and the click handler reads
		// the value.
		listView.setAdapter(new SimpleListAdapter(context, R.layout.dummy_list_item, R.id.dummy_list_item, new SimpleListAdapter.Item[]{
			new SimpleListAdapter.Item("default", "default"),		
			new SimpleListAdapter.Item("light", "light"),		
			new SimpleListAdapter.Item("regular", "regular"),		
			new SimpleListAdapter.Item("heavy", "heavy"),		
		}));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				SimpleListAdapter.Item item = (SimpleListAdapter.Item)listView.getAdapter().getItem(position);
				String state = item.value;
				
				// Choosing "default" sets error "notProvided" on the debug precipitation. Any
				// other choice clears the error and sets mode snow with that intensity; for
				// example, "heavy" gives mode snow and intensity heavy. invalidate makes the
				// weather controller pick up the change.
				MomentWeatherController mwc = app.getModel().getMomentModel().weatherController;
				Precipitation cond = mwc.getDebugWeather().sky.precipitation;
				boolean isDefault = CoreUtil.equalsNullSafe(state, "default");
				cond.error = isDefault ? "notProvided" : null;
				if (!isDefault) {
					cond.mode = "snow";
					cond.intensity = state;
				}
				mwc.invalidate();
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.create().show();
	}
	
	/**
	 * Holds the last state applied, so setDebugTime does work only when the state changes, even
	 * though refresh calls it on every option change.
	 */
	private boolean debugTimeEnabled = false;
	private void setDebugTime(boolean enable) {
		if (debugTimeEnabled != enable) {
			debugTimeEnabled = enable;
			
			// fake morning time for promo and other screen captures
			
			ModelHolder modelHolder = app.getModel();
			Location location = modelHolder.getLocation();
			MomentModel momentModel = modelHolder.getMomentModel();
			float timeZone = momentModel.moment.getTimeZone();
			
			// Turning promo mode off restores live time, drops the season and weather overrides
			// and clears the moment cache. It then invalidates and reapplies the whole model.
			if (!enable) {
				DateUtils.setOverrideDate(null);
				momentModel.moment.setLive();
				momentModel.moment.clearCache();
				momentModel.day.setDebugSeasonId(null);
				location.weather.current.setDebugJson(null);
				location.weather.forecast.setDebugJson(null);
				
				momentModel.invalidateAll();
				momentModel.apply();
				return;
			}
			// This deprecated constructor counts the year from 1900 and the month from zero, and
			// it reads the fields in device local time.
			Date date = new Date(114, 3, 15, 7, 20, 0);
			date = DateUtils.cloneDate(date);
			// Moves the hours back by the location's time zone, cast to int. With zone 3, 07:20
			// becomes 04:20, and a zone of 5.5 is truncated to 5.
			date.setHours(date.getHours() - (int)timeZone);
			DateUtils.setOverrideDate(date);
			Log2.log("TimeUtil.debugGmt=" + date + ", timeZone=" + timeZone);
			momentModel.day.setDebugSeasonId(SeasonMap.SEASON_SUMMER);
			momentModel.moment.clearCache();
			momentModel.moment.notifyChanged();
			// now is read after the override is set, so it returns the fixed promo time, which is
			// used to shift the current-weather JSON.
			Date now = DateUtils.now();
			
			// If the read or parse fails, the stack trace is printed and the method returns. The
			// clock and season are already overridden, the weather is left as it was, and
			// debugTimeEnabled stays true, so no new attempt is made until the mode is toggled.
			if (debugCurrentJson == null) {
				try {
					debugCurrentJson = JsonUtil.readAsset("weather/currentForPromo.js");
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				if (debugCurrentJson == null) return;
				DebugWeatherUtil.adjustCurrentDomStartTime(debugCurrentJson, now);
			}
			location.weather.current.setDebugJson(debugCurrentJson);
			
			if (debugForecastJson == null) {
				try {
					debugForecastJson = JsonUtil.readAsset("weather/forecastForPromo.js");
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				if (debugForecastJson == null) return;				
				// Forecast start times are shifted by the time zone, not by the current time.
				DebugWeatherUtil.adjustForecastDomStartTime(debugForecastJson, timeZone);
			}
			location.weather.forecast.setDebugJson(debugForecastJson);
			
			// Reevaluates the whole moment model with all the overrides in place.
			momentModel.invalidateAll();
			momentModel.apply();
		}
	}
	
	public Panel getDebugPanel() {
		return debugPanel;
	}
}
