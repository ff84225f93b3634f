/*
 * Builds the info flow, a container that stacks five status items (precipitation, landscape,
 * landscape preview, weather state, visibility info) in that order, and positions them. Each
 * item's visibility and resize events trigger refresh, which invalidates the flow and the main
 * view and re-checks whether the whole flow shows. layoutItems places visible items top-down from
 * a given y, steering around the live button, the time indicator and the inspector. Weather-state
 * actions open location properties, and scrolling the HUD cancels a pending weather press.
 */
package yo.app.view.hud2;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

import rs.lib.AppContext;
import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.ui2.Container;
import rs.lib.ui2.IconLabelButton;
import rs.lib.ui2.util.Padding;

import yo.app.activity.MainFragment;
import yo.app.model.ModelHolder;
import yo.host.Host;
import yo.host.model.options.AppSettings;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.TimeIndicator;
import yo.lib.ui.weather.WeatherStatePanel;

public class SidePanel {
	public Container infoFlow;
	private ArrayList<Container> items;
	private PrecipitationPanel precipitationPanel;
	private LandscapePanel landscapePanel;
	private LandscapePreviewPanel landscapePreviewPanel;
	private WeatherStatePanel weatherPanel;
	private VisibilityInfoView visibilityInfoView;
	private MainView mainView;
	private EventListener actionListener;
	private EventListener visibilityListener;
	private EventListener resizeListener;
	private EventListener pressCancelListener;

	public SidePanel(MainView mainView) {
		this.actionListener = new EventListener() {
			public void onEvent(Event event) {
				Location location = SidePanel.this.mainView.getApp().getModel().getLocation();
				// Properties open for a fixed location, or for a geo location once it has resolved
				// to a location id.
				if (!location.isGeoLocation() || location.getGeoLocationInfo().getLocationId() != null) {
					AppContext.getInstance().loader.post(new Runnable() {
						public void run() {
							Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("action").setAction("locationProperties").setLabel("tap weather state").build());
							((MainFragment) SidePanel.this.mainView.getApp().getFragment()).openLocationProperties();
						}
					});
				}
			}
		};
		this.visibilityListener = new EventListener() {
			public void onEvent(Event event) {
				SidePanel.this.refresh();
			}
		};
		this.resizeListener = new EventListener() {
			public void onEvent(Event event) {
				SidePanel.this.refresh();
			}
		};
		this.pressCancelListener = new EventListener() {
			public void onEvent(Event event) {
				// A scroll of the HUD drag cancels the weather panel's press.
				SidePanel.this.weatherPanel.cancelPress();
			}
		};
		this.items = new ArrayList();
		this.mainView = mainView;
		ModelHolder vm = this.mainView.getApp().getModel();
		new Padding().setPadding(5);
		Container infoFlow = new Container();
		infoFlow.name = "info-flow";
		this.infoFlow = infoFlow;
		this.precipitationPanel = new PrecipitationPanel(this.mainView);
		this.items.add(this.precipitationPanel.getView());
		this.landscapePanel = new LandscapePanel(this.mainView);
		this.items.add(this.landscapePanel);
		this.landscapePreviewPanel = new LandscapePreviewPanel(this.mainView);
		this.items.add(this.landscapePreviewPanel);
		MomentModel momentModel = vm.getMomentModel();
		this.weatherPanel = new WeatherStatePanel(momentModel);
		// Error feedback needs the remote flag and stays off in debug and test modes.
		this.weatherPanel.showWeatherErrorFeedback = Host.getInstance().getRemoteConfigController().getBoolean("show_weather_error_feedback") && !Log2.debugMode && !Log2.testMode;
		this.items.add(this.weatherPanel);
		this.weatherPanel.setHudReadConflict(this.mainView.getConflictLayer());
		// Only a MainFragment host makes the weather panel editable and wires its action.
		boolean isHome = mainView.getApp().getFragment() instanceof MainFragment;
		this.weatherPanel.setEditable(isHome);
		if (isHome) {
			this.weatherPanel.onAction.add(this.actionListener);
		}

		this.visibilityInfoView = new VisibilityInfoView(this.mainView);
		this.items.add(this.visibilityInfoView);
		int len = this.items.size();
		int i = 0;
		// Items are attached in list order, which is also their layout order. The scroll listener
		// and the initial visibility are set once all items are added.
		while (true) {
			if (i >= len) {
				this.mainView.getHudRoot().getDragController().onScroll.add(this.pressCancelListener);
				this.updateVisibility();
				return;
			}

			Container container = this.items.get(i);
			container.onVisibleChange.add(this.visibilityListener);
			container.onResize.add(this.resizeListener);
			infoFlow.addChild(container);
			++i;
		}
	}

	public void dispose() {
		int len = this.items.size();

		for (int i = 0; i < len; ++i) {
			Container container = this.items.get(i);
			container.onVisibleChange.remove(this.visibilityListener);
			container.onResize.remove(this.resizeListener);
			container.dispose();
		}

		this.items.clear();
		// items is null afterwards, so neither dispose nor layoutItems may run again.
		this.items = null;
		this.precipitationPanel = null;
		this.weatherPanel = null;
		this.landscapePanel = null;
		this.visibilityInfoView = null;
		this.landscapePreviewPanel = null;
		this.mainView.getHudRoot().getDragController().onScroll.remove(this.pressCancelListener);
	}

	public void layoutItems(float top) {
		boolean rtl = RsLocale.rightToLeft;
		float density = this.mainView.stage.getUiManager().scale;
		new Padding().setPadding(5);
		Container infoFlow = new Container();
		infoFlow.name = "info-flow";
		float rhsx = 0.0F;
		// At UI scale 2 the gaps are 8 vertically and 32 horizontally.
		float ygap = 4.0F * density;
		float xgap = 16.0F * density;
		float panelWidth = this.mainView.getWidth();
		boolean n = true;
		float y = top;
		SunPanel dayNightPanel = this.mainView.getDayNightPanel();
		IconLabelButton liveButton = dayNightPanel.getLiveButton();
		// The live button counts only when it is visible and local time is not running.
		boolean showLive = liveButton.isVisible() && !this.mainView.getApp().getLocalTimeController().isRunning();
		float focusedX;
		float x;
		Container v;
		if (showLive) {
			focusedX = dayNightPanel.getFocusedX() + liveButton.getWidth() + xgap;
		} else {
			focusedX = 0.0F;
		}

		int len = this.items.size();

		for (int i = 0; i < len; ++i) {
			v = this.items.get(i);
			if (v.isVisible()) {
				boolean bannerAffected = false;
				if (v == this.visibilityInfoView && this.visibilityInfoView.isVisible()) {
					// The visibility banner is widened to the panel width minus four horizontal
					// gaps, e.g. 1000 − 128 = 872 at scale 2. It is later placed under the live
					// button.
					x = panelWidth - 4.0F * xgap;
					this.visibilityInfoView.setWidth(x);
					bannerAffected = true;
				}

				x = panelWidth / 2.0F - v.getWidth() / 2.0F;
				if (Constants2.compactLayout) {
					// Compact layout treats only the first visible item specially. A visible
					// precipitation view is pinned to the right margin, or the left one in
					// right-to-left; otherwise a shown live button pushes the stack below it.
					if (n) {
						n = false;
						if (v == this.precipitationPanel.getView() && v.isVisible()) {
							if (rtl) {
								x = this.mainView.edgeMargin;
							} else {
								x = panelWidth - this.mainView.edgeMargin - v.getWidth();
							}
						} else if (showLive) {
							y = y + liveButton.getHeight() + ygap;
						}
					}
				} else {
					Container anchor = this.mainView.getInspectorHud().getInspector();
					Container panel = this.mainView.getInspectorHud().getTemperatureIndicator();
					// The inspector is the right-hand obstacle only while its folder is open;
					// otherwise the temperature indicator is.
					if (!this.mainView.getInspectorHud().getFolder().isOpen()) {
						anchor = panel;
					}

					rhsx = panelWidth - anchor.getX();
					TimeIndicator ti = this.mainView.getBottomPanel().getIndicator();
					x = ti.getX();
					float lhsx = x + ti.getWidth();
					// The fit test tries narrower spots in turn: beside the time indicator, then
					// beside the live button at its height, then below the live button from the
					// left edge, and finally below the anchor with no right obstacle.
					if (panelWidth - (rhsx + lhsx + xgap * 2.0F) < v.getWidth()) {
						x = liveButton.getX();
						float livex = x + liveButton.getWidth();
						y = liveButton.getY();
						lhsx = livex;
						if (panelWidth - (livex + rhsx + xgap * 2.0F) < v.getWidth()) {
							y = liveButton.getY() + liveButton.getHeight() + ygap;
							lhsx = 0.0F;
							if (panelWidth - (0.0F + rhsx + xgap * 2.0F) < v.getWidth()) {
								rhsx = 0.0F;
								y = anchor.getY() + anchor.getHeight() + ygap;
							}
						}
					}

					// Centers the item in the free band. Example: panel 1000, rhsx 300, lhsx 200,
					// xgap 32. The band runs from 232 to 668, so a 200-wide item gets x 350.
					x = (panelWidth - (rhsx + lhsx + xgap * 2.0F)) / 2.0F + (lhsx + xgap) - v.getWidth() / 2.0F;
					// The item is then clamped to end one gap before the anchor and to start no
					// further left than 0.
					if (v.getWidth() + x > anchor.getX() - xgap) {
						x = anchor.getX() - xgap - v.getWidth();
					}

					if (x < 0.0F) {
						x = 0.0F;
					}
				}

				// The banner's y overrides the computed one in both layout modes.
				if (bannerAffected) {
					y = liveButton.getY() + liveButton.getHeight() + ygap;
				}

				v.setX((int) x);
				v.setY((int) y);
				y += v.getHeight() + ygap;
			}
		}

	}

	private void updateVisibility() {
		// The flow shows once the tutorial is complete, or always when alwaysShowInfo is set.
		boolean visible = Constants2.alwaysShowInfo || AppSettings.isTutorialComplete();
		this.infoFlow.setVisible(visible);
	}

	private void refresh() {
		this.infoFlow.invalidate();
		this.mainView.invalidate();
		this.updateVisibility();
	}
}
