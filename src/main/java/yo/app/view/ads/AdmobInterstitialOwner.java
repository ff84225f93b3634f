// Stand-in for the AdMob interstitial ad owner: it loads and holds no ad.
package yo.app.view.ads;

import yo.host.Host;

/**
 * Owns the interstitial ad of a limited edition for the whole process. This stand-in holds no ad.
 */
public class AdmobInterstitialOwner {

    /**
     * The host is not kept; this object loads and holds nothing.
     */
    public AdmobInterstitialOwner(Host host) {
    }

}
