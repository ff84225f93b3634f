/*
 * After the timed wait, points at the header's landscape button with a 'Landscape collection'
 * hint, built on the GL thread and skipped if the activity is busy.
 */
package yo.app.activity.guide;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;

import yo.app.view.hud2.PlaceController;
import yo.app.view.hud2.PlaceModel;

public class LandscapeCollectionGuide extends TimedGuide {
	
	public LandscapeCollectionGuide(GuideController2 controller) {
	    super(controller);
	}

	@Override
	protected void launch() {
		getAppScreen().glThreadController.post(new Runnable() {
			@Override
			public void run() {
				if (isActivityBusy()) {
					return;
				}
				showCollection();
			}
			
		});
	}
		
	private void showCollection() {
		PlaceModel placeModel = getAppScreen().getViewHolder().stageView.getHeaderPanel().getLandscapeController();
		PlaceController placeController = new PlaceController(placeModel);
		String title = RsLocale.translate("Landscape collection");
		placeController.setText(title);
		placeController.events.add(landscapeCollectionListener);
		placeController.attach();
	}
		
	/**
	 * Fires from the hint: it unsubscribes from that PlaceController, then calls postHide.
	 */
	private EventListener landscapeCollectionListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			PlaceController.PlaceEvent event = (PlaceController.PlaceEvent)e;
			PlaceController placeController = event.guide;
			placeController.events.remove(this);
			postHide();
		}
	};
}
