// Stand-in for the Oneway ad SDK: an interstitial ad of one placement, loaded and shown through the SDK's own
// loader.AdWrapper. show with no ready ad (or no live activity) reports VIDEO_PLAYER_ERROR.
package mobi.oneway.export.Ad;

import android.app.Activity;

import mobi.oneway.export.AdListener.OWInterstitialAdListener;
import mobi.oneway.export.enums.AdType;
import mobi.oneway.export.enums.OnewaySdkError;
import mobi.oneway.export.loader.AdWrapper;

public class OWInterstitialAd {

    private final String placementId;
    private final OWInterstitialAdListener listener;
    private final AdWrapper wrapper;

    public OWInterstitialAd(Activity activity, String placementId, OWInterstitialAdListener listener) {
        this.placementId = placementId;
        this.listener = listener;
        wrapper = new AdWrapper(AdType.interstitial, placementId);
        wrapper.start(activity, listener);
    }

    public void loadAd() {
        wrapper.load();
    }

    public boolean isReady() {
        return wrapper.canShow();
    }

    public void show(Activity activity) {
        if (activity == null || activity.isFinishing() || !wrapper.canShow()) {
            listener.onSdkError(OnewaySdkError.VIDEO_PLAYER_ERROR, "no interstitial ad is ready to show");
            return;
        }
        wrapper.show(activity, placementId);
    }

    public void destory() {
        wrapper.destroy();
    }
}
