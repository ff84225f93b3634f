/*
 * Sets up the header bar's end button as the overflow-menu button and manages a highlight on it
 * for a discount sale. attach styles the button and subscribes a click listener and a one-shot
 * added-to-stage listener. detach stops any running highlight, unsubscribes and drops the button,
 * so attach must run first. The highlight starts on the first stage add only under the conditions
 * in addedToStageListener. A click stops the highlight, opens the overflow popup and may mark the
 * sale as seen.
 */
package yo.app.view.hud2;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.atlas.TextureAtlas;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.ImageSprite;
import rs.lib.ui2.HighlightSkin;
import rs.lib.ui2.IconLabelButton;
import rs.lib.util.CoreUtil;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.host.RemoteConfigController;
import yo.host.model.HostModel;
import yo.host.model.options.AppSettings;
import yo.lib.YoApp;

public class MenuButtonController {
	private HeaderView headerView;
	private IconLabelButton menuButton;

	public MenuButtonController(HeaderView headerView) {
		this.headerView = headerView;
	}

	public void attach() {
		float density = headerView.getApp().getViewHolder().stageView.stage.getUiManager().scale;
		TextureAtlas atlas = YoApp.current().uiAtlas;
		IconLabelButton button = headerView.getHeaderBar().endButton;
		// In start mode 2 the button is hidden, but it is still configured and subscribed.
		if (headerView.getApp().getStartMode() == 2) {
			button.setVisible(false);
		}
		button.setPaddingTop(headerView.spacing * density);
		button.setPaddingBottom(headerView.spacing * density);
		button.setWidth(headerView.getHeaderBar().buttonSize);
		button.setIcon(new ImageSprite(atlas.getRegion("ic_more_vert_white_24dp")));
		button.setAlphaStyle("alpha");
		button.onPressed.add(clickListener);
		button.getOnAddedToStage().add(addedToStageListener);
		menuButton = button;
	}

	public void detach() {
		// The highlight is checked only while the button is on a stage.
		if (menuButton.stage != null) {
			HighlightSkin skin = (HighlightSkin)menuButton.getSkin();
			if (skin.isHighlighting()) {
				try {
					skin.stopHighlight();
				} catch (Exception e) {
					String error = "Unexpected crash, cause...\n" + CoreUtil.stackTraceToString(e);
					// A failure while stopping the highlight is either rethrown with its stack
					// trace or only logged, depending on Log2.throwOnError. In the logged case
					// detach goes on to unsubscribe.
					if (Log2.throwOnError) {
						throw new RuntimeException(error);
					}
					else {
						Log2.error(error);
					}
				}
			}
		}
		menuButton.onPressed.remove(clickListener);
		menuButton.getOnAddedToStage().remove(addedToStageListener);
		menuButton = null;
	}

	
	private EventListener clickListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			HighlightSkin skin = (HighlightSkin)menuButton.getSkin();
			if (skin.isHighlighting()) {
				skin.stopHighlight();
			}

			// The popup is posted to the loader, so it opens after the press handler returns
			// rather than inside it.
			AppContext.getInstance().loader.post(new Runnable() {
				@Override
				public void run() {
					((MainFragment)headerView.getApp().getFragment()).getOverflowMenu().showPopupMenu();

					RemoteConfigController rcc = Host.getInstance().getRemoteConfigController();
					String id = rcc.getDiscountSaleId();

					Host.getInstance().getHostModel();
					// Marking the sale seen stops addedToStageListener from highlighting for it
					// again. This check skips the tutorial and landscape-tap conditions that the
					// highlight requires.
					boolean showDiscountDialog = HostModel.isFreeEdition() && rcc.isDiscountSale() && !AppSettings.isFeatureSeen(id);
					if (showDiscountDialog) {
						AppSettings.markFeatureSeen(id);
					}
				}
			});
		}
	};

	private EventListener addedToStageListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			// The listener removes itself first, so the highlight check runs only on the first
			// stage add.
			menuButton.getOnAddedToStage().remove(addedToStageListener);
			RemoteConfigController rcc = Host.getInstance().getRemoteConfigController();
			String id = rcc.getDiscountSaleId();

			Host.getInstance().getHostModel();
			// The highlight needs every one of these: free edition, tutorial complete, landscape
			// button tapped, an active discount sale, and that sale's id not yet seen.
			boolean showDiscountDialog = HostModel.isFreeEdition() && AppSettings.isTutorialComplete() && AppSettings.isLandscapeButtonTapped() && rcc.isDiscountSale() && !AppSettings.isFeatureSeen(id);
			if (showDiscountDialog) {
				((HighlightSkin)menuButton.getSkin()).startHighlight();
			}
		}
	};
}
