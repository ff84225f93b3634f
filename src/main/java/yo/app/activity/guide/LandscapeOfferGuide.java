/*
 * Offers one landscape through the guide controller's image dialog and ends the guide when that
 * dialog is dismissed, however it closes.
 */
package yo.app.activity.guide;

import yo.app.activity.LandscapeInfo2;

public class LandscapeOfferGuide extends TimedGuide {

	private final LandscapeInfo2 landscape;

	public LandscapeOfferGuide(GuideController2 controller, LandscapeInfo2 landscape) {
		super(controller);
		this.landscape = landscape;
	}

	@Override
	protected void launch() {
		getActivityHolder().getGuideController().offerLandscape(landscape, new Runnable() {
			@Override
			public void run() {
				stop();
			}
		});
	}
}
