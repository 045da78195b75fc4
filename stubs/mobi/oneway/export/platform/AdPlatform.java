// Stand-in for the Oneway ad SDK: the ad source of one placement. It reports to the delegate set for each ad type, on
// the main looper: a load succeeds when OnewaySdk was configured with a publish id, else fails with INITIALIZE_FAILED;
// showing a loaded ad plays show, finish (COMPLETED) and close (COMPLETED) in that order.
package mobi.oneway.export.platform;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import mobi.oneway.export.Ad.OnewaySdk;
import mobi.oneway.export.core.delegate.AdDelegate;
import mobi.oneway.export.enums.AdType;
import mobi.oneway.export.enums.OnewayAdCloseType;
import mobi.oneway.export.enums.OnewaySdkError;

public class AdPlatform {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private final Map<AdType, AdDelegate> delegates = new EnumMap<>(AdType.class);
    private final Set<AdType> ready = EnumSet.noneOf(AdType.class);

    public AdPlatform(String placementId) {
        this.placementId = placementId;
    }

    public void initRewarded(Activity activity, AdDelegate delegate) {
        setDelegate(AdType.rewarded, delegate);
    }

    public void initInterstitial(Activity activity, AdDelegate delegate) {
        setDelegate(AdType.interstitial, delegate);
    }

    public void initInterstitialImage(Activity activity, AdDelegate delegate) {
        setDelegate(AdType.interstitialimage, delegate);
    }

    public void initFeed(Context context, AdDelegate delegate) {
        setDelegate(AdType.feed, delegate);
    }

    public void setRewardedDelegate(AdDelegate delegate) {
        setDelegate(AdType.rewarded, delegate);
    }

    public void setInterstitialDelegate(AdDelegate delegate) {
        setDelegate(AdType.interstitial, delegate);
    }

    public void setInterstitialImageDelegate(AdDelegate delegate) {
        setDelegate(AdType.interstitialimage, delegate);
    }

    public void load(AdType adType) {
        log(adType + " load");
        handler.post(() -> {
            AdDelegate delegate = delegates.get(adType);
            if (!OnewaySdk.isConfigured()) {
                ready.remove(adType);
                if (delegate != null) {
                    delegate.onSdkError(OnewaySdkError.INITIALIZE_FAILED, "OnewaySdk is not configured with a publish id");
                }
                return;
            }
            ready.add(adType);
            if (delegate != null) {
                delegate.onAdReady();
            }
        });
    }

    public boolean isReady(AdType adType) {
        return ready.contains(adType);
    }

    public void show(AdType adType, Activity activity, String tag) {
        if (!ready.remove(adType)) {
            return;
        }
        log(adType + " show, tag " + tag);
        handler.post(() -> {
            AdDelegate delegate = delegates.get(adType);
            if (delegate == null) {
                return;
            }
            delegate.onAdShow(tag);
            delegate.onAdFinish(tag, OnewayAdCloseType.COMPLETED, "");
            delegate.onAdClose(tag, OnewayAdCloseType.COMPLETED);
        });
    }

    public void destroy(AdType adType) {
        ready.remove(adType);
        delegates.remove(adType);
    }

    private void setDelegate(AdType adType, AdDelegate delegate) {
        if (delegate == null) {
            delegates.remove(adType);
        } else {
            delegates.put(adType, delegate);
        }
    }

    private void log(String message) {
        if (OnewaySdk.isDebugMode()) {
            Log.d("OnewaySdk", placementId + ": " + message);
        }
    }
}
