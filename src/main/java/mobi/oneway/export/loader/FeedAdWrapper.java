/*
 * Loads feed ads for a placement. The constructor builds the platform list and, unlike AdWrapper,
 * creates the delegate at once, picking the primary or secondary FeedAdDelegate by the delegate
 * mode in AdConfig. loadFeed then sets the listener and loads.
 */
package mobi.oneway.export.loader;

import android.content.Context;

import java.util.List;

import mobi.oneway.export.AdListener.feed.OWFeedAdListener;
import mobi.oneway.export.core.delegate.AdDelegate;
import mobi.oneway.export.core.delegate.primary.FeedAdDelegate;
import mobi.oneway.export.enums.AdType;
import mobi.oneway.export.enums.OnewaySdkError;
import mobi.oneway.export.platform.AdPlatform;

public class FeedAdWrapper {

    private final AdType adType = AdType.feed;
    private List<AdPlatform> adItems;

    private AdDelegate delegate;

    public FeedAdWrapper(Context context, String placement) {
        this.adItems = mobi.oneway.export.platform.AdPlatformFactory.createPlatforms(placement, adType);

        delegate =
                mobi.oneway.export.core.AdConfig.getInstance().getDelegateMode() == 1
                        ? new FeedAdDelegate(context, adType, adItems)
                        : new mobi.oneway.export.core.delegate.secondary.FeedAdDelegate(context, adType, adItems);
    }

    /**
     * Load FeedAd
     */
    public void loadFeed(OWFeedAdListener listener) {
        // A null list reports INITIALIZE_FAILED to a non-null listener; with a null listener the
        // call just returns.
        if (adItems == null) {
            if (null != listener) {
                listener.onError(OnewaySdkError.INITIALIZE_FAILED, adType.name() + " is empty");
            }
            return;
        }

        // Each call replaces the listener, so only the latest caller's listener is attached when
        // load runs.
        delegate.setListener(listener);

        delegate.load();
    }
}
