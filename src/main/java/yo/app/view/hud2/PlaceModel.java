/*
 * Sets up the header's start button as the landscape button and handles its press. A press sends
 * an analytics hit, queues a tapped mark on the loader, then runs defaultAction. By default that
 * is openRunnable, which queues opening the landscape organizer on the loader and skips it if the
 * app is disposing by then. The class also holds at most one guide controller at a time.
 */
package yo.app.view.hud2;

import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.AppContext;
import rs.lib.atlas.TextureAtlas;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.ImageSprite;
import rs.lib.ui2.IconLabelButton;

import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.host.model.options.AppSettings;
import yo.lib.YoApp;

public class PlaceModel {
	private HeaderView panel;
	private PlaceController guideController;
	private EventListener clickListener = new EventListener() {
		public void onEvent(Event e) {
			Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("action").setAction("landscape_july_2017").setLabel("button").build());
			AppContext.getInstance().loader.post(new Runnable() {
				public void run() {
					if (!PlaceModel.this.panel.getApp().isDisposing()) {
						AppSettings.markLandscapeButtonTapped();
					}
				}
			});
			PlaceModel.this.defaultAction.run();
		}
	};
	public Runnable openRunnable = new Runnable() {
		public void run() {
			AppContext.getInstance().loader.post(new Runnable() {
				public void run() {
					if (!PlaceModel.this.panel.getApp().isDisposing()) {
						((MainFragment) PlaceModel.this.panel.getApp().getFragment()).openLandscapeOrganizer((Bundle) null);
					}
				}
			});
		}
	};
	/**
	 * Public so callers can swap the press action; the constructor points it at openRunnable.
	 */
	public Runnable defaultAction;

	public PlaceModel(HeaderView panel) {
		this.defaultAction = this.openRunnable;
		this.panel = panel;
	}

	public void setup() {
		float density = panel.getApp().getViewHolder().stageView.stage.getUiManager().scale;
		TextureAtlas atlas = YoApp.current().uiAtlas;
		IconLabelButton button = panel.getHeaderBar().startButton;
		// In start mode 2 the button is hidden but is still configured and listened to.
		if (panel.getApp().getStartMode() == 2) {
			button.setVisible(false);
		}

		// Both paddings are spacing times the UI scale, e.g. 14 × 2 = 28.
		button.setPaddingLeft(panel.spacing * density);
		button.setPaddingRight(density * panel.spacing);
		button.setWidth(panel.getHeaderBar().buttonSize);
		ImageSprite icon = new ImageSprite(atlas.getRegion("landscape"));
		button.setIcon(icon);
		button.setAlphaStyle("alpha");
		button.onPressed.add(this.clickListener);
	}

	public IconLabelButton getButton() {
		return this.panel.getHeaderBar().startButton;
	}

	public MainView getStage() {
		return this.panel.getApp().getViewHolder().stageView;
	}

	public void clearGuide() {
		if (this.guideController != null) {
			this.guideController.hide();
			this.guideController = null;
		}
	}

	public void setGuide(PlaceController value) {
		// Only one non-null guide may be set. Passing null clears the field without hiding the
		// guide, unlike clearGuide.
		if (value != null && this.guideController != null) {
			throw new RuntimeException("myGuideController is already set");
		}
		this.guideController = value;
	}

	public PlaceController getGuide() {
		return this.guideController;
	}
}
