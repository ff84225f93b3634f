/*
 * Shows a header and a Select / Cancel bar while the stage is in landscape preview mode.
 * Visibility follows stage.landscapePreview alone and is rechecked on stage add and on every
 * landscape change. Select stores the previewed landscape's id in the location info and reapplies
 * the location manager, unless the id already matches. Cancel asks the app to select the
 * location's saved landscape again. Both clear the preview flag and refresh.
 */
package yo.app.view.hud2;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.ui2.IconLabelButton;
import rs.lib.ui2.LayoutContainer;
import rs.lib.ui2.UiManager;
import rs.lib.ui2.layout.FlowLayout;
import rs.lib.ui2.layout.Layout;
import rs.lib.ui2.layout.TextStyle;
import rs.lib.util.CoreUtil;
import yo.app.AppController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;

public class LandscapePreviewPanel extends LayoutContainer {
	private MainView host;

	public LandscapePreviewPanel(MainView host) {
		super(createLayout(host));
		YoStage stage = host.yoStage;
		this.host = host;
		IconLabelButton headerLabel = new IconLabelButton();
		headerLabel.setInteractive(false);
		headerLabel.init();
		headerLabel.setText(RsLocale.translate("Landscape") + " - " + RsLocale.translate("Preview"));
		headerLabel.apply();
		addChild(headerLabel);

		
		UiManager uim = host.stage.getUiManager();
		float gap = uim.scale;
		TextStyle layout = new rs.lib.ui2.layout.TextStyle();
		// The buttons are spaced 20 scaled units apart.
		layout.setGap(gap*20);
		layout.setAlign(2);
		LayoutContainer buttonBar = new LayoutContainer(layout);
		addChild(buttonBar);

		IconLabelButton label = new IconLabelButton();
		label.init();
		label.setText(RsLocale.translate("Select"));
		buttonBar.addChild(label);
		label.onPressed.add(selectListener);

		label = new IconLabelButton();
		label.init();
		label.setText(RsLocale.translate("Cancel"));
		buttonBar.addChild(label);
		label.onPressed.add(cancelListener);

		buttonBar.apply();

		// This subscription is removed in doDispose.
		stage.onLandscapeChange.add(refreshListener);
	}

	@Override
	public void doDispose() {
		YoStage stage = host.yoStage;
		stage.onLandscapeChange.remove(refreshListener);
		super.doDispose();
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		refresh();
	}

	private static Layout createLayout(MainView host) {
		float gap = host.stage.getUiManager().scale;

		FlowLayout layout = new rs.lib.ui2.layout.FlowLayout();
		layout.setGap(gap * 20);
		layout.setAlign(5);
		return layout;
	}

	private void refresh() {
		YoStage stage = host.yoStage;
		stage.getLandscape();

		float density = host.stage.getUiManager().scale;
		// Visibility depends only on the preview flag.
		boolean visible = stage.landscapePreview;
		
		setVisible(visible);
		invalidate();
		apply();
	}

	private EventListener refreshListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			refresh();
		}
	};


	private EventListener selectListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Location location = host.getApp().getModel().getLocation();
			LocationInfo info = location.getInfo();
			String oldId = info.getLandscapeId();
			YoStage stage = host.yoStage;
			Landscape loadedLandscape = stage.getLandscape();
			String newId = loadedLandscape.info.getId();
			// equalsNullSafe treats two nulls as equal. A matching id only leaves preview mode and
			// saves nothing.
			if (CoreUtil.equalsNullSafe(oldId, newId)) {
				// not changed
				stage.landscapePreview = false;
				refresh();
				return;
			}
			info.setLandscapeId(newId);
			// The info is applied and the manager is invalidated and applied, so the new landscape
			// id takes effect for the location.
			info.apply();
			LocationManager manager = location.getManager();
			manager.invalidate();
			manager.apply();
			stage.landscapePreview = false;
			refresh();
		}
	};


	private EventListener cancelListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			YoStage stage = host.yoStage;
			AppController app = host.getApp();
			Location location = app.getModel().getLocation();
			LocationInfo info = location.getInfo();
			String id = info.getLandscapeId();
			// The landscape saved for the location is reselected, which discards the previewed
			// one.
			app.selectLandscape(id, false);
			stage.landscapePreview = false;
			refresh();
		}
	};
}
