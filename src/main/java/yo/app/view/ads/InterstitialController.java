// Stand-in for the interstitial ad shown over the main screen: it shows no ad.
package yo.app.view.ads;

import yo.app.AppController;

/**
 * Shows the interstitial ad of a limited edition over the main screen. This stand-in shows none.
 */
public class InterstitialController {

    public InterstitialController(AppController app) {
    }

    public void start() {
    }

    /**
     * Shows nothing and calls nothing back; start and dispose do nothing either.
     */
    public void requestShow() {
    }

    public void dispose() {
    }
}
