// Stand-in for the Oneway ad SDK: the secondary feed delegate; it sets up the placement's platforms for feed ads with
// the context, then loads them one after another.
package mobi.oneway.export.core.delegate.secondary;

import android.content.Context;

import java.util.List;

import mobi.oneway.export.enums.AdType;
import mobi.oneway.export.platform.AdPlatform;

public class FeedAdDelegate extends AdLoadDelegate {

    public FeedAdDelegate(Context context, AdType adType, List<AdPlatform> platforms) {
        super(adType, platforms);
        if (platforms != null) {
            for (AdPlatform platform : platforms) {
                platform.initFeed(context, this);
            }
        }
    }
}
