/*
 * Drives one ad type for one placement across the platform list built by AdPlatformFactory. start
 * must come first: it stores the monitor, creates the delegate (primary or secondary, by the
 * delegate mode in AdConfig) and hands it to each platform's init call for the type. load, canShow
 * and setMonitor act through that delegate and do little while it is null. show and canShow walk
 * the list in order and use the first platform that reports ready, and destroy detaches the
 * delegate and destroys each platform for this type.
 */
package mobi.oneway.export.loader;

import android.app.Activity;

import java.util.List;

import mobi.oneway.export.AdListener.AdMonitor;
import mobi.oneway.export.core.delegate.AdDelegate;
import mobi.oneway.export.core.delegate.primary.AdLoadDelegate;
import mobi.oneway.export.enums.AdType;
import mobi.oneway.export.enums.OnewaySdkError;
import mobi.oneway.export.platform.AdPlatform;

public class AdWrapper {

    private AdType adType;
    private AdMonitor monitor;
    private List<AdPlatform> adItems;
    private AdDelegate delegate;

    public AdWrapper(AdType adType, String placement) {
        this.adType = adType;
        this.adItems = mobi.oneway.export.platform.AdPlatformFactory.createPlatforms(placement, adType);
    }

    private void notifySdkError(OnewaySdkError error, String errorMsg) {
        // The field is read once, so the null check and the call see the same monitor.
        AdMonitor tempMonitor = this.monitor;
        if (tempMonitor == null) {
            return;
        }
        tempMonitor.onSdkError(error, errorMsg);
    }

    /**
     * Mode 1 selects the primary AdLoadDelegate and any other value selects the secondary one;
     * each call builds a new delegate.
     */
    private void createDelegate() {
        delegate =
                mobi.oneway.export.core.AdConfig.getInstance().getDelegateMode() == 1
                        ? new AdLoadDelegate(adType, adItems)
                        : new mobi.oneway.export.core.delegate.secondary.AdLoadDelegate(adType, adItems);
    }

    /**
     * Load
     */
    public void load() {

        // A null list is reported to the monitor as LOAD_ERROR. Before start no delegate exists,
        // so load then returns without loading.
        if (adItems == null) {
            notifySdkError(OnewaySdkError.LOAD_ERROR, adType.name() + " is empty");
            return;
        }

        if (null != delegate) {
            delegate.load();
        }
    }

    /**
     * Show
     */
    public void show(Activity activity, String tag) {

        // A null tag becomes "" so platforms never receive null.
        if (tag == null) {
            tag = "";
        }

        if (adItems == null) {
            return;
        }

        // Only the first ready platform in list order shows the ad; the delegate is not consulted
        // here.
        for (AdPlatform item : adItems) {
            if (item.isReady(this.adType)) {
                item.show(this.adType, activity, tag);
                break;
            }
        }
    }

    /**
     * Start
     */
    public void start(Activity activity, AdMonitor monitor) {
        this.monitor = monitor;

        if (adItems == null) {
            return;
        }

        // Calling start again replaces the delegate, so the platforms are initialized again with
        // the new one.
        createDelegate();

        if (null != delegate) {
            delegate.setListener(monitor);
        }

        for (AdPlatform item : adItems) {
            switch (adType) {
                case rewarded:
                    item.initRewarded(activity, delegate);
                    break;
                case interstitial:
                    item.initInterstitial(activity, delegate);
                    break;
                case interstitialimage:
                    item.initInterstitialImage(activity, delegate);
                    break;
                // There is no init call for feed, so its platforms are left as they are.
                case feed:
                    break;
            }
        }
    }

    /**
     * Set monitor
     */
    public void setMonitor(AdMonitor monitor) {
        this.monitor = monitor;

        if (adItems == null) {
            return;
        }

        if (null != delegate) {
            delegate.setListener(monitor);
        }

        // Platforms receive the current delegate, which is null if start has not run yet.
        for (AdPlatform item : adItems) {
            switch (adType) {
                case rewarded:
                    item.setRewardedDelegate(delegate);
                    break;
                case interstitial:
                    item.setInterstitialDelegate(delegate);
                    break;
                case interstitialimage:
                    item.setInterstitialImageDelegate(delegate);
                    break;
                case feed:
                    break;
            }
        }
    }

    /**
     * Check can show
     */
    public boolean canShow() {
        if (adItems == null) {
            return false;
        }

        // Returning true needs both the delegate and at least one platform to report ready.
        if (null != delegate && delegate.isReady()) {
            for (AdPlatform item : adItems) {
                if (item.isReady(this.adType)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Destroy
     */
    public void destroy() {
        this.monitor = null;

        // Clears the listener on the delegate before dropping it; a later start builds a fresh
        // delegate.
        if (null != delegate) {
            delegate.setListener(null);
            delegate = null;
        }

        if (adItems == null) {
            return;
        }

        for (AdPlatform item : adItems) {
            item.destroy(adType);
        }
    }
}
