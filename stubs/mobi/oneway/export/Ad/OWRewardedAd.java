// Stand-in for the Oneway ad SDK: a rewarded ad of one placement, loaded and shown through the SDK's own
// loader.AdWrapper. show with no ready ad (or no live activity) reports VIDEO_PLAYER_ERROR.
package mobi.oneway.export.Ad;

import android.app.Activity;

import mobi.oneway.export.AdListener.OWRewardedAdListener;
import mobi.oneway.export.enums.AdType;
import mobi.oneway.export.enums.OnewaySdkError;
import mobi.oneway.export.loader.AdWrapper;

public class OWRewardedAd {

    private final String placementId;
    private final OWRewardedAdListener listener;
    private final AdWrapper wrapper;

    public OWRewardedAd(Activity activity, String placementId, OWRewardedAdListener listener) {
        this.placementId = placementId;
        this.listener = listener;
        wrapper = new AdWrapper(AdType.rewarded, placementId);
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
            listener.onSdkError(OnewaySdkError.VIDEO_PLAYER_ERROR, "no rewarded ad is ready to show");
            return;
        }
        wrapper.show(activity, placementId);
    }

    public void destory() {
        wrapper.destroy();
    }
}
