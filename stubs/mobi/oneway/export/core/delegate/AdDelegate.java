// Stand-in for the Oneway ad SDK: the base of the load delegates. A delegate loads a placement's platforms for one ad
// type and passes on to its listener what they report (it is the platforms' AdMonitor): the first platform that loads
// answers onAdReady; an error is passed on once no platform is left to load. The primary delegates load all platforms
// at once, the secondary ones one after another.
package mobi.oneway.export.core.delegate;

import java.util.Collections;
import java.util.List;

import mobi.oneway.export.AdListener.AdMonitor;
import mobi.oneway.export.enums.AdType;
import mobi.oneway.export.enums.OnewayAdCloseType;
import mobi.oneway.export.enums.OnewaySdkError;
import mobi.oneway.export.platform.AdPlatform;

public abstract class AdDelegate implements AdMonitor {

    private final AdType adType;
    private final List<AdPlatform> platforms;
    private final boolean oneByOne;
    private AdMonitor listener;
    private int next;
    private int failures;
    private boolean answered;

    protected AdDelegate(AdType adType, List<AdPlatform> platforms, boolean oneByOne) {
        this.adType = adType;
        this.platforms = platforms == null ? Collections.emptyList() : platforms;
        this.oneByOne = oneByOne;
    }

    public void setListener(AdMonitor listener) {
        this.listener = listener;
    }

    public void load() {
        failures = 0;
        answered = false;
        if (platforms.isEmpty()) {
            answered = true;
            if (listener != null) {
                listener.onSdkError(OnewaySdkError.LOAD_ERROR, adType.name() + " has no platform");
            }
            return;
        }
        if (oneByOne) {
            next = 1;
            platforms.get(0).load(adType);
        } else {
            next = platforms.size();
            for (AdPlatform platform : platforms) {
                platform.load(adType);
            }
        }
    }

    public boolean isReady() {
        for (AdPlatform platform : platforms) {
            if (platform.isReady(adType)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAdReady() {
        if (answered) {
            return;
        }
        answered = true;
        if (listener != null) {
            listener.onAdReady();
        }
    }

    @Override
    public void onSdkError(OnewaySdkError error, String message) {
        failures++;
        if (answered) {
            return;
        }
        if (next < platforms.size()) {
            platforms.get(next++).load(adType);
        } else if (failures >= platforms.size()) {
            answered = true;
            if (listener != null) {
                listener.onSdkError(error, message);
            }
        }
    }

    @Override
    public void onAdShow(String tag) {
        if (listener != null) {
            listener.onAdShow(tag);
        }
    }

    @Override
    public void onAdClick(String tag) {
        if (listener != null) {
            listener.onAdClick(tag);
        }
    }

    @Override
    public void onAdClose(String tag, OnewayAdCloseType closeType) {
        if (listener != null) {
            listener.onAdClose(tag, closeType);
        }
    }

    @Override
    public void onAdFinish(String tag, OnewayAdCloseType closeType, String message) {
        if (listener != null) {
            listener.onAdFinish(tag, closeType, message);
        }
    }
}
