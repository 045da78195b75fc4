// Stand-in for the Oneway ad SDK: the listener of a feed ad load; onAdReady when a feed ad loaded, onError (also for
// the errors the delegate reports as onSdkError) when none did.
package mobi.oneway.export.AdListener.feed;

import mobi.oneway.export.AdListener.AdMonitor;
import mobi.oneway.export.enums.OnewaySdkError;

public interface OWFeedAdListener extends AdMonitor {

    void onError(OnewaySdkError error, String message);

    @Override
    default void onSdkError(OnewaySdkError error, String message) {
        onError(error, message);
    }
}
